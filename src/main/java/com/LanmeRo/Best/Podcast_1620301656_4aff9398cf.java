/*
 * Lists podcast episodes in a RecyclerView, plays them through a bound AudioService and downloads
 * them through a bound AudioCacheService. onStart binds both services and registers four local
 * broadcast receivers, and onStop saves state, cancels the sync task, unbinds and unregisters
 * them. The episode list is either built at once from resource arrays in onCreate or, when those
 * arrays mark it as expandable, requested from a playlist manager service that loads or expands a
 * JSON file and answers with PLAYLIST_* broadcasts. CacheSyncTask brings per-episode cache states
 * in line with files on disk and the player state each time a service connects or a cache file
 * finishes loading. Row clicks, context-menu actions, options-menu items and the track-info
 * dialogs all read and change the same shared fields: playlist, audioService and cacheService.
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
 * The activity is its own click listener, and it is also the adapter's track-click and
 * context-menu listener, so EpisodeListAdapter calls back into onTrackClick and
 * populateContextMenu.
 */
public class Podcast_1620301656_4aff9398cf extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.TrackClickListener, EpisodeListAdapter.ContextMenuListener 
{
	/**
	 * Context-menu group ids. populateContextMenu adds each entry with one of these as its group
	 * and the list position as its item id; onContextItemSelected switches on the group, so these
	 * values must stay distinct from each other.
	 */
	private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ID_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_ID_STREAM = 14;
	private static final int CONTEXT_MENU_GROUP_ID_PLAY = 15;
	private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_ID_REWIND = 18;
	private static final int CONTEXT_MENU_GROUP_ID_DELETE_FILE = 19;
	private static final int CONTEXT_MENU_GROUP_ID_INFO = 6;
	/**
	 * Ringtone request codes are used in two ways: as the permission request code and as the
	 * selector in setRingtoneWithPermission and onRequestPermissionsResult.
	 * REQUEST_CODE_WRITE_SETTINGS identifies the return from the system write-settings screen in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_ALARM_SOUND = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Dialog ids for showDialog and onCreateDialog. DIALOG_GETTING_TRACK_INFO is a spinner shown
	 * while metadata is fetched, and it is removed before DIALOG_TRACK_INFO is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Player type sent in every play intent built here and written to audioService.playerType
	 * whenever this screen hands the service its playlist.
	 */
	private static final int PLAYER_TYPE_PODCAST = 2;
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. This is the max age accepted for a saved
	 * playlist on a normal load.
	 */
	private static final long ONE_DAY = 86400000;
	
	/**
	 * SharedPreferences keys written by saveScrollPosition; restoreScrollPosition reads
	 * KEY_LIST_INDEX to scroll the list back.
	 */
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	
	/**
	 * This field is static, so one value applies to every instance. When false,
	 * populateContextMenu leaves out the download entries.
	 */
	private static boolean downloadOptionsEnabled = true;
	
	/**
	 * Created on the main thread with the activity, so runnables posted from task callbacks run on
	 * the UI thread where dialogs may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * -1 means the value is not yet resolved; onCreate fills it from ResourceHelper.getThemeColor.
	 * It is later passed to getAppName for the share fallback text.
	 */
	int themeId = -1;
	
	/**
	 * Holds a ringtone request across the permission dialog, the system settings screen and the
	 * permission result. -1 in both fields means nothing is pending, and each outcome resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by setRepeatMode, so quick repeated taps replace its text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	private int statusMask = -536870913;
	private int statusMaskAlt = -536870913;
	/**
	 * audioBound becomes true in onServiceConnected, and audioBinding becomes true as soon as
	 * bindService is called. onStart binds only when both are false; onStop unbinds when either is
	 * true, so a bind still in progress is undone as well.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	/**
	 * Checked in onContextItemSelected before the ringtone, notification, alarm and share actions.
	 * shareEnabled also adds the share entry in populateContextMenu; shareVisible decides whether
	 * the toolbar share item is kept.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	
	/**
	 * Read from the default display in onCreate; stays -1 if no display is returned.
	 */
	private int displayRotation = -1;
	
	/**
	 * Flipped by blinkTimer on each tick, so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean timeVisible = false;
	
	/**
	 * True when the resource arrays describe a playlist the manager must expand. It is kept in
	 * instance state and decides whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Cache service binding uses the same pattern as the audio binding. cacheService is nulled
	 * only in onStop, and cacheListener is cleared on disconnect.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService cacheService;
	/**
	 * At most one sync runs at a time: every place that starts a CacheSyncTask cancels the
	 * previous one first.
	 */
	private CacheSyncTask cacheTask;
	private CacheSnapshot cacheListener;
	
	/**
	 * Used by saveScrollPosition and restoreScrollPosition to keep the list position across
	 * visits.
	 */
	protected LinearLayoutManager layoutManager;
	
	protected RecyclerView recyclerView;

	/**
	 * Set in onServiceConnected and nulled only in onDestroy, so every use is null-checked.
	 */
	private AudioService audioService;
	
	private int toolbarColor;

	/**
	 * Local broadcasts: the receivers below only get intents sent inside this app process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop.
	 * The null checks in onStart stop a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * When true, the first point that has both a playlist and the service (onServiceConnected or
	 * refreshAdapter) plays track 0. onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	
	/**
	 * Each tick sets the view to the old timeVisible value, then inverts it. Example: timeVisible
	 * false makes the view INVISIBLE and leaves timeVisible true, so the next tick shows it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Adopts or hands over the playlist once AudioService binds, starts a cache sync, then carries
	 * out any auto-play request that was waiting for the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			// The binder holds a reference to the service; get() can return null, which is why
			// audioService is checked below.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioBound = true;
			
			if (playlist != null && audioService != null) {
				// If the service already holds a list with the same identity, the activity adopts
				// the service's instance, so both share one Playlist object with its current index
				// and state. If the service holds nothing, it receives this list. If it holds a
				// different list, that list is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE_PODCAST;
						audioService.setActive(true);
						EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PODCAST;
					audioService.setActive(true);
				}
				
				// The service state is now known, so a fresh sync can mark the playing or paused
				// row correctly.
				if (cacheTask != null) {
					cacheTask.cancel(true);
				}
				cacheTask = new CacheSyncTask();
				if (cacheTask != null) {
					cacheTask.execute();
				}
				
				// An AutoPlayTrack index starts only when the service is stopped, or paused on a
				// different list. Example: paused on this list means no restart; paused on another
				// list means this track plays. The index resets to -1 either way, so the request
				// fires at most once.
				if (autoPlayTrack >= 0) {
					boolean matchActiveList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !matchActiveList)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			// Rebuilds the menu so goto_current_track visibility reflects the now-bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value.
			audioBound = false;
		}
	};
	
	/**
	 * Loads the cache files when the cache service binds, attaches the cache to the adapter and
	 * starts a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			
			// These two filenames must match the ones the LOADED branch of
			// AudioCacheServiceReceiver checks, or the sync that follows loading never starts.
			cacheService.preload("audio_cache.dat");
			cacheService.loadCache("Podcast_1620301656_4aff9398cf_cache.dat");
			
			// If this list is the one the service is playing, the service is marked active again.
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}
			
			// With the cache attached, rows can show download and progress states.
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The adapter drops the cache here, but the cacheService field itself is cleared only
			// in onStop.
			cacheListener = null;
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1620301656_4aff9398cf_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * View references are looked up lazily and nulled in onStop, so they are found again after a
	 * restart.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private MenuItem refreshItem;
	/**
	 * progressPending records a refresh-animation request made before the menu item existed, and
	 * onCreateOptionsMenu honours it. refreshNeeded keeps the refresh item in the menu.
	 * configChanging is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean progressPending;
	private boolean refreshNeeded;
	private boolean configChanging;

	/**
	 * Text shown by DIALOG_TRACK_INFO; it is saved in onSaveInstanceState and restored in onCreate
	 * so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * Compared by isNewBadHtml against a live-stream uri; its value comes back from saved instance
	 * state.
	 */
	volatile String lastBadHtml;
	/**
	 * infoTask is the running metadata lookup. A non-null pendingItem means the item whose info is
	 * being fetched, and it is saved so the progress dialog resumes after recreation.
	 */
	TrackInfoTask infoTask;
	AudioItem pendingItem;
	boolean showingTrackInfo;
	private View trackInfoView;
	private String statusText;
	int trackInfoScrollY;
	private Playlist playlist;
	
	/**
	 * Index from the "AutoPlayTrack" intent extra; -1 means no auto-play.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Each caller passes a distinct requestCode. PendingIntents whose intents differ only in
	 * extras are otherwise treated as one and would share one set of extras.
	 */
	static PendingIntent buildPlayPendingIntent(Context caller, Playlist playlist, int itemIndex, String title, int requestCode) {
		Intent intent = buildPlayIntent(caller, playlist, itemIndex, title);
		return PendingIntent.getService(caller, requestCode, intent, 0);
	}
	
	private static Intent buildPlayIntent(Context caller, Playlist playlist, int itemIndex, String title) {
		// Builds the PLAY intent: track index, player type, playlist id when there is a playlist,
		// the manager action prefix, an optional title, and a nested PendingIntent asking the
		// playlist manager to load the saved JSON file.
		Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, caller, AudioService.class);
		
		intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", itemIndex);
		intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);

		if (playlist != null) {
			intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
		}
		
		String managerPrefix = Podcast_1620301656_4aff9398cf_PlaylistManager.getActionPrefix();
		intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
		
		// The title extra is left out when it is null or empty.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.LanmeRo.Best.extra.TITLE", title);
		}
		
		Intent loadIntent = Podcast_1620301656_4aff9398cf_PlaylistManager.createLoadIntent(caller, "Podcast_1620301656_4aff9398cf_playlist.json");
		
		// RequestCodes.next() gives this load PendingIntent its own code, so it is not merged with
		// earlier ones.
		PendingIntent loadPendingIntent = 
				PendingIntent.getService(caller, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		
		return intent;
	}
	
	/**
	 * Static helper shared by all instances; used only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	
	/**
	 * Asks the manager service to LOAD the playlist file no older than maxAgeMillis. The answer
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent loadActionIntent = new Intent("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.action.LOAD", null, this, Podcast_1620301656_4aff9398cf_PlaylistManager.class);
		loadActionIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301656_4aff9398cf_playlist.json");
		loadActionIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadActionIntent);
	}

	/**
	 * Builds "title (artist, album, date) uri" and drops the parts that are missing. Example:
	 * title "T", artist "X", album "Y", no date gives "T (X, Y) " plus the uri. Without a title
	 * only the uri is used; a null item leaves the text empty. The result is always wrapped in
	 * R.string.listening_to.
	 */
	private String buildShareText(AudioItem item) {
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
							
				if (hasArtist || hasAlbum || hasDate) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasDate) {
							// Dates are shown short with an abbreviated month, formatted for the
							// user's locale by DateUtils.
							Date parsedDate = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasDate) {
							Date parsedDate = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasDate) {
						Date parsedDate = DateParser.parse(date);
						title += DateUtils.formatDateTime(this, parsedDate.getTime(), 
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					title += ")";
				}
				
				// The title is non-empty in this branch, so a single space always separates it
				// from the uri.
				if (title.length() > 0) {
					title += " ";
				}
				text = title + item.uri;
				
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, text);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		boolean useStyledTitle = true;

		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if (shareVisible) {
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
			
		// The refresh item is kept only while refreshNeeded is true. If a refresh animation was
		// requested before this item existed, it starts now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;			
			menu.removeItem(R.id.refresh);
		}
		
        return super.onCreateOptionsMenu(menuInflater, menu, useStyledTitle);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1620301656_4aff9398cf_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = ResourceHelper.getThemeColor(this);
		}
		
		boolean showingInfo = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingInfo = showingTrackInfo;
			// Key spelling must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			// A saved pendingItem means a lookup was in flight. showingInfo then forces the
			// playlist load below to ignore the cached copy.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// A restored status text, such as an earlier error, is put back into the title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Always starts false here. It can only turn true later, and nothing in this class sets it
		// true.
		autoPlayPending = false;
		
		// Three cases. If the manager is idle and the list is expandable, a load is requested and
		// refresh is shown. If the manager is idle and the list is not expandable, the playlist is
		// built from four resource arrays and shown at once. If the manager is busy, the activity
		// waits for its broadcasts.
		if (!Podcast_1620301656_4aff9398cf_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301656_4aff9398cf_track_types, R.array.Podcast_1620301656_4aff9398cf_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Example: recreated while the track-info dialog was up gives 0, which forces a
				// reload whatever the file's age. Otherwise a list up to one day old is accepted.
				long maxAgeMilliSecs = showingTrackInfo || showingInfo ? 0 : ONE_DAY;
				requestPlaylistLoad(maxAgeMilliSecs);
			} else {
		        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		        // Same key and modes as the builder in expandPlaylist, so both paths describe the
		        // same list.
		        builder.key = "Podcast_1620301656_4aff9398cf/podcast_playlist_8";
		        Playlist.PlaylistBuilder trackBuilder = builder
				    .withResources(this, R.array.Podcast_1620301656_4aff9398cf_track_files, 
						    R.array.Podcast_1620301656_4aff9398cf_track_titles, 
						    R.array.Podcast_1620301656_4aff9398cf_track_descriptions, 
						    R.array.Podcast_1620301656_4aff9398cf_track_types);
		        trackBuilder.expandMode = Playlist.ExpandMode.MANUAL;
		        trackBuilder.shuffleMode = getShuffleMode();
		        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
		        trackBuilder.itemClassName = "com.LanmeRo.Best.Podcast_1620301656_4aff9398cf_Episode";
    		    playlist = trackBuilder.build();
					
				// Attaches or updates the adapter, restores the scroll position and may start
				// auto-play.
				refreshAdapter();
			}
		} else {
			// On a fresh start while the manager is still busy, the expandable flag is worked out
			// from the resources; after recreation it was already restored from the bundle.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301656_4aff9398cf_track_types, R.array.Podcast_1620301656_4aff9398cf_track_files);
			}
			// If the manager is expanding, the spinner is requested. It is deferred through
			// progressPending until the menu exists.
			if (Podcast_1620301656_4aff9398cf_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent activities, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Reads the service position into the seek bar and time label. -1 shows "0:00". It reposts
	 * itself every 1000 ms only while the service is playing, so the loop ends on pause or stop or
	 * when the service is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
					}
				} else {
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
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
	
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		int id = view.getId();
		
		if (id == R.id.play) {
			// Play hands this playlist to the service and sends PLAY with the list's current
			// index, or 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_PODCAST;
				
				Intent broadcastIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				broadcastIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
				broadcastIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
				startService(broadcastIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent broadcastIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(broadcastIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent broadcastIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(broadcastIntent);
			}
		} else if (id == R.id.prev) {
			// When the service holds this list, prev and next are forwarded to it. Otherwise only
			// the local cursor moves and the rows are redrawn, so nothing starts playing.
			if (isPlaylistPlaying()) {
				Intent broadcastIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(broadcastIntent);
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
			if (isPlaylistPlaying()) {
				Intent broadcastIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(broadcastIntent);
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
			String text;
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				text = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				text = getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or null mode
			// counts as OFF, so the first tap gives ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	
	// Brings the cache entries of the playlist in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		public CacheSyncTask() {
		}

		@Override
		protected void onCancelled() {
			
		}

		/**
		 * This runs off the main thread and reads playlist and audioService as they stand, so
		 * either may change during the loop; cacheService is read once, as onStop nulls it.
		 * isCancelled is checked before each item, so cancel(true) from onStop ends it between items.
		 */
		@Override
		protected Boolean doInBackground(Void... args) {
			boolean needRefresh = false;
			final AudioCacheService cacheService = Podcast_1620301656_4aff9398cf.this.cacheService;
			
			if (playlist != null && cacheService != null) {
				// Storage availability and download permission are read once for the whole pass.
				boolean storageReady = StorageUtils.isExternalStorageAvailable();
				boolean autoDownloadAllowed = StorageUtils.canDownload();
				
				if (audioService != null) {
					boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When this list is not the one playing, an empty item is compared instead, so
					// no row is treated as current.
					AudioItem activeItem = !isActivePlaylist ? AudioItem.empty() : audioService.getCurrentItem();
	
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
	
							String uri = item.uri;
							boolean currentItem = item.isSameAs(activeItem);
							
							// For retained entries, a missing file or unavailable storage clears
							// the retained flag. A DOWNLOADED entry that is not retained becomes
							// retained if its file exists; otherwise it is reset to NONE. Example:
							// DOWNLOADED with its file deleted becomes NONE and the row is
							// redrawn.
							if (cacheService.isCached(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.retained) {
									boolean validFile = storageReady && hasCachedFile(cacheItem.fileName);
	
									if (!validFile) {
										cacheService.setRetained(uri, false);
										needRefresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean validFile = storageReady && hasCachedFile(cacheItem.fileName);
	
									if (validFile) {
										cacheService.setRetained(uri, true);
									} else {
										cacheService.setStatus(uri,
												CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}
	
								CacheItem.CacheState state = cacheItem.state;
								// Queued remote, non-live items start downloading only while
								// downloads are allowed. A PLAYING or STREAMING mark on any row
								// other than the active current one is turned into STOPPED.
								if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.startDownload(item.uri, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING) {
									if (!isActivePlaylist || !currentItem) {
										cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										needRefresh = true;
									}
								}
							}
							
							// The current item of the active list mirrors the service: STREAMING
							// or PLAYING while playing, PAUSED when paused. A stopped service
							// leaves the status as it is.
							if (isActivePlaylist && currentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									needRefresh = true;
								} else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									needRefresh = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the file checks run and no play state is
					// touched.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							
							if (cacheService.isCached(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.retained) {
									boolean validFile = storageReady && hasCachedFile(cacheItem.fileName);
	
									if (!validFile) {
										cacheService.setRetained(uri, false);
										needRefresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean validFile = storageReady && hasCachedFile(cacheItem.fileName);
	
									if (validFile) {
										cacheService.setRetained(uri, true);
									} else {
										cacheService.setStatus(uri,
												CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			
			// True when any cache status or retained flag was changed, which tells onPostExecute
			// to redraw.
			return needRefresh;
		}

		@Override
		protected void onPostExecute(Boolean needRefresh) {
			// A cancelled task must not touch the list, because onStop may already have released
			// it.
			if (isCancelled()) {
				return;
			}
			
			if (needRefresh && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	}
	
	/**
	 * True only when the cache service is bound, the filename is non-empty and that file exists.
	 * The field is copied to a local first because onStop may null it while the background task is
	 * calling this.
	 */
	private boolean hasCachedFile(String filename) {
		final AudioCacheService cacheService = this.cacheService;
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getFilePath(filename)).exists();
	}
	
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		
		Intent episodeIntent = new Intent(this, Podcast_1620301656_4aff9398cf_Episode.class);
		episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		episodeIntent.putExtra("TRACK_INDEX", position);
		Podcast_1620301656_4aff9398cf_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.showInterstitial(this, new ActivityLauncher(this, episodeIntent));
	}
	
	/**
	 * Moves the cursor, gets the item through the adapter, and sends PLAY with a SEEK_TO from the
	 * stored cache progress when that is 0 or more (-1 leaves it out). It binds the service if it
	 * is not yet bound. Nothing is sent when the adapter, the item or the service is missing.
	 */
	private void playTrack(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}

		AudioItem audioItem = null;
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(itemIndex);
		}
		
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PODCAST;
			audioService.setActive(true);

			Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int trackIndex = itemIndex;
			playTrackIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);

			if (cacheService != null) {
				int seekPosition = cacheService.getProgress(audioItem.uri);
				if (seekPosition >= 0) {
					playTrackIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
				}
			}
			
			startService(playTrackIntent);
							
			// Cleared so the next setTrackTitle looks the view up again.
			titleView = null;
			
			if (!audioBound) {
				audioBinding = true;
				// Binds with the same play intent, so onServiceConnected adopts the list
				// afterwards.
				bindService(playTrackIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	private void setTrackTitle(String text) {
		// Stored so onSaveInstanceState can restore the text even before the view exists.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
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
		
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	private void setRingtoneWithPermission(int requestCode, int itemId) 
	{
		// Stores the request before any dialog, because the async permission and settings
		// callbacks read these fields rather than the arguments.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		
		if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) 
		{
			
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		            Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
		    {
		    	String message = getString(R.string.file_save_permission_request);
		    	
		    	showPermissionDialog(message, new DialogInterface.OnClickListener() {

    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					// The OK and Cancel buttons share one listener and are told apart by
    					// which. Only OK requests the permission; every other outcome clears the
    					// pending request.
    					switch (which) {
    					case DialogInterface.BUTTON_NEGATIVE:
    						pendingRequestCode = -1;
    						pendingItemId = -1;
    						break;
    					case DialogInterface.BUTTON_POSITIVE:
		    				ActivityCompat.requestPermissions(Podcast_1620301656_4aff9398cf.this,
		    		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    		                pendingRequestCode);
    						break;
    					default:
    						pendingRequestCode = -1;
    						pendingItemId = -1;
    					}
    				}
		    		
		    	}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
		    		
		    	});
		    } else 
		    {
	            // No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    requestCode);
		    }
		} else 
		{
	        // Permission is already held, so the request code maps straight to a RingtoneManager
	        // type. Unknown codes do nothing, and the pending state is cleared in both cases.
	        switch (requestCode) 
	        {
	        case REQUEST_CODE_RINGTONE:
	        {
	        	setRingtoneForItem(itemId, RingtoneManager.TYPE_RINGTONE);
	        	break;
	        }
	        case REQUEST_CODE_NOTIFICATION_SOUND:
	        {
	        	setRingtoneForItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
	        	break;
	        }
	        case REQUEST_CODE_ALARM_SOUND:
	        {
	        	setRingtoneForItem(itemId, RingtoneManager.TYPE_ALARM);
	        	break;
	        }
	        default:
	        	break;
	        }
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}
	
	/**
	 * Below API 23 (M) there is no runtime write-settings grant, so the result is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}
	
	private void requestWriteSettingsPermission(int requestCode, int itemId) 
	{
		// Stored so onActivityResult can retry setRingtoneWithPermission when the user returns
		// from the settings screen.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		
		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingItemId = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					// Opens the system page where the user allows this app to change settings. Its
					// result comes back to onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package: URI must name this app's package for the settings page to
					// target it.
					intent.setData(Uri.parse("package:com.LanmeRo.Best"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				default:
					pendingRequestCode = -1;
					pendingItemId = -1;
					break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}

		});
	}
	
	/**
	 * Registered in onStart for the two ringtone service actions, RINGTONE_SET and ERROR.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if (!"com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action);
			}
		}
		
	}
	
	/**
	 * True only for a non-null uri that differs from lastBadHtml; null gives false. Example:
	 * lastBadHtml null and a uri "x" gives true.
	 */
	private boolean isNewBadHtml(String badHtml) {
		boolean isNewBadHtml = false;
		if (badHtml != null) {
			if (!badHtml.equals(lastBadHtml)) {
				isNewBadHtml = true;
			}
		}
		
		return isNewBadHtml;
	}

	// Keeps the track the audio service is on when a reloaded playlist replaces the one it plays.
	private void syncWithAudioService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
	    	Playlist activeList = audioService.getPlaylist();
		    if (activeList != null) {
		    	Playlist.prepare();
				// When the service holds a different object, the index the service is really on
				// has to be worked out. The old index is kept if it still points at the service's
				// current item; otherwise the item is looked up by equality, then by uri. With no
				// current item the index is -1.
				if (activeList != newPlaylist) {
				    // A list with a different identity returns here, so the service keeps its own
				    // list untouched.
				    if (!activeList.isSameAs(newPlaylist)) {
				    	return;
				    }
			    	int currentIndex = activeList.getCurrentIndex();
					if (!activeList.isValidIndex(currentIndex) || !AudioItem.areSame(activeList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem activeListItem = audioService.getCurrentItem();
						if (activeListItem != null) {
							currentIndex = newPlaylist.indexOf(activeListItem);
			    			if (currentIndex == -1) {
			    				currentIndex = newPlaylist.indexOfUri(activeListItem.uri);
			    			}
						} else {
							currentIndex = -1;
						}
					}
							    			
	    			// Only a valid index is applied; with -1 the new list keeps its own cursor.
	    			if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
	    			}
				}
				
				// The playback state is copied even when the service already holds newPlaylist,
				// where the index lookup is skipped.
				newPlaylist.playbackState = audioService.getState();
		    }
		    
    	    // Also reached when the service held no list, which hands it this one.
    	    audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PODCAST;
		}
	}

	/**
	 * Applies playlist manager results: installs a loaded or expanded list, starts expansion when
	 * no saved list exists, and stops the spinner on an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, against the old list. It is true when
				// the service has no list or holds this one, and only then is the new list pushed
				// to it below.
				boolean matchActiveList = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				// Every load resets repeat to OFF and takes shuffle from getShuffleMode, whatever
				// the loaded file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Podcast_1620301656_4aff9398cf_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncWithAudioService(playlist);
					
					refreshAdapter();
					
					// A loaded list is saved back at once. The expanded path skips this because
					// expandPlaylist asked the manager to save after expanding.
					savePlaylist();
					
					if (matchActiveList) {
						audioService.setPlaylist(playlist);
			            audioService.playerType = PLAYER_TYPE_PODCAST;
					}
					
					supportInvalidateOptionsMenu();
				}
				
			} else if ("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from the resource arrays.
				expandPlaylist();
				
			} else if ("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matchActiveList = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Podcast_1620301656_4aff9398cf_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncWithAudioService(playlist);
					
					refreshAdapter();

					if (matchActiveList) {
						audioService.setPlaylist(playlist);
			            audioService.playerType = PLAYER_TYPE_PODCAST;
					}
					
		            supportInvalidateOptionsMenu();
				}
				
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
				
			} else if ("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status string must exactly match a PlaylistStatus constant name, as
					// valueOf requires.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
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
	 * Creates the adapter on first use, with this activity as its listeners; later calls swap in
	 * the current playlist and cache. It then restores the scroll position and handles any
	 * auto-play request.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			// cacheService may still be null here; the cache connection attaches it later.
			recyclerView.setAdapter(new EpisodeListAdapter(this, this, this,
					playlist, cacheService, R.layout.podcast_list_row_podcast_1620301656_4aff9398cf));
		} else {
			adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				((EpisodeListAdapter)adapter).setPlaylist(playlist);
				if (cacheService != null) {
					((EpisodeListAdapter)adapter).setCache(cacheService);
				}
			}
		}
				
		restoreScrollPosition();

		// Auto-play runs here or in onServiceConnected, whichever first has both the playlist and
		// the service. With no request pending, the method returns early and autoPlayPending keeps
		// its value.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matchActiveList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchActiveList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean matchActiveList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchActiveList)) {
					playTrack(0);
				}
			} else {
				return;
			}
			
			autoPlayPending = false;
		}
	}

	/**
	 * Reacts to service broadcasts only when the service holds this list, so events about another
	 * player never touch this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlaylistPlaying()) {
				return;
			}
			
			if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
				intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
				// Updates the position only while a seek bar reference is present.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
					}
				}
				
			} else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
				// Errors are shown in the track title, and through statusText they survive
				// recreation.
				String errorText = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
		
	}
	
	/**
	 * getPreferences is private to this activity; a missing key gives 0, which means the top of
	 * the list.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Saves the first fully visible row; -1 (no row fully visible, such as an empty list) is saved
	 * as 0. The playback state name and current index are stored as well, and commit writes
	 * synchronously.
	 */
	private void saveScrollPosition()
	{
		int listIndex;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Redraws rows on cache changes, starts a sync when a cache file this screen uses finishes
	 * loading, and toasts deletions and errors.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Any status change redraws every row rather than a single position.
			if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {					
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {					
					if (playlist != null) {
						// A toast is shown only when the deleted uri belongs to this playlist.
						int position = playlist.indexOfUri(uri);
						if (position != -1) {
							Toast toast = Toast.makeText(Podcast_1620301656_4aff9398cf.this,
									R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
				String fromFilename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
				
				// Only the two cache files this activity loads trigger a sync. These names must
				// match the ones passed to preload and loadCache.
				if (fromFilename != null
						&& (fromFilename.equals("audio_cache.dat")
						|| fromFilename.equals("Podcast_1620301656_4aff9398cf_cache.dat"))) {
					if (cacheTask != null) {
						cacheTask.cancel(true);
					}
					cacheTask = new CacheSyncTask();
					if (cacheTask != null) {
						cacheTask.execute();
					}
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
				// Null or empty error texts are ignored, so no blank toast appears.
				if (errorText == null || errorText.length() <= 0) {
					return;
				}
				
				Toast toast = Toast.makeText(Podcast_1620301656_4aff9398cf.this,
						errorText, Toast.LENGTH_LONG);
				toast.show();
			}
		}

	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		// Refreshed on every start, so a change made in PodcastPreferences applies when the user
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!audioBound && !audioBinding) {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			audioBinding = true;
			Intent broadcastIntent = new Intent(
					"com.LanmeRo.Best.audio.action.START", null, this,
					AudioService.class);
			broadcastIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
			bindService(broadcastIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			// The cache service is started as well as bound, so it keeps running after unbinding.
			// BIND_ADJUST_WITH_ACTIVITY ties its process priority to this activity's visibility.
			Intent broadcastIntent = new Intent(
					"com.LanmeRo.Best.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(broadcastIntent);
			
			bindService(broadcastIntent, cacheConnection, Context.BIND_AUTO_CREATE 
					| Context.BIND_ADJUST_WITH_ACTIVITY);
		} else if (cacheBound && cacheService != null) {
			cacheService.preload("audio_cache.dat");
			cacheService.loadCache("Podcast_1620301656_4aff9398cf_cache.dat");
		}
		
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter(
					"com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}
		
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"com.LanmeRo.Best.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	
	@Override
	public void onStop() {
		
		// Teardown order matters: the list is saved, the sync is cancelled before the cache
		// service is released, requestSave runs while cacheService still holds its value, then
		// both services are unbound and the receivers unregistered.
		super.onStop();
		
		// Saved only for expandable lists, and not when the manager is already saving.
		if (playlistExpandable && !Podcast_1620301656_4aff9398cf_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}
		
		// cacheService is null here if the cache never bound.
		AudioCacheService.requestSave(this, cacheService);
		
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int dominantColor,
			int mutedColor) {
		// -1 means no colour was extracted, which keeps the previous toolbar colour.
		if (dominantColor != -1) {
			toolbarColor = dominantColor;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Publishes an empty list built with the same key and modes as onCreate, then asks the manager
     * to EXPAND it from the four resource arrays and save it to the playlist file. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        final Intent expandActionIntent = new Intent("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1620301656_4aff9398cf_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Podcast_1620301656_4aff9398cf/podcast_playlist_8";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301656_4aff9398cf_Episode";

        Podcast_1620301656_4aff9398cf_PlaylistManager.setCurrentPlaylist(builder.build());

        expandActionIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1620301656_4aff9398cf_track_files);
        expandActionIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1620301656_4aff9398cf_track_titles);
        expandActionIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1620301656_4aff9398cf_track_descriptions);
        expandActionIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1620301656_4aff9398cf_track_types);
        expandActionIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301656_4aff9398cf_playlist.json");
        expandActionIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandActionIntent);
        
        startRefreshAnimation();
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Podcast_1620301656_4aff9398cf_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(ONE_DAY);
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
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) 
	{
		switch (requestCode) 
		{
		case REQUEST_CODE_RINGTONE:
		{
		    if (grantResults.length > 0
		            && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
		    {
		    	setRingtoneForItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
		    }
		    break;
		}
		case REQUEST_CODE_NOTIFICATION_SOUND:
		{
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
		    	setRingtoneForItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
		    }
		    break;
		}
		case REQUEST_CODE_ALARM_SOUND:
		{
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
		    	setRingtoneForItem(pendingItemId, RingtoneManager.TYPE_ALARM);
		    }
		    break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingItemId = -1;
	}
	
	@Override
	public void onDestroy() {
		// Stops any metadata lookup so its callback does not show dialogs after the activity is
		// gone.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		// The local is set to SEQUENTIAL before the null check, so every call returns SEQUENTIAL.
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable() {
		// Passes this activity and the tag "material" to the shared helper.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null) {
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !cacheService.isAvailable(audioItem.uri)) {
					if (downloadOptionsEnabled) {
						String uri = audioItem.uri;
			        	CacheItem.CacheState cacheState;
						// Download is offered unless the state is QUEUED, DOWNLOADING, DOWNLOADED
						// or PLAYING. Example: STREAMING still allows "Download" but not "Download
						// and play".
						boolean canDownload = cacheService != null
							&& (cacheState = cacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
							&& cacheState != CacheItem.CacheState.DOWNLOADING
							&& cacheState != CacheItem.CacheState.DOWNLOADED
							&& cacheState != CacheItem.CacheState.PLAYING;
			        	
			        	if (canDownload) {
			        		boolean isStreaming = cacheService.getStatus(audioItem.uri) 
			        				== CacheItem.CacheState.STREAMING;
			        		if (!isStreaming) {
			        			menu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
			        		}
			        		menu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
			        	}
					}
		        	
			        String uri = audioItem.uri;
		        	boolean isDownloading = cacheService != null
		        		&& cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
		        	if (isDownloading) {
		        		menu.add(CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
			        }
					CacheItem.CacheState itemState;
					// Stream is offered unless the state is STREAMING, DOWNLOADING, DOWNLOADED or
					// PLAYING.
					boolean canStream = cacheService != null
						&& (itemState = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
		        		&& itemState != CacheItem.CacheState.DOWNLOADING
		        		&& itemState != CacheItem.CacheState.DOWNLOADED
		        		&& itemState != CacheItem.CacheState.PLAYING;
		        	if (canStream) {
		        		menu.add(CONTEXT_MENU_GROUP_ID_STREAM, position, 0, R.string.audio_context_menu_stream);
			        }
					
					boolean matchActiveList = audioService != null && playlist.isSameAs(audioService.getPlaylist());
					// Pause needs this row to be current in the active list while playing; Stop
					// also accepts paused. Rewind needs a service position above 0. Other rows
					// offer Rewind when their stored progress is above 0.
					boolean isCurrentItem = matchActiveList && playlist.isCurrentIndex(position);
					if (isCurrentItem && audioService.isPlaying()) {
						menu.add(CONTEXT_MENU_GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
			        if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
			        	menu.add(CONTEXT_MENU_GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
			        } else {
			        	int seekPosition = cacheService.getProgress(audioItem.uri);
			        	if (seekPosition > 0) {
							menu.add(CONTEXT_MENU_GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
			        	}
			        }
			        
		        } else {
					boolean matchActiveList = audioService != null && playlist.isSameAs(audioService.getPlaylist());
					boolean isCurrentItem = matchActiveList && playlist.isCurrentIndex(position);
					// This branch reads the list's stored playbackState instead of asking the
					// service. Play is hidden only for the current row while it is Playing.
					AudioService.PlaybackState playbackState = playlist.playbackState;
					
					if (!isCurrentItem || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(CONTEXT_MENU_GROUP_ID_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					
			        if (isCurrentItem) {
						// Pause is shown for Playing or Preparing, and Stop for any state but
						// Stopped.
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(CONTEXT_MENU_GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(CONTEXT_MENU_GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
			        } else {
			        	int seekPosition = cacheService.getProgress(audioItem.uri);
			        	if (seekPosition > 0) {
							menu.add(CONTEXT_MENU_GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
			        	}
			        }
					
			        // Delete is offered only when the cache already holds a file for this item.
			        if (audioItem != null && cacheService.isAvailable(audioItem.uri)) {
			        	menu.add(CONTEXT_MENU_GROUP_ID_DELETE_FILE, position, 0, R.string.audio_context_menu_delete);
			        }
		        }
			}
		
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			menu.add(CONTEXT_MENU_GROUP_ID_INFO, position, 0, R.string.audio_context_menu_track_info);
	    }
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		
		int groupId = menuItem.getGroupId();
		switch (groupId) {
		case CONTEXT_MENU_GROUP_ID_RINGTONE: {
			// Ringtone-type actions first need the write-settings grant, then storage permission,
			// before setRingtoneForItem runs.
			if (!ringtoneEnabled) {
				break;
			}
			if (canWriteSettings()) {
				setRingtoneWithPermission(REQUEST_CODE_RINGTONE, position);
			} else {
				requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
			}
			break;
		}
		case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND: {
			if (!notificationEnabled) {
				break;
			}
			if (canWriteSettings()) {
				setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
			} else {
				requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
			}
			break;
		}
		case CONTEXT_MENU_GROUP_ID_ALARM_SOUND: {
			if (!alarmEnabled) {
				break;
			}
			if (canWriteSettings()) {
				setRingtoneWithPermission(REQUEST_CODE_ALARM_SOUND, position);
			} else {
				requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, position);
			}
			break;
		}
		case CONTEXT_MENU_GROUP_ID_SHARE: {
			if (!shareEnabled) {
				break;
			}
			Intent shareIntent = null;
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
				 	String title = buildShareText(item);
					
					if (title.length() == 0) {
						title = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeId));
					}
					
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
			if (shareIntent != null) {
				startActivity(shareIntent);
			}
			
			break;
		}
		case CONTEXT_MENU_GROUP_ID_INFO: {
			AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
			if (audioItem != null) {
				// Storing pendingItem before showDialog matters: onPrepareDialog reads it to start
				// the lookup.
				pendingItem = audioItem;
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
			break;
		}
		// Live streams cannot be downloaded. A play PendingIntent for this position goes to the
		// cache service: by direct call when bound, otherwise as a DOWNLOAD intent with AUTOPLAY
		// extras.
		case CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY: {
			AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
			if (audioItem != null && audioItem.isRemote()) {
				if (audioItem.type.isLiveStream()) {
					break;
				}
				
				int requestCode = RequestCodes.next();
				PendingIntent playIntent = buildPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
				if (playIntent != null) {
					if (cacheService != null) {
						cacheService.enqueueDownload(audioItem.uri, false, true, playIntent);
					} else {
						Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", playIntent);
						startService(downloadIntent);						
					}
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
		case CONTEXT_MENU_GROUP_ID_DOWNLOAD: {
			AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
			if (audioItem != null && audioItem.isRemote()) {
				if (audioItem.type.isLiveStream()) {
					break;
				}
				
				// Same routing as download-and-play, without an autoplay intent.
				if (cacheService != null) {
					cacheService.startDownload(audioItem.uri, false);
				} else {
					Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			break;
		}
		case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD: {		
			AudioItem audioItem;
			if (playlist != null && cacheService != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		}
		case CONTEXT_MENU_GROUP_ID_STREAM:
		// Stream and Play both go through playTrack.
		case CONTEXT_MENU_GROUP_ID_PLAY: {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case CONTEXT_MENU_GROUP_ID_PAUSE: {
			// Pause and Stop act only on the current row of the list the service holds; any other
			// row is ignored.
			boolean isSelectedSong = playlist != null && audioService != null ? 
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) : false;
			if (!isSelectedSong || audioService == null) {
				break;
			}
			audioService.playerType = PLAYER_TYPE_PODCAST;
			audioService.setActive(true);
			Intent broadcastIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(broadcastIntent);
			break;
		}
		case CONTEXT_MENU_GROUP_ID_STOP: {
			boolean isSelectedSong = playlist != null && audioService != null ? 
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) : false;
			if (!isSelectedSong || audioService == null) {
				break;
			}
			audioService.playerType = PLAYER_TYPE_PODCAST;
			audioService.setActive(true);
			Intent broadcastIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(broadcastIntent);
			break;
		}			
		case CONTEXT_MENU_GROUP_ID_REWIND: {
			// For the current row of the active list, the service seeks to 0 and the stored
			// progress is cleared. For other rows only the stored progress is cleared, and only
			// when the cache is bound. Rows are redrawn only if something changed.
			if (audioService != null && playlist != null) {
				boolean rewound = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = PLAYER_TYPE_PODCAST;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);		
					}
					rewound = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(position), 0);
					rewound = true;
				}
				
				if (rewound) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case CONTEXT_MENU_GROUP_ID_DELETE_FILE: {
			AudioItem audioItem;
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Without a bound cache, a DELETE intent goes to the service; its DELETED
					// broadcast later shows the toast.
					if (cacheService == null) {
						Intent deleteIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, 
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					} else {
						cacheService.deleteCache(audioItem.uri);					
					}
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(menuItem);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				// The scroll position is saved before expanding, so refreshAdapter can restore it
				// after the new list arrives.
				saveScrollPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				
				handled = true;
				break;
			}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				Intent broadcastIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(broadcastIntent);
			}
			handled = true;
			break;
		}
		case R.id.share: {
			// Prefers the service's now-playing text, unless it equals the no_track placeholder,
			// followed by the current item's uri. Otherwise the playlist's current item is used,
			// and with nothing available the app name is shared.
			String title = "";
			
			if (audioService != null && audioService.hasTrack()) {
				String name = audioService.getNowPlayingText();
				if (name != null && name.length() > 0 
						&& !name.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, name);
				}
				
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				title = buildShareText(playlist.getCurrentItem());
			}
			
			if (title.length() == 0) {
				title = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeId));
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.goto_current_track: {
			// Needs the service to hold this list and a current index other than -1; otherwise a
			// toast is shown.
			boolean isActivePlaylist = playlist != null && audioService != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
			int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
			if (playlist == null || audioService == null || !isActivePlaylist || currentIndex == -1) {
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				handled = true;
			} else {
				Intent episodeIntent = new Intent(this, Podcast_1620301656_4aff9398cf_Episode.class);
				episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				episodeIntent.putExtra("TRACK_INDEX", currentIndex);
				Podcast_1620301656_4aff9398cf_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(episodeIntent);
				
				handled = true;
			}
			break;
		}
		default:
			break;
		}
		
		boolean result;
		if (handled) {
			result = handled;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem currentItem = menu.findItem(R.id.goto_current_track);
		if (currentItem != null) {
			boolean isActivePlaylist = playlist != null && audioService != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
			int currentTrack = playlist != null && audioService != null ? playlist.getCurrentIndex() : -1;
			boolean hasCurrent = playlist != null && audioService != null && isActivePlaylist && currentTrack != -1;
			currentItem.setVisible(hasCurrent);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * True when the service holds a list with this identity, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Saved on every pause, so leaving the screen keeps the position and track.
		saveScrollPosition();
		configChanging = false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progress = new ProgressDialog(this);	
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);

			// Cancelling the spinner stops the lookup, clears pendingItem and removes the dialog
			// so the next showDialog builds it anew. It does nothing when no task is set.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null; 
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case DIALOG_TRACK_INFO: {
			// The title falls back to track_has_no_title. Each optional section below shows its
			// heading, line and text only when its value is non-empty; otherwise all three are
			// GONE.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String text = trackInfoTitle;
					if (text == null || text.length() <= 0) {
						text = getString(R.string.track_has_no_title);
					}
					titleTextView.setText(text);
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// Posted so the saved offset is applied after the new text has been laid
						// out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			// No item to look up, as when a lookup was cancelled before recreation. The removal is
			// posted so it happens after this prepare call returns.
			AudioItem pending = pendingItem;
			if (pending == null) {
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
						
					});
				}

				break;
			}
			
			final AudioItem finalPendingItem = pending;
			// For live streams, a uri different from lastBadHtml starts StreamInfoTask for station
			// data. Otherwise the dialog shows at once with empty station info.
			if (pending.type.isLiveStream()) {
				if (isNewBadHtml(pending.uri)) {
					pendingItem = pending;
					StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {

						@Override
						public void onError(String url, int code) {
						}

						@Override
						public void onStationInfo(StationInfo info) {
							showTrackInfoDialog(finalPendingItem, info);
						}
						
					};

					StreamInfoTask streamTask = new StreamInfoTask(callback);
					infoTask = streamTask;
					streamTask.execute(pending.uri);
				} else {
					showTrackInfoDialog(pending, StationInfo.empty());
				}
			} else {
				pendingItem = pending;
				// Missing tags become empty strings, and the title falls back to the item's own
				// title. The spinner is swapped for the info dialog on the main thread.
				TrackInfoCallback callback = new TrackInfoCallback() {

					@Override
					public void onTrackInfo(TrackInfo tags) {
						boolean success = tags != null;
						String title = success ? tags.title : null, album = success ? tags.album : null,
								artist = success ? tags.artist : null, year = success ? tags.year : null,
								description = success ? tags.description : null;
						infoTask = null; 
						pendingItem = null;
						
						trackInfoTitle = title != null && title.length() > 0 ? title : finalPendingItem.title;
						trackInfoAlbum = success && album != null && album.length() > 0 ? album : "";
						trackInfoArtist = success && artist != null && artist.length() > 0 ? artist : "";
						trackInfoYear = success && year != null && year.length() > 0 ? year : "";
						trackInfoDescription = success && description != null && description.length() > 0 ? description : "";
						trackInfoShoutcast = "";
						trackInfoScrollY = 0;
						
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
					
				};

				// The asset path is prefixed with the playlist folder when that is non-empty.
				// Example: folder "audio", uri "ep1.mp3" gives "audio/ep1.mp3". If openFd throws,
				// the basic dialog is shown instead.
				if (pending.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					infoTask = assetTask;
					try {
						String uri = pending.uri;
				    	String audioFolder = playlist != null ? playlist.folder : null;
						String assetFilepath = 
							audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri; 
					    AssetFileDescriptor afd = getAssets().openFd(assetFilepath);
						assetTask.execute(afd);
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null; 
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfoDialog(finalPendingItem, StationInfo.empty());
								}
							});
						}
					}
				} else {
					// Remote items are read from their uri by RemoteInfoTask.
					RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
					infoTask = remoteTask;
					remoteTask.execute(pending.uri);
				}
			}
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Clears the lookup state at once, then on the main thread removes the spinner and fills the
	 * info fields. With station info, the title becomes the item title, two line breaks and the
	 * song title (when non-empty), and a five-line block gives status, listeners, peak, max and
	 * bitrate.
	 */
	private void showTrackInfoDialog(final AudioItem item, final StationInfo info) {
		infoTask = null; 
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					if (info != null && info != StationInfo.empty()) {
						String EOL = System.getProperty("line.separator");
						String title = info.getSongTitle();

						trackInfoTitle = title.length() > 0 ?
								item.title + EOL + EOL + info.getSongTitle() : item.title; 
						trackInfoShoutcast = 
							(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + EOL +  
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + EOL + 
							getString(R.string.metadata_peak_listeners, info.peakListeners) + EOL +
							getString(R.string.metadata_max_listeners, info.maxListeners) + EOL +
							getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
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
	 * Applies the mode to the service and the playlist and saves its name under REPEAT_MODE. A
	 * toast appears only for non-empty text; the options menu passes null, so those choices are
	 * silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences preferences = 
				getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (text != null && text.length() > 0) {
			if (text != null && text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	/**
	 * If the refresh item does not exist yet, the request is deferred through progressPending and
	 * onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);

			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// Cleared unconditionally, so a deferred start cannot fire after a stop.
		progressPending = false;
	}
	
	/**
	 * Hands the current list to the manager through its static setter, which is set before SAVE is
	 * sent, and saves to the same file used by load and expand.
	 */
	private void savePlaylist() {
		String playlistFilename = "Podcast_1620301656_4aff9398cf_playlist.json";
		Intent saveIntent = new Intent("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.action.SAVE", null, this, Podcast_1620301656_4aff9398cf_PlaylistManager.class);
		saveIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", playlistFilename);

		Podcast_1620301656_4aff9398cf_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(saveIntent);
	}

	private void showPermissionDialog(String message,
			final DialogInterface.OnClickListener listener, 
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by which; dismissing the dialog
		// goes to cancelListener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * A null TelephonyManager counts as having phone service. PHONE_TYPE_NONE, as on a device
	 * without telephony, gives false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = 
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: external storage, playlist, valid item, not a live stream, and phone
	 * support for ringtones. It then starts SetRingtoneService with the item, folder and type, and
	 * a toast explains any failed check.
	 */
	private void setRingtoneForItem(int itemId, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast.makeText(Podcast_1620301656_4aff9398cf.this, msg, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		} else if (audioItem.type.isLiveStream()) {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
		
		if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
		
		Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		ringtoneIntent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", audioItem);	
		ringtoneIntent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringtoneIntent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		
		startService(ringtoneIntent);
	}
	
	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException. The callers here pass only these three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(stringId);
	}

	/*
	 * Tells whether external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }	

	/**
	 * Returns "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_" + "event";
	}
}

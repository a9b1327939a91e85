/*
 * Shows a podcast's episode list and lets the user play, stream, download, delete, share, inspect,
 * or set episodes as system sounds from a per-row context menu and a set of transport buttons. The
 * playlist is either built in place from resource arrays or, when expandable, loaded and expanded
 * by a playlist manager service. That service reports back through local broadcasts, and the
 * receiver installs the result into the list adapter and the audio service. The audio and cache
 * services are bound in onStart and released in onStop, and the four broadcast receivers are
 * registered and unregistered on the same schedule. After each bind or cache load, CacheSyncTask
 * brings per-episode cache states in line with the files on disk and the player. Track info uses
 * managed dialogs fed by background lookups, and their contents are saved across activity
 * recreation.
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

public class Podcast_1620301693_cd1af91a36 extends AndromoActivity implements View.OnClickListener,
		EpisodeListAdapter.TrackClickListener, EpisodeListAdapter.ContextMenuListener
{
	/**
	 * File name the playlist manager uses to load, save and expand this playlist. The load intent
	 * embedded in every playback intent also uses it.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast_1620301693_cd1af91a36_playlist.json";
	/**
	 * Handed to the cache service through preload when it binds. A LOADED broadcast naming this
	 * file, or AUDIO_CACHE_FILENAME, triggers a cache resync.
	 */
	private static final String CACHE_FILENAME = "Podcast_1620301693_cd1af91a36_cache.dat";
	/**
	 * Handed to the cache service through setCurrentFile, both on bind and on each later onStart
	 * while it is still bound.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * These three codes double as runtime-permission request codes. startSetSound passes
	 * permissionRequestCode to requestPermissions, and onRequestPermissionsResult matches it
	 * against PERMISSION_REQUEST_FOR_*, which hold the same values 1 to 3. Changing one set
	 * without the other breaks that callback.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult uses it to resume a
	 * pending set-as-sound request once the user returns.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in int before it widens to long. It
	 * is the maximum saved-playlist age for normal loads, while onCreate passes 0 when a
	 * track-info dialog has to be restored.
	 */
	private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Bundle key under which lastBadHtml survives recreation.
	 */
	private static final String BUNDLE_KEY_STRING_LAST_BAD_7_HTML = "LastBad7Html";

	/**
	 * Managed dialog ids. DIALOG_GET_TRACK_INFO is the progress dialog shown while a lookup runs,
	 * and showing it starts the lookup in onPrepareDialog. DIALOG_TRACK_INFO shows the result.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * BUNDLE_GETTING_TRACK_INFO stores pendingTrackItem as a parcelable. Its presence on restore
	 * tells onCreate that a lookup was interrupted.
	 */
	private final static String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private final static String BUNDLE_STATUS_TEXT = "StatusText";

	/**
	 * Keys for the deferred refresh-spinner flag, whether the refresh menu action is shown, and
	 * whether the playlist comes from the manager.
	 */
	private final static String BUNDLE_START_PROGRESS = "StartProgressWhenActionReady";
	private final static String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Must equal REQUEST_CODE_SET_RINGTONE, NOTIFICATION and ALARM respectively, because those
	 * values are what requestPermissions receives.
	 */
	private final static int PERMISSION_REQUEST_FOR_RINGTONE = 1;
	private final static int PERMISSION_REQUEST_FOR_NOTIFICATION = 2;
	private final static int PERMISSION_REQUEST_FOR_ALARM = 3;

	/**
	 * Returned as the analytics activity type, and lower-cased into the analytics event name.
	 */
	private static final String PLAYLIST_TITLE = "Podcast";

	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources.
	 * It decides whether onStop saves the playlist, whether onRestart reloads it, and whether the
	 * refresh action appears.
	 */
	private boolean playlistExpandable;

	/**
	 * Theme color resolved once in onCreate while still -1. It is passed to getAppName for the
	 * share-text fallback.
	 */
	int defaultThemeId = -1;

	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Playlist shown in the list. It is replaced when the manager broadcasts a load or expansion,
	 * and by the service's own instance when the service already holds the same playlist, so the
	 * list reflects the service's current index.
	 */
	private Playlist playlist;

	/**
	 * Set from the binder in audioConnection and cleared in onDestroy. Most actions check it for
	 * null because the service may not be bound yet.
	 */
	private AudioService audioService;

	/**
	 * audioStarted means a bind was requested, and audioBound means it completed. onStop unbinds
	 * when either is true, so a bind still in progress is released too, and onStart binds only
	 * when both are false.
	 */
	private boolean audioBound;
	private boolean audioStarted;
	/**
	 * Each receiver field is null while unregistered. onStart registers a receiver only when its
	 * field is null, and onStop unregisters it and nulls the field, which keeps registration to
	 * one per start.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private MenuItem refreshMenuItem;

	/**
	 * Uri of the last live stream whose station lookup reported an error. Another request for the
	 * same uri skips the network and shows empty station info. It is volatile, so a write from any
	 * thread is seen by later readers.
	 */
	volatile String lastBadHtml;

	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Same started and bound pair as the audio service, but for the cache service. onStop also
	 * drops audioCacheService when it unbinds.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;

	private CacheSnapshot cacheListener;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Pending set-as-sound request, carried across the write-settings dialog, the settings screen
	 * and the storage permission prompt. The value -1 means none, and every cancel, denial and
	 * completion path resets both fields to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * One toast is reused by setRepeatMode, so quick repeated taps replace its text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Contents of the track-info dialog. They are kept in fields so onPrepareDialog can fill the
	 * inflated view and onSaveInstanceState can carry them across recreation. trackInfoScrollY
	 * restores the description's scroll offset.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingTrackItem is the item being looked up, non-null from the menu choice until a result,
	 * error or cancel. trackInfoTask is the running lookup, which the progress dialog's cancel and
	 * onDestroy cancel.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Static switch for the Download and Download-and-play context entries of uncached remote
	 * items.
	 */
	private static boolean downloadEnabled = true;

	private int primaryColor = 0xDFFFFFFF;
	private int primaryDarkColor = 0xDFFFFFFF;

	/**
	 * Gate the ringtone, notification and alarm selections in onContextItemSelected. While a flag
	 * is false, that selection does nothing.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * shareEnabled gates the context-menu share entry and its handler. showShareAction decides
	 * whether the toolbar share item is pinned as an action or removed.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Last text put in the track title view, such as a playback error. It is saved so onCreate can
	 * show it again after recreation.
	 */
	private String statusText;

	/**
	 * Updated by POSITION_CHANGED broadcasts and by updateProgress, and cleared in onStop. Both
	 * paths skip their work while it is null.
	 */
	private SeekBar seekBar;

	/**
	 * First gate for setting a sound. It records the pending request, then asks the user to open
	 * the system write-settings screen. OK launches that screen for this package with
	 * WRITE_SETTINGS_REQUEST_CODE so onActivityResult can resume, while Cancel, back or an outside
	 * touch clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int request, int trackIndex)
	{
		this.permissionRequestCode = request;
		this.permissionTrackIndex = trackIndex;
		String message = this.getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The package uri makes the settings screen open directly on this app's
						// toggle.
						Uri packageUri = Uri.parse("package:com.LanmeRo.Best");
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(packageUri);
						startActivityForResult(intent, Podcast_1620301693_cd1af91a36.WRITE_SETTINGS_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					// showConfirmDialog gives the same listener to OK and Cancel, so anything but
					// OK clears the pending request.
					default:
						Podcast_1620301693_cd1af91a36.this.permissionRequestCode = -1;
						Podcast_1620301693_cd1af91a36.this.permissionTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Podcast_1620301693_cd1af91a36.this.permissionRequestCode = -1;
				Podcast_1620301693_cd1af91a36.this.permissionTrackIndex = -1;
			}
		};

		this.showConfirmDialog(message, handler, cancelHandler);
	}

	/**
	 * Second gate for setting a sound, requiring WRITE_EXTERNAL_STORAGE. If it is missing, the
	 * method either explains and then asks, or asks directly, using requestCode as the permission
	 * request code so onRequestPermissionsResult can map it back. If it is granted, the request
	 * code maps to a RingtoneManager type. For example, code 2 with track 5 calls setAsSound(5,
	 * TYPE_NOTIFICATION).
	 */
	private void startSetSound(int requestCode, int trackIndex)
	{
		// Stored before any dialog appears, because the dialog and permission callbacks run later
		// and read these fields rather than the parameters.
		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// True after an earlier denial, in which case the user sees the explanation before the
			// system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = this.getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast_1620301693_cd1af91a36.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Podcast_1620301693_cd1af91a36.this.permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Podcast_1620301693_cd1af91a36.this.permissionRequestCode = -1;
								Podcast_1620301693_cd1af91a36.this.permissionTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Podcast_1620301693_cd1af91a36.this.permissionRequestCode = -1;
						Podcast_1620301693_cd1af91a36.this.permissionTrackIndex = -1;
					}
				};
				showConfirmDialog(message, handler, cancelHandler);
			} else {
				// The result arrives in onRequestPermissionsResult. The pending fields stay set
				// until then.
				ActivityCompat.requestPermissions(Podcast_1620301693_cd1af91a36.this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						this.permissionRequestCode);
			}
		} else {
			// An unknown request code matches no case and sets nothing, but the pending request is
			// still cleared below.
			switch (requestCode) {
				case REQUEST_CODE_SET_RINGTONE:
					this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_SET_NOTIFICATION:
					this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_SET_ALARM:
					this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.permissionRequestCode = -1;
			this.permissionTrackIndex = -1;
		}
	}

	/**
	 * Only the write-settings result is handled here. If the app may now write settings and a
	 * request is pending, startSetSound runs again and moves on to the storage-permission check.
	 * Otherwise the request is dropped. The base class still receives every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (this.canWriteSettings()) {
				if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
					this.startSetSound(this.permissionRequestCode, this.permissionTrackIndex);
				}
			} else {
				this.permissionRequestCode = -1;
				this.permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the manager service to load the saved playlist file, subject to maxAgeMilliSecs. The
	 * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
	 * the receiver expand the playlist from resources instead.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301693_cd1af91a36.PlaylistManager.action.LOAD",
				null, this, Podcast_1620301693_cd1af91a36_PlaylistManager.class);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		this.startService(intent);
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist itself is passed through the
	 * manager's static current-playlist slot, set before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301693_cd1af91a36.PlaylistManager.action.SAVE",
				null, this, Podcast_1620301693_cd1af91a36_PlaylistManager.class);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast_1620301693_cd1af91a36_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Opens the episode screen for a row, and ignores negative indexes. The episode activity
	 * receives only the index, so the playlist is published through the manager first. Launching
	 * goes through AdManager so an interstitial can appear first.
	 */
	@Override
	public void onTrackClick(int trackIndex)
	{
		if (trackIndex < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast_1620301693_cd1af91a36_Episode.class);
		// CLEAR_TOP reuses an existing episode activity in the task and drops any activities above
		// it, instead of stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast_1620301693_cd1af91a36_PlaylistManager.setCurrentPlaylist(this.playlist);
		AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Builds a row's menu. The item id is the row position, which onContextItemSelected reads
	 * back, and the group id selects the action. Without a bound cache service, only Share and
	 * Track info appear. Items that need no download get playback controls, and uncached remote
	 * items get download, stream and transport entries based on cache and player state.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int position)
	{
		if (this.playlist == null || !this.playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = this.playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (this.audioCacheService != null) {
			// True only when the service holds this playlist and this row is its current index.
			boolean isCurrentTrackInCurrentPlaylist = (this.audioService != null && this.playlist.isSameAs(
					this.audioService.getPlaylist())) && this.playlist.isCurrentIndex(position);
			// This first branch covers a missing item, an item that is not remote, a local item,
			// or one already cached, none of which needs a download.
			if (item == null || !item.isRemote() || item.isLocal() || this.audioCacheService.isAvailable(item.uri)) {
				AudioService.PlaybackState state = this.playlist.playbackState;
				// Play is hidden only while this exact row is the one playing.
				if (!isCurrentTrackInCurrentPlaylist || state != AudioService.PlaybackState.Playing) {
					menu.add(CONTEXT_MENU_GROUP_ID_PLAY, position, 0, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackInCurrentPlaylist) {
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
						menu.add(CONTEXT_MENU_GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(CONTEXT_MENU_GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
					}
					// Rewind appears when the player is past position 0 on this row.
					if (this.audioService != null && this.audioService.getPosition() > 0) {
						menu.add(CONTEXT_MENU_GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// For a row that is not current, rewind appears when the cache service has
					// saved progress above 0 for it.
					if (this.audioCacheService.getProgress(item.uri) > 0) {
						menu.add(CONTEXT_MENU_GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				if (item != null && this.audioCacheService.isAvailable(item.uri)) {
					menu.add(CONTEXT_MENU_GROUP_ID_DELETE, position, 0, R.string.audio_context_menu_delete);
				}
			} else {
				// This branch handles remote items that are not cached.
				if (downloadEnabled) {
					CacheItem.CacheState state = this.audioCacheService.getStatus(item.uri);
					// Download entries appear only when the item is not queued, downloading,
					// downloaded or playing. Download-and-play is also withheld while the item
					// streams, but plain Download is not.
					if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
						if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
					}
				}
				if (this.audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
					menu.add(CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheState state = this.audioCacheService.getStatus(item.uri);
				// Stream is offered unless the item is already streaming, downloading, downloaded
				// or playing.
				if (state != CacheItem.CacheState.STREAMING
						&& state != CacheItem.CacheState.DOWNLOADING
						&& state != CacheItem.CacheState.DOWNLOADED
						&& state != CacheItem.CacheState.PLAYING) {
					menu.add(CONTEXT_MENU_GROUP_ID_STREAM, position, 0, R.string.audio_context_menu_stream);
				}

				// isCurrentTrackInCurrentPlaylist already requires audioService to be non-null, so
				// these calls cannot reach a null service.
				if (isCurrentTrackInCurrentPlaylist && this.audioService.isPlaying()) {
					menu.add(CONTEXT_MENU_GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackInCurrentPlaylist && (this.audioService.isPlaying() || this.audioService.isPaused())) {
					menu.add(CONTEXT_MENU_GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
					if (this.audioService != null && this.audioService.getPosition() > 0) {
						menu.add(CONTEXT_MENU_GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (this.audioCacheService.getProgress(item.uri) > 0) {
						menu.add(CONTEXT_MENU_GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
			}
		}

		// Share is added whether or not the cache service is bound.
		if (this.shareEnabled) {
			menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
		}
		// Track info (group 6), which onContextItemSelected handles.
		menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
	}

	/**
	 * Dispatches on the group id set in populateContextMenu, with the item id as the row position.
	 * Position -1 and unknown groups fall through to the base class. Transport actions only act
	 * when the row is the service's current track in this playlist.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean handled = true;

		int position = menuItem.getItemId();
		if (position != -1) {
			switch (menuItem.getGroupId()) {
				// The sound groups check write-settings access first. With access, they go on to
				// the storage-permission step, and without it they ask for write settings. Both
				// paths record the request so later callbacks can resume it.
				case CONTEXT_MENU_GROUP_ID_RINGTONE:
					if (this.canSetRingtone) {
						if (this.canWriteSettings()) {
							this.startSetSound(REQUEST_CODE_SET_RINGTONE, position);
						} else {
							this.requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
					if (this.canSetNotification) {
						if (this.canWriteSettings()) {
							this.startSetSound(REQUEST_CODE_SET_NOTIFICATION, position);
						} else {
							this.requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, position);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_ALARM:
					if (this.canSetAlarm) {
						if (this.canWriteSettings()) {
							this.startSetSound(REQUEST_CODE_SET_ALARM, position);
						} else {
							this.requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, position);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(position);
						// Live streams and items that are not remote are never downloaded.
						if (item != null && item.isRemote() && !item.type.isLiveStream()) {
							// A bound cache service is called directly. Otherwise a DOWNLOAD
							// intent starts the service with the uri and autoplay false.
							if (this.audioCacheService != null) {
								this.audioCacheService.startDownload(item.uri, false);
							} else {
								Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", item.uri);
								intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
					if (this.playlist != null && this.audioCacheService != null) {
						AudioItem item = this.playlist.getItem(position);
						if (item != null) {
							this.audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(position);
						if (item != null && item.isRemote() && !item.type.isLiveStream()) {
							// Each pending intent gets its own request code. PendingIntent
							// matching ignores extras, so reusing a code for the same action and
							// component would resolve to the earlier pending intent.
							int requestCode = RequestCodes.next();
							PendingIntent playPendingIntent = Podcast_1620301693_cd1af91a36.createPlaybackPendingIntent(this, this.playlist, position, item.title, requestCode);
							// getService can return null, in which case no download is queued and
							// the user sees an error toast.
							if (playPendingIntent != null) {
								if (this.audioCacheService != null) {
									// The download is queued with autoplay true plus the pending
									// play intent built for this row.
									this.audioCacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
								} else {
									Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", item.uri);
									intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
									intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", playPendingIntent);
									this.startService(intent);
								}
								getAnalyticsEventName();
								this.getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_PLAY:
					this.playTrack(position);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_GROUP_ID_PAUSE:
					if (this.audioService != null && this.playlist != null) {
						boolean isCurrentTrackInCurrentPlaylist = (this.playlist.isSameAs(
								this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position));
						if (isCurrentTrackInCurrentPlaylist) {
							// Player type 2 is the same value every intent from this screen sends
							// as PLAYER_TYPE, and it is set on the service before each command.
							this.audioService.playerType = 2;
							this.audioService.setActive(true);
							// Pause is sent as a service intent built from the service's own
							// action, rather than as a direct call.
							Intent intent = new Intent(this.audioService.getPauseAction(),
									null, this, this.audioService.getClass());
							this.startService(intent);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_STOP:
					if (this.audioService != null && this.playlist != null) {
						boolean isCurrentTrackInCurrentPlaylist = (this.playlist.isSameAs(
								this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position));
						if (isCurrentTrackInCurrentPlaylist) {
							this.audioService.playerType = 2;
							this.audioService.setActive(true);
							Intent intent = new Intent(this.audioService.getStopAction(),
									null, this, this.audioService.getClass());
							this.startService(intent);
						}
					}
					break;
				// On the current row, rewind seeks the player to 0 and clears the saved progress.
				// On any other row it only clears the saved progress. The list then redraws so the
				// rows show the reset.
				case CONTEXT_MENU_GROUP_ID_REWIND:
					if (this.audioService != null && this.playlist != null) {
						boolean isCurrentTrackInCurrentPlaylist = (this.playlist.isSameAs(
								this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position));
						boolean didSeek = false;
						if (isCurrentTrackInCurrentPlaylist) {
							this.audioService.playerType = 2;
							this.audioService.setActive(true);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
							}
							didSeek = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
							didSeek = true;
						}
						if (didSeek) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_DELETE:
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(position);
						if (item != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteCache(item.uri);
							} else {
								Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE",
										null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", item.uri);
								this.startService(intent);
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(position);
						if (item != null) {
							// The lookup itself starts in onPrepareDialog when the progress dialog
							// is shown, and it reads this field.
							this.pendingTrackItem = item;
							this.showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_SHARE:
					if (this.shareEnabled) {
						String playingText = "";
						Intent shareIntent = null;
						if (this.playlist != null) {
							AudioItem item = this.playlist.getItem(position);
							if (item != null) {
								// describeItem already wraps its text in the listening_to string.
								// An unusable item or a missing playlist shows a toast and opens
								// no share chooser.
								playingText = this.describeItem(item);
								if (playingText.length() == 0) {
									playingText = this.getString(R.string.listening_to,
											ResourceHelper.getAppName(this, this.defaultThemeId));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							this.startActivity(shareIntent);
						}
					}
					break;
				// Stream and Play both go through playTrack with the same row.
				case CONTEXT_MENU_GROUP_ID_STREAM:
					this.playTrack(position);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					break;
				default:
					handled = false;
					break;
			}
		} else {
			handled = false;
		}

		if (handled) {
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Restores the track-info and status state, reads the AutoPlayTrack extra, then gets a
	 * playlist. If the manager is idle, an expandable playlist is loaded through the service, and
	 * any other playlist is built from resource arrays and shown at once. If the manager is
	 * already busy, its broadcast will deliver the result, and the spinner starts when it is
	 * expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		boolean showTrackInfo = false;

		setToolbarTitle(R.string.Podcast_1620301693_cd1af91a36_activity_title);

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(this.layoutManager);

		if (this.defaultThemeId == -1) {
			this.defaultThemeId = ResourceHelper.getThemeColor(this);
		}

		if (savedInstanceState != null) {
			// These keys mirror what onSaveInstanceState writes. Missing strings come back null
			// and missing booleans false.
			this.showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			this.lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_STRING_LAST_BAD_7_HTML);
			this.pendingTrackItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			// A saved pending item means a lookup was interrupted. The local flag only affects the
			// max age chosen below.
			if (this.pendingTrackItem != null) {
				showTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			this.statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			// Re-applies a saved status such as an error message to the title view.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.refreshAnimating = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS);
			this.needsRefresh = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}

		// track to play once the audio service is bound
		Intent intent = this.getIntent();
		if (intent != null) {
			// The value -1 means no autoplay. The track plays once both the playlist and the
			// service are ready, in audioConnection or refreshPlaylistView, and whichever runs
			// first consumes it.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;

		if (!Podcast_1620301693_cd1af91a36_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast_1620301693_cd1af91a36_track_types, R.array.Podcast_1620301693_cd1af91a36_track_files);
			if (this.playlistExpandable) {
				this.needsRefresh = true;
				// For example, restoring an open info dialog gives maxAge 0, while a fresh start
				// gives 86,400,000.
				long maxAge = (this.showingTrackInfo || showTrackInfo) ? 0 : MAX_AGE_MILLISECS;
				this.loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same key as in expandPlaylist, so both ways of building this playlist use one
				// identity.
				builder.key = "Podcast_1620301693_cd1af91a36/podcast_playlist_24";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
						R.array.Podcast_1620301693_cd1af91a36_track_files, R.array.Podcast_1620301693_cd1af91a36_track_titles,
						R.array.Podcast_1620301693_cd1af91a36_track_descriptions, R.array.Podcast_1620301693_cd1af91a36_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.itemClassName = "com.LanmeRo.Best.Podcast_1620301693_cd1af91a36_Episode";
				this.playlist = resourceBuilder.build();
				this.refreshPlaylistView();
			}
		} else {
			// On recreation, these flags were already restored from the bundle, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast_1620301693_cd1af91a36_track_types, R.array.Podcast_1620301693_cd1af91a36_track_files);
				this.needsRefresh = this.playlistExpandable;
			}
			if (Podcast_1620301693_cd1af91a36_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
	}

	/**
	 * Created on the thread that constructs the activity, which is the main thread, so runnables
	 * posted from lookup callbacks touch dialogs and toasts on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * True only for a non-null uri that differs from lastBadHtml, and a null uri gives false. For
	 * example, with lastBadHtml "x", the uri "x" gives false, so the lookup is skipped and empty
	 * station info is shown.
	 */
	private boolean isDifferentFromLastBad(String uri)
	{
		boolean different = false;
		if (uri != null) {
			if (uri.equals(this.lastBadHtml)) {
				different = false;
			} else {
				different = true;
			}
		}
		return different;
	}

	/**
	 * Runs each time a managed dialog is shown. For the progress dialog, it starts a lookup for
	 * pendingTrackItem. Live streams go to StreamInfoTask unless their last lookup failed, asset
	 * files go to AssetInfoTask, and other files go to RemoteInfoTask. Callbacks post back to
	 * remove the progress dialog and either show DIALOG_TRACK_INFO or a toast. For the info
	 * dialog, it fills the inflated view.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_GET_TRACK_INFO:
				final AudioItem item = this.pendingTrackItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						boolean isDifferent = this.isDifferentFromLastBad(item.uri);
						if (isDifferent) {
							this.pendingTrackItem = item;
							StreamInfoTask.DownloadListener stationReceiver = new StreamInfoTask.DownloadListener() {
								@Override
								public void onStationInfo(StationInfo info) {
									// showTrackInfo clears the task and pending item itself and
									// posts the dialog switch.
									Podcast_1620301693_cd1af91a36.this.showTrackInfo(item, info);
								}

								@Override
								public void onError(String url, int code) {
									// The failure is recorded before the dialog shows, so the next
									// request for this stream skips the network lookup. The task
									// then reports empty station info, which shows the dialog.
									Podcast_1620301693_cd1af91a36.this.lastBadHtml = item.uri;
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(stationReceiver);
							this.trackInfoTask = streamTask;
							streamTask.execute(item.uri);
						} else {
							this.showTrackInfo(item, StationInfo.empty());
						}
					} else {
						this.pendingTrackItem = item;
						TrackInfoCallback fileReceiver = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								// A null result is treated the same as a lookup error.
								if (info == null) {
									onTrackInfoError(null);
									return;
								}
								String title = info.title, album = info.album, artist = info.artist, year = info.year;
								Podcast_1620301693_cd1af91a36.this.trackInfoTask = null;
								Podcast_1620301693_cd1af91a36.this.pendingTrackItem = null;
								// An empty title from the file's tags falls back to the playlist
								// item's title. The shoutcast field is cleared because file tags
								// carry no station data.
								trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								if (handler != null) {
									// Posting defers the dialog switch to the handler's thread,
									// after the callback returns.
									handler.post(new Runnable() {
										@Override
										public void run() {
											// removeDialog, unlike dismiss, also drops the dialog
											// from the managed set, so it is not recreated when
											// the activity restores.
											Podcast_1620301693_cd1af91a36.this.removeDialog(DIALOG_GET_TRACK_INFO);
											showingTrackInfo = true;
											Podcast_1620301693_cd1af91a36.this.showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}

							public void onTrackInfoError(String errorMessage) {
								Podcast_1620301693_cd1af91a36.this.trackInfoTask = null;
								Podcast_1620301693_cd1af91a36.this.pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Podcast_1620301693_cd1af91a36.this.removeDialog(DIALOG_GET_TRACK_INFO);
											Toast.makeText(Podcast_1620301693_cd1af91a36.this, R.string.error_finding_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						String fileFullName = item.uri;
						// Asset paths are relative to the playlist folder. For example, folder
						// "audio" and uri "ep1.mp3" open "audio/ep1.mp3", and a null or empty
						// folder opens the uri as it is.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(fileReceiver);
							this.trackInfoTask = assetTask;
							try {
								String folder = this.playlist != null ? this.playlist.folder : null;
								if (folder == null || "".equals(folder)) {
									fileFullName = item.uri;
								} else {
									fileFullName = folder + "/" + item.uri;
								}
								AssetFileDescriptor fd = this.getAssets().openFd(fileFullName);
								assetTask.execute(fd);
							} catch (IOException e) {
								e.printStackTrace();
								this.trackInfoTask = null;
								this.pendingTrackItem = null;
								if (this.handler != null) {
									this.handler.post(new Runnable() {
										@Override
										public void run() {
											Podcast_1620301693_cd1af91a36.this.removeDialog(DIALOG_GET_TRACK_INFO);
											Toast.makeText(Podcast_1620301693_cd1af91a36.this,
													Podcast_1620301693_cd1af91a36.this.getString(R.string.error_track_file_not_found), Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							// Any other uri goes unchanged to the remote task.
							RemoteInfoTask remoteTask = new RemoteInfoTask(fileReceiver);
							this.trackInfoTask = remoteTask;
							remoteTask.execute(fileFullName);
						}
					}
				} else {
					if (this.handler != null) {
						this.handler.post(new Runnable() {
							@Override
							public void run() {
								Podcast_1620301693_cd1af91a36.this.removeDialog(DIALOG_GET_TRACK_INFO);
								Toast.makeText(Podcast_1620301693_cd1af91a36.this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			case DIALOG_TRACK_INFO:
				// trackInfoView exists only after onCreateDialog inflated it. showingTrackInfo is
				// false once the user closed the dialog.
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						// A null or empty title shows a placeholder rather than an empty line.
						if (this.trackInfoTitle == null || this.trackInfoTitle.length() == 0) {
							title.setText(this.getString(R.string.track_has_no_title));
						} else {
							title.setText(this.trackInfoTitle);
						}
					}

					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					// Each section's heading, divider and text are shown or hidden together, and a
					// null or empty value hides all three. The album, year, shoutcast and
					// description sections below follow the same rule.
					if (this.trackInfoArtist == null || this.trackInfoArtist.length() == 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artist != null) {
							artist.setVisibility(View.GONE);
						}
					} else {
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

					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() == 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (album != null) {
							album.setVisibility(View.GONE);
						}
					} else {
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

					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear == null || this.trackInfoYear.length() == 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (year != null) {
							year.setVisibility(View.GONE);
						}
					} else {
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

					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() == 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcast != null) {
							shoutcast.setVisibility(View.GONE);
						}
					} else {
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

					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription == null || this.trackInfoDescription.length() == 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(this.trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							// The scroll is posted so it applies after the text is laid out. The
							// offset is the saved value after recreation, or 0 for a fresh result.
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, Podcast_1620301693_cd1af91a36.this.trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * Called once per id until removeDialog discards that dialog. The progress dialog is
	 * indeterminate and cancellable, and cancelling it stops the lookup. The info dialog inflates
	 * its layout into trackInfoView for onPrepareDialog to fill, and OK or cancel clears
	 * showingTrackInfo so a recreation does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;
		DialogInterface.OnClickListener listener;
		DialogInterface.OnCancelListener cancelListener;

		switch (id) {
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling acts only while a task is running. It clears the pending item
						// so onPrepareDialog cannot restart the lookup.
						if (Podcast_1620301693_cd1af91a36.this.trackInfoTask != null) {
							Podcast_1620301693_cd1af91a36.this.trackInfoTask.cancel(true);
							Podcast_1620301693_cd1af91a36.this.trackInfoTask = null;
							Podcast_1620301693_cd1af91a36.this.pendingTrackItem = null;
							Podcast_1620301693_cd1af91a36.this.removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				};
				progressDialog.setOnCancelListener(cancelListener);
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater li = LayoutInflater.from(this);
				// Inflated without a parent because the alert dialog supplies the container
				// through setView.
				this.trackInfoView = li.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
				dialogBuilder.setView(this.trackInfoView);
				listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int whichButton) {
						Podcast_1620301693_cd1af91a36.this.showingTrackInfo = false;
					}
				};
				dialogBuilder.setPositiveButton(android.R.string.ok, listener);
				cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						Podcast_1620301693_cd1af91a36.this.showingTrackInfo = false;
					}
				};
				dialogBuilder.setOnCancelListener(cancelListener);
				dialog = dialogBuilder.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Handles the transport buttons. Play gives this playlist to the service and starts its
	 * current index. Previous and next go to the service when it holds this playlist, and
	 * otherwise only move the playlist's own index and redraw the list. The repeat button cycles
	 * OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast.
	 */
	@Override
	public void onClick(View viewClicked)
	{
		if (viewClicked != null) {
			int id = viewClicked.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 2;
					Intent intent = new Intent(this.audioService.getPlayAction(),
							null, this, this.audioService.getClass());
					// With no playlist, playback asks for index 0.
					int trackIndex = 0;
					if (this.playlist != null) {
						trackIndex = this.playlist.getCurrentIndex();
					}
					intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
					this.startService(intent);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(),
							null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				// isCurrentPlaylistPlaying already requires audioService to be non-null, so the
				// service calls in this branch are safe.
				if (this.isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(),
							null, this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(this.audioService.getNextAction(),
							null, this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = this.getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					String text = this.getString(R.string.audio_shuffle_is_on);
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					String text = this.getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// A missing playlist or repeat mode counts as OFF, so the first tap selects
				// ONE_TRACK.
				Playlist.RepeatMode mode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						String text = this.getString(R.string.repeating_current_song);
						this.setRepeatMode(mode, text);
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						text = this.getString(R.string.repeating_all_songs);
						this.setRepeatMode(mode, text);
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						text = this.getString(R.string.repeat_is_off);
						this.setRepeatMode(mode, text);
						break;
				}
			}
		}
	}

	/**
	 * The go-to-current-track item is visible only when the service holds this playlist and it has
	 * a current index, where -1 means none.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean visible = false;
			if (this.playlist != null && this.audioService != null) {
				boolean isCurrentPlaylistPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				visible = isCurrentPlaylistPlaying && currentIndex != -1;
			}
			menuItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Pins the share action or removes it. Keeps the refresh item only when needsRefresh is true
	 * and captures it in refreshMenuItem so the spinner can expand it. A spinner requested before
	 * the menu existed, recorded in refreshAnimating, starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (this.showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needsRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshAnimating) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Handles toolbar selections. Unhandled items, including repeat selections with no playlist,
	 * fall back to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		Intent intent;
		switch (item.getItemId()) {
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			this.startActivity(intent);
			break;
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
		case R.id.goto_current_track:
			if (this.playlist != null && this.audioService != null) {
				boolean isCurrentPlaylistPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				if (isCurrentPlaylistPlaying && currentIndex != -1) {
					intent = new Intent(this, Podcast_1620301693_cd1af91a36_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast_1620301693_cd1af91a36_PlaylistManager.setCurrentPlaylist(this.playlist);
					this.startActivity(intent);
					// This break leaves the whole switch, so the no-current-track toast below only
					// shows when the condition fails.
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				this.setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				this.setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				this.setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;
		case R.id.share: {
			String playingText = "";
			// While the service is active, the text is "listening to" plus the service's track
			// name, skipping its no-track placeholder, followed by the current uri. Otherwise the
			// playlist's current item is described, and an empty result falls back to the app
			// name.
			if (this.audioService != null && this.audioService.isActive()) {
				String trackName = this.audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0
						&& !trackName.equals(this.getString(R.string.no_track))) {
					playingText = this.getString(R.string.listening_to, trackName);
				}
				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null) {
					if (playingText.length() > 0) {
						playingText += " ";
					}
					playingText += currentItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = this.playlist.getCurrentItem();
				playingText = describeItem(audioItem);
			}

			if (playingText.length() == 0) {
				playingText = this.getString(R.string.listening_to,
						ResourceHelper.getAppName(this, this.defaultThemeId));
			}

			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
			this.startActivity(intent);
			break;
		}
		case R.id.refresh:
			// The row position is saved first so restoreListPosition can return to it when the
			// expanded playlist arrives.
			this.saveListPosition();
			this.expandPlaylist();
			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			if (this.audioService != null) {
				Intent serviceIntent = new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass());
				this.startService(serviceIntent);
			}
			break;
		default:
			handled = false;
			break;
		}
		// Items not handled here still reach the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Builds share text as the title, an optional parenthesised group of artist, album and
	 * formatted year, then the uri, all wrapped in listening_to. For example, title "Ep1", artist
	 * "A", no album, no year and uri "u" give "Ep1 (A) u". Without a title, only the uri is used,
	 * and a null item wraps an empty string.
	 */
	private String describeItem(AudioItem item)
	{
		String describe = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				describe = item.title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean artistValid = artist != null && artist.length() > 0;
				boolean albumValid = album != null && album.length() > 0;
				boolean yearValid = year != null && year.length() > 0;

				if (artistValid || albumValid || yearValid) {
					describe += " (";
					if (artistValid) {
						describe += artist;
						if (albumValid) {
							describe += ", " + album;
						}
						if (yearValid) {
							// The date parsed from the year text is formatted as an abbreviated
							// date, not a bare year.
							Date date = DateParser.parse(year);
							describe += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (albumValid) {
						describe += album;
						if (yearValid) {
							Date date = DateParser.parse(year);
							describe += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (yearValid) {
						Date date = DateParser.parse(year);
						describe += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					describe += ")";
				}
				if (describe.length() > 0) {
					describe += " ";
				}
				describe += item.uri;
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					describe = item.uri;
				}
			}
		}
		describe = this.getString(R.string.listening_to, describe);
		return describe;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the scroll position and playback state each time the screen leaves the foreground.
		this.saveListPosition();
		this.configChanging = false;
	}

	private boolean configChanging;

	/**
	 * Sets configChanging during a configuration change, and onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Only expandable playlists refresh here. Status EXPANDED expands again, status SAVED reloads
	 * with a one-day max age, and any other status leaves the playlist as it is. The ad banner is
	 * refreshed in the same case.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Podcast_1620301693_cd1af91a36_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMilliSecs = MAX_AGE_MILLISECS;
				this.loadPlaylist(maxAgeMilliSecs);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Mirrors the keys onCreate reads. The pending item is written only when non-null, so onCreate
	 * reads null otherwise. The scroll offset is taken from the live view only while the info
	 * dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (this.pendingTrackItem != null) {
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, this.pendingTrackItem);
		}
		outState.putString(BUNDLE_KEY_STRING_LAST_BAD_7_HTML, this.lastBadHtml);
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, this.trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, this.trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, this.trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
		outState.putBoolean(BUNDLE_START_PROGRESS, this.refreshAnimating);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, this.needsRefresh);
		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, this.statusText);
	}

	/**
	 * Binds the audio service, which BIND_AUTO_CREATE creates if needed. Starts and binds the
	 * cache service so it keeps running beyond this binding, or re-primes it when already bound.
	 * Registers the four local receivers.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		this.playbackMode = PodcastPreferences.getPlayerType(this);

		// Both flags false means no bind is pending or completed, so a second onStart without an
		// onStop does not bind twice.
		if (!this.audioBound && !this.audioStarted) {
			this.audioStarted = true;
			Intent intent = new Intent("com.LanmeRo.Best.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound && !this.cacheStarted) {
			this.cacheStarted = true;
			Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START",
					null, this.getApplicationContext(), AudioCacheService.class);
			this.startService(intent);
			// BIND_IMPORTANT raises the cache service's priority while this activity is bound to
			// it.
			this.bindService(intent, this.cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (this.cacheBound) {
			if (this.audioCacheService != null) {
				this.audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
				this.audioCacheService.preload(CACHE_FILENAME);
			}
		}

		if (this.cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (this.cacheServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.cacheServiceReceiver, filter);
			}
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.Podcast_1620301693_cd1af91a36.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.LanmeRo.Best.Podcast_1620301693_cd1af91a36.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.LanmeRo.Best.Podcast_1620301693_cd1af91a36.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.LanmeRo.Best.Podcast_1620301693_cd1af91a36.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.LanmeRo.Best.Podcast_1620301693_cd1af91a36.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding it, cancels the cache sync, and unbinds both services. It also unregisters every
	 * receiver, drops cached views, and collapses the refresh spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (this.playlistExpandable && !Podcast_1620301693_cd1af91a36_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.audioBound || this.audioStarted) {
			this.unbindService(this.audioConnection);
			this.audioBound = false;
			this.audioStarted = false;
		}
		// The cache is detached from the adapter before the service is released, so rows no longer
		// read from it.
		EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}
		// Called before audioCacheService is cleared below, so the request receives the bound
		// instance.
		AudioCacheService.requestSave(this, this.audioCacheService);
		if (this.cacheBound || this.cacheStarted) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheStarted = false;
			this.audioCacheService = null;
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
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running lookup so its callback does not post dialog work for a destroyed
		// activity.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * The binder is a ServiceBinder whose serviceReference yields the service. On connect, it
	 * loads the cache files, marks the audio service active if it holds this playlist, gives the
	 * adapter the cache, and runs a sync. On disconnect, only the adapter's cache and the bound
	 * flag are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Podcast_1620301693_cd1af91a36.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Podcast_1620301693_cd1af91a36.this.cacheBound = true;
			Podcast_1620301693_cd1af91a36.this.audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
			Podcast_1620301693_cd1af91a36.this.audioCacheService.preload(CACHE_FILENAME);
			if (Podcast_1620301693_cd1af91a36.this.audioService != null) {
				if (playlist != null && playlist.isSameAs(Podcast_1620301693_cd1af91a36.this.audioService.getPlaylist())) {
					Podcast_1620301693_cd1af91a36.this.audioService.setActive(true);
				}
			}
			EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast_1620301693_cd1af91a36.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(Podcast_1620301693_cd1af91a36.this.audioCacheService);
			}
			Podcast_1620301693_cd1af91a36.this.cacheSyncTask = new CacheSyncTask();
			if (Podcast_1620301693_cd1af91a36.this.cacheSyncTask != null) {
				Podcast_1620301693_cd1af91a36.this.cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Podcast_1620301693_cd1af91a36.this.cacheBound = false;
			Podcast_1620301693_cd1af91a36.this.cacheListener = null;
			EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast_1620301693_cd1af91a36.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * True only for a non-null, non-empty key whose path from getFilePath exists on disk.
	 */
	private boolean isCachedFileAvailable(AudioCacheService cache, String fileKey)
	{
		return cache != null && fileKey != null && fileKey.length() > 0
				&& new File(cache.getFilePath(fileKey)).exists();
	}

	// brings the cache states in line with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected void onCancelled() {
		}

		/**
		 * The list redraws only when the background pass reported a change and the task was not
		 * cancelled.
		 */
		@Override
		protected void onPostExecute(Boolean hasChanges) {
			if (!this.isCancelled()) {
				if (hasChanges) {
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		/**
		 * Runs off the UI thread against the outer fields. The service is copied into a local so
		 * an onStop that clears the field does not affect the loop. With the audio service bound,
		 * it checks files, restarts queued downloads, stops stale play states, and writes the
		 * current item's player state. Without it, only files are checked. The result reports
		 * whether anything changed.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean hasChanges = false;
			final AudioCacheService audioCacheService = Podcast_1620301693_cd1af91a36.this.audioCacheService;

			if (playlist != null && audioCacheService != null) {
				// When storage is unreadable, every fileExists below is false, so retained items
				// lose retention and downloaded items reset to NONE.
				boolean verifyFiles = StorageUtils.isReadable();
				boolean autoDownload = StorageUtils.isWritable();
				if (audioService != null) {
					boolean isCurrentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentAudioItem = null;
					if (isCurrentPlaylistPlaying) {
						currentAudioItem = audioService.getCurrentItem();
					} else {
						// For a playlist the service does not hold, comparisons use
						// AudioItem.empty(), and isCurrent only counts together with
						// isCurrentPlaylistPlaying.
						currentAudioItem = AudioItem.empty();
					}
					int size = playlist.size();
					for (int i = 0; i < size; ++i) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String itemUri = item.uri;
						boolean isCurrent = item.isSameAs(currentAudioItem);
						if (audioCacheService.isCached(itemUri)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(itemUri);
							// A retained item whose file is gone loses retention. One whose file
							// exists is left as it is.
							if (cacheItem.retained) {
								boolean fileExists = verifyFiles && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
								if (!fileExists) {
									// reset status
									audioCacheService.setRetained(itemUri, false);
									hasChanges = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = verifyFiles && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
								if (fileExists) {
									audioCacheService.setRetained(itemUri, true);
								} else {
									audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
								}
								hasChanges = true;
							}
							// The state is read from the cacheItem fetched at the top of this
							// iteration.
							CacheItem.CacheState state = cacheItem.state;
							// Queued items restart downloading only when storage is writable and
							// the item is remote and not a live stream.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								boolean itemIsCacheable = item.isRemote() && !item.type.isLiveStream();
								if (itemIsCacheable) {
									audioCacheService.startDownload(item.uri, false);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// For example, an item marked STREAMING while the service plays a
								// different item, or plays another playlist, becomes STOPPED.
								boolean isCurrentItem = isCurrentPlaylistPlaying ? isCurrent : false;
								if (!isCurrentItem) {
									audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
									hasChanges = true;
								}
							}
						}
						// The current item takes the player's state. Playing while streaming gives
						// STREAMING, other playing gives PLAYING, and paused gives PAUSED. Any
						// other player state skips the update.
						if (isCurrentPlaylistPlaying && isCurrent) {
							CacheItem.CacheState state = CacheItem.CacheState.NONE;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else if (audioService.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}

							audioCacheService.setStatus(itemUri, state);
							hasChanges = true;
						}
					}
				} else {
					int size = playlist.size();
					for (int i = 0; i < size; ++i) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String itemUri = item.uri;
						if (audioCacheService.isCached(itemUri)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(itemUri);
							// Same file checks as above, but without a player. The continue
							// statements skip hasChanges for items that need no change.
							if (cacheItem.retained) {
								boolean fileExists = verifyFiles && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
								if (fileExists) {
									continue;
								}
								// reset status
								audioCacheService.setRetained(itemUri, false);
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = verifyFiles && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
								if (fileExists) {
									audioCacheService.setRetained(itemUri, true);
								} else {
									audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
							hasChanges = true;
						}
					}
				}
			} else if (playlist != null) {
				if (audioCacheService != null) {

				}
			}
			return hasChanges;
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED redraws the
	 * rows. POSITION_CHANGED moves the seek bar and time label, finding the label lazily. ERROR
	 * shows the message in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean isCurrentPlaylistPlaying = Podcast_1620301693_cd1af91a36.this.isCurrentPlaylistPlaying();

			if (!isCurrentPlaylistPlaying) {
				return;
			}

			if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
				int type = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = Podcast_1620301693_cd1af91a36.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates need the seek bar, which is null after onStop.
				if (Podcast_1620301693_cd1af91a36.this.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
					Podcast_1620301693_cd1af91a36.this.seekBar.setProgress(seekPosition);
					if (Podcast_1620301693_cd1af91a36.this.currentTimeView == null) {
						Podcast_1620301693_cd1af91a36.this.currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (Podcast_1620301693_cd1af91a36.this.currentTimeView != null) {
						Podcast_1620301693_cd1af91a36.this.currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
					}
				}

			} else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// no-op
			} else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
				if (error != null) {
					Podcast_1620301693_cd1af91a36.this.setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both install the manager's current playlist with repeat OFF and the
	 * screen's shuffle mode, sync it to the service, redraw the list and rebuild the menu. LOADED
	 * also saves. EXPANDED always stops the spinner, even when no playlist came back. NOT_LOADED
	 * falls back to expanding from resources, and ERROR stops the spinner only for an expansion
	 * failure.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.LanmeRo.Best.Podcast_1620301693_cd1af91a36.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before this.playlist is replaced, so it compares the service's playlist
				// with the previous instance. It is true when the service has no playlist or held
				// the old one, and then the service is switched to the new instance.
				boolean forceAutoPlay = Podcast_1620301693_cd1af91a36.this.audioService != null
						&& (Podcast_1620301693_cd1af91a36.this.audioService.getPlaylist() == null
						|| Podcast_1620301693_cd1af91a36.this.audioService.getPlaylist().isSameAs(Podcast_1620301693_cd1af91a36.this.playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Podcast_1620301693_cd1af91a36.this.getShuffleMode();

				Playlist playlist = Podcast_1620301693_cd1af91a36_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Podcast_1620301693_cd1af91a36.this.playlist = playlist;
					Podcast_1620301693_cd1af91a36.this.playlist.repeatMode = repeatMode;
					Podcast_1620301693_cd1af91a36.this.playlist.shuffleMode = shuffleMode;
					Podcast_1620301693_cd1af91a36.this.syncServicePlaylist(Podcast_1620301693_cd1af91a36.this.playlist);
					Podcast_1620301693_cd1af91a36.this.refreshPlaylistView();
					Podcast_1620301693_cd1af91a36.this.savePlaylist();
					if (forceAutoPlay) {
						Podcast_1620301693_cd1af91a36.this.audioService.setPlaylist(Podcast_1620301693_cd1af91a36.this.playlist);
						Podcast_1620301693_cd1af91a36.this.audioService.playerType = 2;
					}
					Podcast_1620301693_cd1af91a36.this.supportInvalidateOptionsMenu();
				}
			} else if ("com.LanmeRo.Best.Podcast_1620301693_cd1af91a36.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Podcast_1620301693_cd1af91a36.this.expandPlaylist();
			} else if ("com.LanmeRo.Best.Podcast_1620301693_cd1af91a36.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean forceAutoPlay = Podcast_1620301693_cd1af91a36.this.audioService != null
						&& (Podcast_1620301693_cd1af91a36.this.audioService.getPlaylist() == null
						|| Podcast_1620301693_cd1af91a36.this.audioService.getPlaylist().isSameAs(Podcast_1620301693_cd1af91a36.this.playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Podcast_1620301693_cd1af91a36.this.getShuffleMode();

				Playlist playlist = Podcast_1620301693_cd1af91a36_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Podcast_1620301693_cd1af91a36.this.playlist = playlist;
					Podcast_1620301693_cd1af91a36.this.playlist.repeatMode = repeatMode;
					Podcast_1620301693_cd1af91a36.this.playlist.shuffleMode = shuffleMode;
					Podcast_1620301693_cd1af91a36.this.syncServicePlaylist(Podcast_1620301693_cd1af91a36.this.playlist);
					Podcast_1620301693_cd1af91a36.this.refreshPlaylistView();
					if (forceAutoPlay) {
						Podcast_1620301693_cd1af91a36.this.audioService.setPlaylist(Podcast_1620301693_cd1af91a36.this.playlist);
						Podcast_1620301693_cd1af91a36.this.audioService.playerType = 2;
					}
					Podcast_1620301693_cd1af91a36.this.supportInvalidateOptionsMenu();
				}
				Podcast_1620301693_cd1af91a36.this.stopRefreshAnimation();
			} else if ("com.LanmeRo.Best.Podcast_1620301693_cd1af91a36.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.LanmeRo.Best.Podcast_1620301693_cd1af91a36.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							Podcast_1620301693_cd1af91a36.this.stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws the list. DELETED shows a toast only when the uri is in this playlist.
	 * LOADED for either of this screen's cache files reruns the sync and redraws. ERROR shows a
	 * non-empty message as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = Podcast_1620301693_cd1af91a36.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				boolean isCurrentPlaylistItem = uri != null && uri.length() > 0 && Podcast_1620301693_cd1af91a36.this.playlist != null;
				if (isCurrentPlaylistItem) {
					int index = Podcast_1620301693_cd1af91a36.this.playlist.indexOfUri(uri);
					isCurrentPlaylistItem = index != -1;
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				boolean isCurrentPlaylistItem = uri != null && uri.length() > 0 && Podcast_1620301693_cd1af91a36.this.playlist != null;
				if (isCurrentPlaylistItem) {
					int index = Podcast_1620301693_cd1af91a36.this.playlist.indexOfUri(uri);
					isCurrentPlaylistItem = index != -1;
					if (isCurrentPlaylistItem) {
						String text = Podcast_1620301693_cd1af91a36.this.getString(R.string.downloaded_file_deleted);
						Toast.makeText(Podcast_1620301693_cd1af91a36.this, text, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
				// Other file names belong to other screens and are ignored here.
				if (filename != null && (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals(CACHE_FILENAME))) {
					Podcast_1620301693_cd1af91a36.this.cacheSyncTask = new CacheSyncTask();
					if (Podcast_1620301693_cd1af91a36.this.cacheSyncTask != null) {
						Podcast_1620301693_cd1af91a36.this.cacheSyncTask.execute();
					}
					RecyclerView.Adapter adapter = Podcast_1620301693_cd1af91a36.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast_1620301693_cd1af91a36.this, errorMessage, Toast.LENGTH_LONG).show();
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

			if ("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * On connect, adopts the bound service. A service with no or an empty playlist receives this
	 * one. A service already holding the same playlist supplies its own instance, so the list
	 * shows its current index and state. A sync then runs, autoplay is handled, and the menu is
	 * rebuilt so go-to-current-track reflects the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			Podcast_1620301693_cd1af91a36.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Podcast_1620301693_cd1af91a36.this.audioBound = true;
			if (Podcast_1620301693_cd1af91a36.this.playlist != null && Podcast_1620301693_cd1af91a36.this.audioService != null) {
				Playlist oldPlaylist = Podcast_1620301693_cd1af91a36.this.audioService.getPlaylist();
				if (oldPlaylist == null || oldPlaylist.size() == 0) {
					Podcast_1620301693_cd1af91a36.this.audioService.setPlaylist(Podcast_1620301693_cd1af91a36.this.playlist);
					Podcast_1620301693_cd1af91a36.this.audioService.playerType = 2;
					Podcast_1620301693_cd1af91a36.this.audioService.setActive(true);
				} else if (Podcast_1620301693_cd1af91a36.this.playlist.isSameAs(oldPlaylist)) {
					// The service's instance replaces the screen's, and the adapter is pointed at
					// it.
					Podcast_1620301693_cd1af91a36.this.playlist = oldPlaylist;
					Podcast_1620301693_cd1af91a36.this.audioService.playerType = 2;
					Podcast_1620301693_cd1af91a36.this.audioService.setActive(true);
					EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast_1620301693_cd1af91a36.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(Podcast_1620301693_cd1af91a36.this.playlist);
					}
				}
				Podcast_1620301693_cd1af91a36.this.cacheSyncTask = new CacheSyncTask();
				if (Podcast_1620301693_cd1af91a36.this.cacheSyncTask != null) {
					Podcast_1620301693_cd1af91a36.this.cacheSyncTask.execute();
				}

				if (Podcast_1620301693_cd1af91a36.this.autoPlayTrack >= 0) {
					boolean isCurrentPlaylistPlaying = Podcast_1620301693_cd1af91a36.this.playlist.isSameAs(
							Podcast_1620301693_cd1af91a36.this.audioService.getPlaylist());
					// The autoplay track starts only when the player is stopped, or is paused on
					// some other playlist.
					if (Podcast_1620301693_cd1af91a36.this.audioService.isStopped() || (Podcast_1620301693_cd1af91a36.this.audioService.isPaused() && !isCurrentPlaylistPlaying)) {
						Podcast_1620301693_cd1af91a36.this.playTrack(Podcast_1620301693_cd1af91a36.this.autoPlayTrack);
					}
					// Cleared so refreshPlaylistView does not start the same track again.
					Podcast_1620301693_cd1af91a36.this.autoPlayTrack = -1;
					Podcast_1620301693_cd1af91a36.this.autoPlayPending = false;
				} else if (Podcast_1620301693_cd1af91a36.this.autoPlayPending) {
					Podcast_1620301693_cd1af91a36.this.playTrack(0);
					autoPlayPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Podcast_1620301693_cd1af91a36.this.audioBound = false;
		}
	};

	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Rotation of the default display, captured in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * needsRefresh keeps the refresh item in the menu. refreshAnimating records a spinner start
	 * requested before the menu item existed.
	 */
	private boolean needsRefresh;
	private boolean refreshAnimating;
	/**
	 * autoPlayTrack is -1 when there is nothing to autoplay. autoPlayPending requests track 0 and
	 * is cleared in onCreate, so only a later caller can set it.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * Sets the seek bar and time label from the service position, where -1 shows "0:00". While
	 * playing, it schedules itself again after 1000 ms through the seek bar. The loop ends once
	 * playback stops or onStop clears the seek bar.
	 */
	private void updateProgress()
	{
		if (this.audioService != null) {
			if (this.seekBar != null) {
				int position = this.audioService.getPosition();
				if (position != -1) {
					this.seekBar.setProgress(position);
					if (this.currentTimeView == null) {
						this.currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (this.currentTimeView != null) {
						this.currentTimeView.setText(TimeFormatter.formatTime(position));
					}
				} else {
					this.seekBar.setProgress(position);
					if (this.currentTimeView == null) {
						this.currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (this.currentTimeView != null) {
						this.currentTimeView.setText("0:00");
					}
				}
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			updateProgress();
		}
	};

	/**
	 * True only when the service is bound, a playlist exists, and the service holds the same
	 * playlist.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1620301693_cd1af91a36_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return PLAYLIST_TITLE;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Supplies the shuffle mode for every playlist this screen builds, expands or installs.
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
	 * Also stores the text in statusText so it survives recreation. The title view is looked up
	 * lazily and cached, and the cache is reset in onStop and after playTrack.
	 */
	private void setTrackTitle(String text)
	{
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int popularColor)
	{
		// -1 means no color was found, and the previous toolbar color is kept.
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;
		}
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Sets the row as the playlist's current index before handing the playlist to the service. The
	 * item is read through the adapter, so nothing happens without an adapter or a bound service.
	 * Saved progress is sent as SEEK_TO, including 0, while a negative value is left out. If not
	 * yet bound, it binds with the same intent.
	 */
	private void playTrack(int trackIndex)
	{
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		}
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 2;
			this.audioService.setActive(true);
			Intent intent = new Intent(this.audioService.getPlayAction(),
					null, this, this.audioService.getClass());
			intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
			if (this.audioCacheService != null) {
				int progress = this.audioCacheService.getProgress(audioItem.uri);
				if (progress >= 0) {
					intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", progress);
				}
			}
			this.startService(intent);
			// Forces setTrackTitle to look up the title view again.
			this.trackTitleView = null;
			if (!this.audioBound) {
				this.audioStarted = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its enum name under
	 * REPEAT_MODE in a private preferences file. A toast appears only for a non-empty message, and
	 * the menu handlers pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		SharedPreferences prefs = this.getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the value is on disk before this returns.
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(msg);
				this.toast.show();
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and the request is not a ringtone on a device without a
	 * cellular radio. It then starts SetRingtoneService with the item, the playlist folder and the
	 * type. Each failed check shows its own toast.
	 */
	private void setAsSound(int position, final int ringtoneType)
	{
		boolean isSDPresent = isExternalStorageMounted();
		if (isSDPresent) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(position)) {
					audioItem = this.playlist.getItem(position);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					boolean isLiveStream = audioItem.type.isLiveStream();
					if (!isLiveStream) {
						// For example, a device whose phone type is NONE cannot take a ringtone,
						// but can still take a notification or alarm sound.
						boolean isWifiOnly = !hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE;
						if (!isWifiOnly) {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							this.startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String ringtoneTypeName = this.getSoundTypeName(ringtoneType);
						String msg = this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
				} else {
					String msg = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
			} else {
				String msg = getString(R.string.error_no_playlist);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneTypeName = this.getSoundTypeName(ringtoneType);
			String msg = this.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here have names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		String typeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = this.getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = this.getString(R.string.notification_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return typeName;
	}

	private static String getAnalyticsEventName()
	{
		// Evaluates to "podcast_event".
		return PLAYLIST_TITLE.toLowerCase() + "_event";
	}

	private boolean timeVisible = false;
	/**
	 * Each tick shows or hides the time label and flips timeVisible, which changes only while the
	 * label exists.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (Podcast_1620301693_cd1af91a36.this.currentTimeView != null) {
				if (Podcast_1620301693_cd1af91a36.this.timeVisible) {
					Podcast_1620301693_cd1af91a36.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Podcast_1620301693_cd1af91a36.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Publishes an empty base playlist with the same key, modes and item class through the
	 * manager. It then sends the resource ids of the four track arrays, the file name, and a flag
	 * to save after expanding. The result comes back as PLAYLIST_EXPANDED or ERROR, and the
	 * spinner starts right away.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301693_cd1af91a36.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Podcast_1620301693_cd1af91a36_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Podcast_1620301693_cd1af91a36/podcast_playlist_24";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301693_cd1af91a36_Episode";
		Playlist basePlaylist = builder.build();
		Podcast_1620301693_cd1af91a36_PlaylistManager.setCurrentPlaylist(basePlaylist);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1620301693_cd1af91a36_track_files);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1620301693_cd1af91a36_track_titles);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1620301693_cd1af91a36_track_descriptions);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1620301693_cd1af91a36_track_types);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	private int toolbarColor;

	/**
	 * The first call creates the adapter, with this activity as context, click listener and
	 * context-menu listener, and attaches the cache if bound. Later calls swap the playlist and
	 * attach a bound cache. It then restores the scroll position and runs the same autoplay logic
	 * as audioConnection when the service is bound.
	 */
	private void refreshPlaylistView()
	{
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(
				new EpisodeListAdapter(this, this, this, playlist, this.audioCacheService,
					R.layout.podcast_list_row_podcast_1620301693_cd1af91a36));
		} else {
			EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
				if (this.audioCacheService != null) {
					adapter.setCache(this.audioCacheService);
				}
			}
		}
		this.restoreListPosition();
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean isCurrentPlaylistPlaying = this.playlist.isSameAs(
						this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylistPlaying)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
				this.autoPlayPending = false;
			} else {
				if (autoPlayPending) {
					boolean isCurrentPlaylistPlaying = this.playlist.isSameAs(
							this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylistPlaying)) {
						this.playTrack(0);
					}
					this.autoPlayPending = false;
				}
			}
		}
	}

	private final static String KEY_LIST_POSITION = "listIndex";
	private final static String KEY_CURRENT_TRACK = "currentTrack";
	private final static String KEY_PLAYER_STATE = "playerState";

	/**
	 * getPreferences(0) is this activity's private preferences. With no saved value, the list
	 * scrolls to the top row.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = this.getPreferences(0);
		if (prefs != null) {
			int index = prefs.getInt(KEY_LIST_POSITION, 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 meaning no row is fully visible and stored as 0.
	 * Also stores the playlist's playback state name and current index.
	 */
	private void saveListPosition()
	{
		if (this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = this.getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_POSITION, index);
					if (this.playlist != null) {
						editor.putString(KEY_PLAYER_STATE, this.playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// hands a freshly loaded playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(Playlist playlist)
	{
		// Skips everything until the service is bound. A service without a playlist simply
		// receives the new one. If the track lists differ, a different playlist is left untouched
		// and the method returns. For the same playlist, the service's current item is located in
		// the new list, first by item and then by uri. The service's playback state is then copied
		// before handing the playlist over.
		if (this.audioService != null && playlist != null) {
			Playlist audioPlaylist = this.audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();

				// Callers pass this.playlist, so the comparison and the parameter refer to the
				// same list.
				if (!audioPlaylist.isSameTrackList(this.playlist)) {
					if (!audioPlaylist.isSameAs(playlist)) {
						return;
					}
					int audioIndex = audioPlaylist.getCurrentIndex();
					// For example, if the service is at index 3 but its current item now sits at
					// index 5 in the new list, indexOf finds 5 and that becomes the current index.
					if (audioIndex == -1
							|| !audioPlaylist.getCurrentItem().isSameAs(this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							audioIndex = playlist.indexOf(currentItem);
							if (audioIndex == -1) {
								audioIndex = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							audioIndex = -1;
						}
					}
					// An index of -1, or one past the end, leaves the new playlist's current index
					// unchanged.
					if (playlist.isValidIndex(audioIndex)) {
						playlist.setCurrentIndex(audioIndex);
					}
				}
				playlist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.playerType = 2;
		}
	}

	/**
	 * Clears the lookup state and posts the dialog switch. With no station info, or the empty
	 * sentinel, only the item title is shown. Otherwise the song title is added after a blank
	 * line, and a block of status, listener counts and bitrate fills the shoutcast section.
	 * Artist, album and year are blanked, and the description comes from the item.
	 */
	private void showTrackInfo(final AudioItem item, final StationInfo metaInfo)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Podcast_1620301693_cd1af91a36.this.removeDialog(DIALOG_GET_TRACK_INFO);
					String lineSeparator = System.getProperty("line.separator");
					// The comparison is by identity with the shared empty instance, so a
					// separately built empty StationInfo takes the else branch.
					if (metaInfo == null || metaInfo == StationInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						if (metaInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metaInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A nonzero status shows as online, and 0 as offline.
						String status = getString(metaInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners, metaInfo.currentListeners, metaInfo.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, metaInfo.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, metaInfo.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, metaInfo.bitrate);

						StringBuilder builder = new StringBuilder();
						builder.append(status);
						builder.append(lineSeparator);
						builder.append(currentListeners);
						builder.append(lineSeparator);
						builder.append(peakListeners);
						builder.append(lineSeparator);
						builder.append(maxListeners);
						builder.append(lineSeparator);
						builder.append(bitrate);

						trackInfoShoutcast = builder.toString();
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					Podcast_1620301693_cd1af91a36.this.showDialog(DIALOG_TRACK_INFO);
					Podcast_1620301693_cd1af91a36.this.isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * If the menu item exists, its action view expands now and the flag is cleared. If not, the
	 * flag is set so onCreateOptionsMenu can start the spinner later, and onSaveInstanceState
	 * carries the flag across recreation.
	 */
	private void startRefreshAnimation()
	{
		boolean needsInit = this.refreshMenuItem != null;

		if (needsInit) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			needsInit = false;
		} else {
			needsInit = true;
		}
		this.refreshAnimating = needsInit;
	}

	/**
	 * Clears the flag even when there is no menu item, so a later onCreateOptionsMenu does not
	 * restart the spinner.
	 */
	private void stopRefreshAnimation()
	{
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshAnimating = false;
	}

	/**
	 * Group ids select the action in onContextItemSelected, while the item id carries the row.
	 * Each value must stay distinct because the switch matches on them.
	 */
	private final static int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
	private final static int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
	private final static int CONTEXT_MENU_GROUP_ID_ALARM = 3;
	private final static int CONTEXT_MENU_GROUP_ID_SHARE = 4;
	private final static int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
	private final static int CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
	private final static int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
	private final static int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
	private final static int CONTEXT_MENU_GROUP_ID_STREAM = 14;
	private final static int CONTEXT_MENU_GROUP_ID_PLAY = 15;
	private final static int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
	private final static int CONTEXT_MENU_GROUP_ID_STOP = 17;
	private final static int CONTEXT_MENU_GROUP_ID_REWIND = 18;
	private final static int CONTEXT_MENU_GROUP_ID_DELETE = 19;

	// position is the index of the list item that started the intent
	static PendingIntent createPlaybackPendingIntent(Context context, Playlist playlist,
			int position, String title, int requestCode)
	{
		// Wraps createPlayIntent in a service PendingIntent. It returns null if getService does,
		// and the caller shows an error toast in that case.
		Intent intent = Podcast_1620301693_cd1af91a36.createPlayIntent(
				context, playlist, position, title);
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode,
				intent, 0);
		return pendingIntent;
	}

	private static Intent createPlayIntent(Context context, Playlist playlist,
			int position, String title)
	{
		// Carries the track index, player type 2, the playlist id, the manager's prefix and, when
		// non-empty, the title. It also carries a pending intent that runs the manager's load of
		// PLAYLIST_FILENAME. That inner pending intent gets its own request code from
		// RequestCodes.next().
		Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", position);
		intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1620301693_cd1af91a36_PlaylistManager.getPackagePrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.LanmeRo.Best.extra.TITLE", title);
		}
		Intent playlistIntent = Podcast_1620301693_cd1af91a36_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		PendingIntent playlistPendingIntent = PendingIntent.getService(context, RequestCodes.next(),
				playlistIntent, 0);
		intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
		return intent;
	}

	/**
	 * OK and Cancel share one click handler, which tells them apart by the which argument.
	 * Dismissing the dialog without a button goes to the cancel handler.
	 */
	private void showConfirmDialog(
			String prompt,
			DialogInterface.OnClickListener handler,
			DialogInterface.OnCancelListener cancelHandler)
	{
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		dialogBuilder.setMessage(prompt);
		dialogBuilder.setPositiveButton(android.R.string.ok, handler);
		dialogBuilder.setNegativeButton(android.R.string.cancel, handler);
		dialogBuilder.setOnCancelListener(cancelHandler);
		dialogBuilder.create().show();
	}

	/**
	 * Below Android M, write-settings access is not checked, so the method returns true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Only works for m+
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having a radio. Only phone type NONE means no radio.
	 */
	private boolean hasCellularRadio()
	{
		TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasRadio = mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasRadio;
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Loads the banner into the same layout onCreate uses.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	/**
	 * Codes 1 to 3 match the set-as-sound request codes. An empty grantResults array, as in an
	 * interrupted request, sets nothing. The pending request is cleared afterwards in every case,
	 * including codes passed on to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case PERMISSION_REQUEST_FOR_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_FOR_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_FOR_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}
}

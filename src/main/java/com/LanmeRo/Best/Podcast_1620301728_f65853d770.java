/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, caching, sharing and info
 * lookup through a playback service, a cache service and a playlist manager service. Service
 * bindings and local broadcast receivers are set up in onStart and all torn down in onStop. The
 * playlist is built from resource arrays in onCreate, or comes back from the manager through its
 * static slot plus a broadcast, and refreshList pushes it into the adapter. Per-episode actions
 * come from a context menu whose group id picks the action and whose item id carries the track
 * index, while CacheSyncTask reconciles cache states in the background.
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
 * Podcast episode list with playback, caching, sharing and ringtone actions.
 */
public class Podcast_1620301728_f65853d770 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.TrackClickListener, EpisodeListAdapter.ContextMenuListener {
	/**
	 * Local broadcast manager on which all four receivers are registered in onStart and
	 * unregistered in onStop; the same instance has to be used for both calls.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Gates for the ringtone, notification and alarm groups in onContextItemSelected; while a flag
	 * is false its group is consumed without doing anything.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * shareEnabled adds the per-episode share entry to the context menu and lets group 4 run;
	 * showShareAction decides whether the options menu keeps its share item or removes it.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Static, so one helper is shared by every instance of the activity; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper materialHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Static switch that, when true, lets populateContextMenu offer the download and
	 * download-and-play entries for remote tracks that are not yet cached.
	 */
	private static boolean cacheMenuEnabled = true;
	/**
	 * Created with the activity, so it posts to the thread that built the activity; showTrackInfo
	 * and the asset lookup failure path post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Latest cache sync task; startCacheSync overwrites it on each call and onStop cancels only
	 * the one held here.
	 */
	private CacheSyncTask refreshTask;

	/**
	 * Playback service taken from the binder in audioConnection; most actions check it for null
	 * because it stays null until the connection callback runs and is cleared again in onDestroy.
	 */
	private AudioService audioService;
	/**
	 * audioBound turns true when the connection arrives; audioBinding turns true as soon as a bind
	 * is requested, so onStart does not bind twice while a connection is pending and onStop still
	 * unbinds a request that has not connected yet.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;

	/**
	 * Cache service from cacheConnection, with bound and starting flags that play the same roles
	 * as the playback flags; onStop nulls the service after unbinding.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean audioCacheBound;
	private boolean audioCacheStarting;
	/**
	 * Receivers are created and registered in onStart only while the field is null, and set back
	 * to null after unregistering in onStop, which keeps each one registered at most once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * -1 means the theme color has not been read yet; onCreate fills it once and the share
	 * fallbacks pass it to ResourceHelper.getAppName.
	 */
	int defaultColor = -1;
	/**
	 * Hold a ringtone-type request while permission dialogs and the system settings screen are in
	 * flight; -1 in either means nothing is pending, and each path that ends the request resets
	 * both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Inflated each time dialog 2 is created and filled again in every onPrepareDialog;
	 * onSaveInstanceState reads its scroll view position.
	 */
	private View trackInfoView;

	/**
	 * Content of the track info dialog; all of it is saved in onSaveInstanceState and restored in
	 * onCreate so the dialog can be rebuilt after recreation. trackInfoScrollY is the offset the
	 * description scroll view returns to.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Item whose info is being fetched while progress dialog 3 is up; lookup callbacks compare its
	 * URI with their own and drop results that no longer match. It is saved as a parcelable so a
	 * recreated activity resumes the lookup.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info lookup, cancelled when dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose status lookup reported a failing code; onPrepareDialog
	 * skips a new lookup for that URI and shows the dialog without station info.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the episode list is expandable from its resource arrays; it decides whether onStop
	 * saves the playlist and whether onRestart reloads or expands it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingConfig;
	/**
	 * Last status text shown in the title view, kept so it survives recreation.
	 */
	private String statusText;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Player type read from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * refreshMenuItem is the options menu refresh action, null while the menu is absent or the
	 * action was removed; refreshSpinning records a spinner start requested before the item
	 * existed; needRefreshAction keeps the refresh item in the menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean needRefreshAction;

	/**
	 * Looked up lazily by setStatusText and cleared in playTrack and onStop so the next lookup
	 * finds the view again.
	 */
	private TextView titleView;
	private SeekBar progressBar;
	/**
	 * Flipped by blinkTimer on every tick so the current time alternates between shown and hidden.
	 */
	private boolean timeVisible = false;
	private TextView currentTimeView;
	/**
	 * One toast reused by setRepeatMode, so repeated taps replace its text instead of queuing new
	 * toasts.
	 */
	private Toast toast = null;

	private Playlist playlist;
	/**
	 * Used both as context menu group ids and as permission request codes; setRingtone receives
	 * type 1, 2 or 4 for codes 1, 2 and 3 respectively.
	 */
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;

	/**
	 * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
	 * it, and onCreate uses it to choose a zero playlist max age.
	 */
	boolean showingTrackInfo;
	private int lastSeekValue = -536870913;
	private int lastProgressValue = -536870913;
	/**
	 * Display rotation captured in onCreate, -1 if no display was returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * once by whichever of onServiceConnected or refreshList first has both a playlist and the
	 * service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Light vibrant toolbar color, stored only when the swatch reports a value other than -1.
	 */
	private int toolbarColor;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot cacheDataSource;

	/**
	 * Reconciles the activity's playlist with the service when playback binds: the service's list
	 * is adopted when it matches ours, ours is handed over when the service has none, and a
	 * different non-empty list in the service is left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder wraps a reference to the service object, read once here; the cast
			// requires the service to return a ServiceBinder.
			Podcast_1620301728_f65853d770.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Podcast_1620301728_f65853d770.this.audioBound = true;
			if (Podcast_1620301728_f65853d770.this.playlist != null && Podcast_1620301728_f65853d770.this.audioService != null) {
				final Playlist activePlaylist = Podcast_1620301728_f65853d770.this.audioService.getPlaylist();
				// A null or empty service playlist counts as idle, so ours is installed. When it
				// matches, the service's instance replaces ours so the current index and playback
				// state are the ones actually playing.
				if (activePlaylist != null && activePlaylist.size() != 0) {
					if (Podcast_1620301728_f65853d770.this.playlist.isSameAs(activePlaylist)) {
						Podcast_1620301728_f65853d770.this.playlist = activePlaylist;
						Podcast_1620301728_f65853d770.this.audioService.playerType = 2;
						Podcast_1620301728_f65853d770.this.audioService.setActive(true);
						final EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast_1620301728_f65853d770.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(activePlaylist);
						}
					}
				} else {
					Podcast_1620301728_f65853d770.this.audioService.setPlaylist(Podcast_1620301728_f65853d770.this.playlist);
					Podcast_1620301728_f65853d770.this.audioService.playerType = 2;
					Podcast_1620301728_f65853d770.this.audioService.setActive(true);
				}
				// Cache states depend on what the service plays, so the sync reruns once the
				// service is known.
				Podcast_1620301728_f65853d770.this.startCacheSync();
				// Auto-play starts only if the service is stopped, or paused on a different list.
				// Example: service paused on this same list → nothing restarts and the paused
				// position is kept; service paused on another list → playback switches to the
				// requested track.
				if (Podcast_1620301728_f65853d770.this.autoPlayTrack >= 0) {
					final boolean same = Podcast_1620301728_f65853d770.this.playlist.isSameAs(Podcast_1620301728_f65853d770.this.audioService.getPlaylist());
					if (Podcast_1620301728_f65853d770.this.audioService.isStopped() || (Podcast_1620301728_f65853d770.this.audioService.isPaused() && !same)) {
						Podcast_1620301728_f65853d770.this.playTrack(Podcast_1620301728_f65853d770.this.autoPlayTrack);
					}
					// Reset after one attempt so a later reconnect does not auto-play again.
					Podcast_1620301728_f65853d770.this.autoPlayTrack = -1;
					Podcast_1620301728_f65853d770.this.autoPlayPending = false;
				} else if (Podcast_1620301728_f65853d770.this.autoPlayPending) {
					Podcast_1620301728_f65853d770.this.playTrack(0);
					Podcast_1620301728_f65853d770.this.autoPlayPending = false;
				}
			}
			// Rebuilds the options menu so goto_current_track visibility reflects the now bound
			// service.
			Podcast_1620301728_f65853d770.this.supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag changes; the service reference stays until onDestroy clears it.
			Podcast_1620301728_f65853d770.this.audioBound = false;
		}
	};

	/**
	 * Runs when the cache service binds: selects the shared cache file, preloads this podcast's
	 * cache file, gives the adapter the service and starts a cache sync. A disconnect withdraws
	 * the cache from the adapter.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			Podcast_1620301728_f65853d770.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Podcast_1620301728_f65853d770.this.audioCacheBound = true;
			// The same two calls run in onStart when the service is already bound, so both paths
			// leave the service on the same files.
			Podcast_1620301728_f65853d770.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Podcast_1620301728_f65853d770.this.audioCacheService.preload("Podcast_1620301728_f65853d770_cache.dat");
			// Re-activates playback only when the service already holds this activity's list.
			if (Podcast_1620301728_f65853d770.this.audioService != null && Podcast_1620301728_f65853d770.this.playlist != null
					&& Podcast_1620301728_f65853d770.this.playlist.isSameAs(Podcast_1620301728_f65853d770.this.audioService.getPlaylist())) {
				Podcast_1620301728_f65853d770.this.audioService.setActive(true);
			}
			final EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast_1620301728_f65853d770.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(Podcast_1620301728_f65853d770.this.audioCacheService);
			}
			Podcast_1620301728_f65853d770.this.startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			Podcast_1620301728_f65853d770.this.audioCacheBound = false;
			Podcast_1620301728_f65853d770.this.cacheDataSource = null;
			final EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast_1620301728_f65853d770.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Each tick shows the current time if timeVisible is true and hides it otherwise, then flips
	 * the flag. Example: false → INVISIBLE and the flag becomes true; next tick → VISIBLE.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (Podcast_1620301728_f65853d770.this.currentTimeView != null) {
				Podcast_1620301728_f65853d770.this.currentTimeView
						.setVisibility(Podcast_1620301728_f65853d770.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
				Podcast_1620301728_f65853d770.this.timeVisible = !Podcast_1620301728_f65853d770.this.timeVisible;
			}
		}
	});

	/**
	 * Reads the service position into the seek bar and time label; a position of -1 shows 0:00
	 * while the bar still receives -1. Nothing runs unless both the service and the seek bar
	 * exist.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Podcast_1620301728_f65853d770.this.audioService != null) {
				if (Podcast_1620301728_f65853d770.this.progressBar != null) {
					final int position = Podcast_1620301728_f65853d770.this.audioService.getPosition();
					if (position != -1) {
						Podcast_1620301728_f65853d770.this.progressBar.setProgress(position);
						Podcast_1620301728_f65853d770.this.setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						Podcast_1620301728_f65853d770.this.progressBar.setProgress(position);
						Podcast_1620301728_f65853d770.this.setCurrentTimeText("0:00");
					}
					// Keep updating once a second while playback runs.
					if (Podcast_1620301728_f65853d770.this.audioService.isPlaying()) {
						Podcast_1620301728_f65853d770.this.progressBar.postDelayed(Podcast_1620301728_f65853d770.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Wraps the play intent in a service PendingIntent, used by download-and-play so the cache
	 * service can start playback once the file is ready. Callers pass a fresh request code from
	 * RequestCodes.next().
	 */
	static PendingIntent buildPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex,
														final String trackTitle, final int requestCode) {
		final Intent intent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService carrying the track index, player type and playlist
	 * manager prefs name; the playlist id is added only when a playlist is given and the title
	 * only when non-empty. A second PendingIntent that loads this podcast's saved playlist JSON is
	 * attached so the service can rebuild the list itself.
	 */
	private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex,
										  final String trackTitle) {
		final Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast_1620301728_f65853d770_PlaylistManager.getPrefsName());
		if (trackTitle != null && !trackTitle.isEmpty()) {
			intent.putExtra("com.LanmeRo.Best.extra.TITLE", trackTitle);
		}
		final Intent playlistIntent = Podcast_1620301728_f65853d770_PlaylistManager.buildLoadIntent(context,
				"Podcast_1620301728_f65853d770_playlist.json");
		// A fresh request code keeps this PendingIntent apart from earlier ones built from an
		// equal intent, which the system would otherwise return as the same PendingIntent.
		final int requestCode = RequestCodes.next();
		final PendingIntent playlistPendingIntent = PendingIntent
				.getService(context, requestCode, playlistIntent, 0);
		intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
		return intent;
	}

	/**
	 * Builds the share text: title, then a parenthesised list of whichever of artist, album and
	 * date are non-empty, then the URI, all wrapped in the listening_to string. Example: title "Ep
	 * 1", artist "Band", album "Show", no date → "Ep 1 (Band, Show) " + uri. With an empty title
	 * only the URI is used; a null item leaves the inner text empty.
	 */
	private String buildShareText(final AudioItem audioItem) {
		String listeningTo = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String date = audioItem.date;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasDate = date != null && date.length() > 0;
				// The parentheses are added only when at least one field is present; otherwise the
				// title stays bare.
				if (hasArtist || hasAlbum || hasDate) {
					String metaData = title + " (";
					if (hasArtist) {
						metaData += artist;
						if (hasAlbum) {
							metaData += ", " + album;
						}
						if (hasDate) {
							// Dates go through DateParser and are reformatted as an abbreviated
							// date without time in the device locale.
							final Date parsedDate = DateParser.parse(date);
							metaData += ", "
									+ DateUtils.formatDateTime(this, parsedDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						metaData += album;
						if (hasDate) {
							final Date parsedDate = DateParser.parse(date);
							metaData += ", "
									+ DateUtils.formatDateTime(this, parsedDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						final Date parsedDate = DateParser.parse(date);
						metaData += DateUtils.formatDateTime(this, parsedDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title = metaData + ")";
				}
				// Title is non-empty here, so the space separator is added before the URI.
				listeningTo = (title.length() > 0 ? title + " " : title) + audioItem.uri;
			} else {
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					listeningTo = audioItem.uri;
				}
			}
		}
		listeningTo = getString(R.string.listening_to, listeningTo);
		return listeningTo;
	}

	/**
	 * First step that needs storage write permission before setting a ringtone, notification or
	 * alarm sound. The request is remembered in the pending fields; if permission is not granted a
	 * rationale dialog or the system prompt follows and onRequestPermissionsResult continues,
	 * otherwise the sound is set at once with the type 1, 2 or 4 matching the request code.
	 */
	private void requestStoragePermission(final int requestCode, final int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		final int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE");
		// Anything other than 0 from checkSelfPermission is treated as not granted.
		if (permission != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				final String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The stored code is used, so the permission result comes back
								// under the same code and onRequestPermissionsResult picks the
								// right ringtone type.
								ActivityCompat.requestPermissions(Podcast_1620301728_f65853d770.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast_1620301728_f65853d770.this.pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								Podcast_1620301728_f65853d770.this.pendingRequestCode = -1;
								Podcast_1620301728_f65853d770.this.pendingTrackIndex = -1;
								break;
							}
							default: {
								Podcast_1620301728_f65853d770.this.pendingRequestCode = -1;
								Podcast_1620301728_f65853d770.this.pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						Podcast_1620301728_f65853d770.this.pendingRequestCode = -1;
						Podcast_1620301728_f65853d770.this.pendingTrackIndex = -1;
					}
				});
				// Pending fields stay set here because the answer arrives later in
				// onRequestPermissionsResult.
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestCode);
			return;
		}
		switch (requestCode) {
			case RINGTONE_REQUEST_CODE:
				this.setRingtone(trackIndex, 1);
				break;
			case NOTIFICATION_REQUEST_CODE:
				this.setRingtone(trackIndex, 2);
				break;
			case ALARM_REQUEST_CODE:
				this.setRingtone(trackIndex, 4);
				break;
		}
		// Codes outside the three cases fall through the switch and are simply cleared.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist, passing the given maximum age.
	 */
	private void loadPlaylist(final long ageMillisecs) {
		// The playlist manager reads the named JSON file under the given maximum age; its outcome
		// comes back through the broadcasts handled by PlaylistManagerReceiver.
		final Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301728_f65853d770.PlaylistManager.action.LOAD",
				null, this, Podcast_1620301728_f65853d770_PlaylistManager.class);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301728_f65853d770_playlist.json");
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
		startService(intent);
	}

	/**
	 * Finishes a live stream lookup: the task and pending item are released at once so later
	 * callbacks are ignored, and the dialog work is posted to the handler. The title gets the
	 * current song after two line breaks when one is reported, and the station block lists status,
	 * listeners, peak, maximum and bitrate one per line.
	 */
	private void showTrackInfo(final AudioItem item, final StationInfo info) {
		this.trackInfoTask = null;
		this.pendingTrack = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// Progress dialog 3 is removed before info dialog 2 is shown, so the progress
					// dialog is gone when the info appears.
					Podcast_1620301728_f65853d770.this.removeDialog(3);
					final String lineSeparator = System.getProperty("line.separator");
					String shoutcast;
					// The empty StationInfo instance is compared by identity; it is what
					// onPrepareDialog passes for streams known to fail, so such streams show only
					// the title and description.
					if (info != null && info != StationInfo.empty()) {
						Podcast_1620301728_f65853d770.this.trackTitle = info.getSongTitle().length() > 0 ? item.title
								+ lineSeparator + lineSeparator + info.getSongTitle() : item.title;
						shoutcast = Podcast_1620301728_f65853d770.this.getString(
								(info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator
								+ Podcast_1620301728_f65853d770.this.getString(R.string.metadata_current_listeners, info.currentListeners,
								info.uniqueListeners)
								+ lineSeparator
								+ Podcast_1620301728_f65853d770.this.getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ lineSeparator
								+ Podcast_1620301728_f65853d770.this.getString(R.string.metadata_max_listeners, info.maxListeners)
								+ lineSeparator
								+ Podcast_1620301728_f65853d770.this.getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						Podcast_1620301728_f65853d770.this.trackTitle = item.title;
						shoutcast = "";
					}
					Podcast_1620301728_f65853d770.this.trackShoutcast = shoutcast;
					Podcast_1620301728_f65853d770.this.trackArtist = "";
					Podcast_1620301728_f65853d770.this.trackAlbum = "";
					Podcast_1620301728_f65853d770.this.trackYear = "";
					Podcast_1620301728_f65853d770.this.trackDescription = item.description;
					Podcast_1620301728_f65853d770.this.trackInfoScrollY = 0;
					Podcast_1620301728_f65853d770.this.showingTrackInfo = true;
					Podcast_1620301728_f65853d770.this.showDialog(2);
					Podcast_1620301728_f65853d770.this.isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist, then persists its enum name under
	 * REPEAT_MODE in the sound board preferences file; commit writes synchronously. A toast
	 * appears only for a non-empty message, so the options menu path, which passes null, stays
	 * silent.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		final SharedPreferences preferences = this.getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				if (this.toast == null) {
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (this.toast != null) {
					this.toast.setText(toastMessage);
					this.toast.show();
				}
			}
		}
	}

	/**
	 * Both buttons share one click listener, so callers tell them apart by the which argument;
	 * dismissing with back or an outside tap goes to the cancel listener instead.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClick, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * True when the URI is non-null and differs from the last stream whose lookup failed;
	 * onPrepareDialog uses it to decide whether a live stream lookup is worth starting.
	 */
	private boolean isNewBadHtml(final String trackUri) {
		return trackUri != null && !trackUri.equals(this.lastBadHtml);
	}

	/**
	 * A cached file counts as present only when the service is bound, the name is non-empty and
	 * the path the service resolves exists on disk.
	 */
	private boolean cachedFileExists(final AudioCacheService service, final String fileName) {
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * Used when the app cannot write system settings: after the user agrees, the system
	 * write-settings screen opens for this package with request code 50, and onActivityResult
	 * resumes with the storage permission step. Declining or cancelling clears the pending
	 * request.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		final String message = this.getString(R.string.write_settings_permission_request);
		this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.LanmeRo.Best"));
						Podcast_1620301728_f65853d770.this.startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						Podcast_1620301728_f65853d770.this.pendingRequestCode = -1;
						Podcast_1620301728_f65853d770.this.pendingTrackIndex = -1;
						break;
					}
					default: {
						Podcast_1620301728_f65853d770.this.pendingRequestCode = -1;
						Podcast_1620301728_f65853d770.this.pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				Podcast_1620301728_f65853d770.this.pendingRequestCode = -1;
				Podcast_1620301728_f65853d770.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
	 */
	private void syncWithServicePlaylist(final Playlist newPlaylist) {
		// Nothing happens until the service is bound and a list was delivered. If the service has
		// no playlist, the new one is handed over with no index or state changes.
		if (this.audioService != null && newPlaylist != null) {
			final Playlist activePlaylist = this.audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.prepare();
				// When the service plays our current list the index carries over as is. When it
				// plays a list that is neither ours nor the new one, the method returns and leaves
				// the service on its own list.
				if (!activePlaylist.isSameAs(this.playlist)) {
					if (!activePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current item is located in the new list: by its index if that
					// still points at the same item, else by item equality, then by URI. Example:
					// service on index 4, but the reloaded list gained an episode at the top, so
					// index 4 holds another item and indexOf finds the playing episode at 5.
					int activeTrack = activePlaylist.getCurrentIndex();
					if (!activePlaylist.isValidIndex(activeTrack) || !AudioItem.areSame(activePlaylist.getItem(activeTrack), this.audioService.getCurrentItem())) {
						final AudioItem activeItem = this.audioService.getCurrentItem();
						if (activeItem != null) {
							activeTrack = newPlaylist.indexOf(activeItem);
							if (activeTrack == -1) {
								activeTrack = newPlaylist.indexOfUri(activeItem.uri);
							}
						} else {
							activeTrack = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index
					// untouched.
					if (newPlaylist.isValidIndex(activeTrack)) {
						newPlaylist.setCurrentIndex(activeTrack);
					}
				}
				// Playback state is copied so list rows show what the service is doing.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 2;
		}
	}

	/**
	 * Remembers the text for onSaveInstanceState and shows it in the title view, looked up on
	 * first use; nothing is shown while that view is not in the layout.
	 */
	private void setStatusText(final String status) {
		this.statusText = status;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(status);
		}
	}

	private void setCurrentTimeText(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Each call starts a new background sync and keeps only the latest task for onStop to cancel.
	 */
	private void startCacheSync() {
		this.refreshTask = new CacheSyncTask();
		if (this.refreshTask != null) {
			this.refreshTask.execute(new Void[0]);
		}
	}

	/**
	 * Plays a track by index: the playlist's current index moves first, the item comes from the
	 * adapter, and nothing is sent unless both the item and the bound service exist. The service
	 * gets our playlist and a play intent; if the cache service holds saved progress of 0 or more
	 * for the item, the intent asks the player to seek there.
	 */
	private void playTrack(final int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		final EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 2;
			this.audioService.setActive(true);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
			intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
			if (this.audioCacheService != null) {
				final int seekTo = this.audioCacheService.getProgress(item.uri);
				if (seekTo >= 0) {
					intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekTo);
				}
			}
			// The intent is both started and, when not bound, used for binding, so the service
			// keeps running after the activity unbinds in onStop.
			this.startService(intent);
			this.titleView = null;
			if (!this.audioBound) {
				this.audioBinding = true;
				this.bindService(intent, this.audioConnection, 1);
			}
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
	 * for type 1 only, a device with a phone radio, showing a toast at the first failure. When all
	 * pass, SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtone(final int trackIndex, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						final String typeLabel = this.ringtoneTypeLabel(ringtoneType);
						Toast
								.makeText(this,
										this.getString(R.string.unable_to_set_live_stream, typeLabel), 1)
								.show();
						return;
					}
					if (!isCellularPhone() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
					return;
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String typeLabel = this.ringtoneTypeLabel(ringtoneType);
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeLabel),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the ringtone type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any
	 * other value throws IllegalArgumentException, so callers may pass only these three.
	 */
	private String ringtoneTypeLabel(final int ringtoneType) {
		String typeLabel = null;
		switch (ringtoneType) {
			case 1:
				typeLabel = this.getString(R.string.ringtone);
				break;
			case 4:
				typeLabel = this.getString(R.string.alarm_sound);
				break;
			case 2:
				typeLabel = this.getString(R.string.notification_sound);
				break;
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return typeLabel;
	}

	/**
	 * Lower-cases the base name and appends a suffix, giving "podcast_event".
	 */
	private static String eventName() {
		String eventName = "Podcast";
		eventName = eventName.toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Starts a full expansion of the episode list. An empty playlist with this podcast's key,
	 * manual expand mode and repeat off is placed in the manager's static slot, and the manager is
	 * told which resource arrays hold files, titles, descriptions and types and to save the
	 * result. The refresh spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301728_f65853d770.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Podcast_1620301728_f65853d770_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		final String playlistKey = "Podcast_1620301728_f65853d770/podcast_playlist_27";
		builder.key = playlistKey;
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		final String listItemClass = "com.LanmeRo.Best.Podcast_1620301728_f65853d770_Episode";
		builder.itemClassName = listItemClass;
		Podcast_1620301728_f65853d770_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1620301728_f65853d770_track_files);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1620301728_f65853d770_track_titles);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1620301728_f65853d770_track_descriptions);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1620301728_f65853d770_track_types);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301728_f65853d770_playlist.json");
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Builds the per-episode menu: each entry's group id names the action and its item id carries
	 * the track index that onContextItemSelected reads back. Playback and cache entries need the
	 * bound cache service; track info is always added and share only when enabled. Nothing is
	 * added for an invalid index.
	 */
	@Override
	public void populateContextMenu(final ContextMenu menu, final int trackIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			final AudioItem audioItem = this.playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.audioCacheService != null) {
				// Remote tracks that are not local and not available in the cache get download and
				// stream entries; any other track takes the branch that offers play and delete.
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal()
						&& !this.audioCacheService.isAvailable(audioItem.uri)) {
					boolean entryAllowed;
					if (cacheMenuEnabled) {
						final String trackUri = audioItem.uri;
						final CacheItem.CacheState status = (this.audioCacheService != null) ? this.audioCacheService.getStatus(trackUri) : null;
						// Download entries are offered only while the track is not queued,
						// downloading, downloaded or playing; download-and-play is further hidden
						// while the track streams. Example: status STREAMING → only plain download
						// appears.
						entryAllowed = (this.audioCacheService != null && status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
								&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING);
						if (entryAllowed) {
							if (this.audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}
					final String trackUri = audioItem.uri;
					final boolean downloading = this.audioCacheService != null && this.audioCacheService.getStatus(trackUri) == CacheItem.CacheState.DOWNLOADING;
					if (downloading) {
						menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}
					final String streamUri = audioItem.uri;
					final CacheItem.CacheState streamStatus = (this.audioCacheService != null) ? this.audioCacheService
							.getStatus(streamUri) : null;
					// Stream is offered only when the track is not streaming, downloading,
					// downloaded or playing; a queued track can still be streamed.
					entryAllowed = (this.audioCacheService != null && streamStatus != CacheItem.CacheState.STREAMING
							&& streamStatus != CacheItem.CacheState.DOWNLOADING
							&& streamStatus != CacheItem.CacheState.DOWNLOADED && streamStatus != CacheItem.CacheState.PLAYING);
					if (entryAllowed) {
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					}
					// A track is current only when the service holds this playlist and the index
					// is the playlist's current one. Pause needs current and playing, stop needs
					// playing or paused, and rewind needs a position above 0; a non-current track
					// gets rewind when the cache has saved progress above 0.
					boolean currentTrack = this.audioService != null
							&& this.playlist.isSameAs(this.audioService.getPlaylist());
					currentTrack = (currentTrack && this.playlist.isCurrentIndex(trackIndex));
					if (currentTrack && this.audioService.isPlaying()) {
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					if (currentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if (this.audioService != null && this.audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean currentTrack = this.audioService != null
							&& this.playlist.isSameAs(this.audioService.getPlaylist());
					currentTrack = (currentTrack && this.playlist.isCurrentIndex(trackIndex));
					// This branch judges playback from the playlist's own recorded state rather
					// than asking the service, so play appears unless the current track is
					// Playing, and pause also covers Preparing.
					final AudioService.PlaybackState state = this.playlist.playbackState;
					if (!currentTrack || state != AudioService.PlaybackState.Playing) {
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					}
					if (currentTrack) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						}
						if (this.audioService != null && this.audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only when the cache holds a usable copy.
					if (audioItem != null && this.audioCacheService.isAvailable(audioItem.uri)) {
						menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			// Track info (6) is the group onContextItemSelected handles.
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			if (this.shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Opens the episode screen for the tapped index; the manager's static slot receives our
	 * playlist first so that screen reads the same list. The launch runs through AdManager, so an
	 * interstitial may show before it. Negative indices are ignored.
	 */
	@Override
	public void onTrackClick(final int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		final Intent intent = new Intent(this, Podcast_1620301728_f65853d770_Episode.class);
		intent.addFlags(67108864);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast_1620301728_f65853d770_PlaylistManager.setCurrentPlaylist(this.playlist);

		AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		final String title = getString(R.string.Podcast_1620301728_f65853d770_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		final String type = "Podcast";
		return type;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		final String[] names = this.getResources().getStringArray(R.array.activity_000_classes);

		return names;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reachability of the parent is delegated to the shared static helper with the material key.
	 */
	@Override
	protected boolean isParentReachable() {
		final boolean canNavigate = materialHelper.isReachable(this, "material");
		return canNavigate;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 is the return from the write-settings screen: if writing is now allowed and a
	 * request is pending, it moves on to the storage permission step, completing the chain write
	 * settings → storage permission → setRingtone; otherwise the pending request is dropped. Other
	 * codes go only to the superclass.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player controls. Play, pause and stop go to the service only when bound; play
	 * installs our playlist and starts from its current index, or 0 without a playlist. Previous
	 * and next go to the service when it holds this playlist and otherwise only move the local
	 * index and redraw the list.
	 */
	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 2;
				final Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
						this.audioService.getClass());
				final int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
				intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
				this.startService(intent);
				eventName();
				this.getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
		} else if (id == R.id.prev) {
			if (this.isCurrentPlaylistPlaying()) {
				final Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			} else if (this.playlist != null) {
				this.playlist.previous();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (this.isCurrentPlaylistPlaying()) {
				final Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			} else if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				final String toastMessage = this.getString(R.string.audio_shuffle_is_on);
			} else {
				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				final String toastMessage = this.getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a null playlist or mode
			// counting as OFF, and each step toasts the new mode.
			final Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null)
					? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Dispatches a context menu choice by group id, with the item id as track index. An item id of
	 * -1 and unknown groups go to the superclass; every handled group returns true even when its
	 * preconditions fail and it does nothing.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case RINGTONE_REQUEST_CODE: {
				// The ringtone-style groups need write-settings access first; with it the storage
				// permission step runs directly, without it requestWriteSettings sends the user to
				// system settings and onActivityResult resumes.
				if (this.ringtoneEnabled) {
					if (canWriteSettings()) {
						this.requestStoragePermission(RINGTONE_REQUEST_CODE, trackIndex);
					} else {
						this.requestWriteSettings(RINGTONE_REQUEST_CODE, trackIndex);
					}
					break;
				}
				break;
			}
			case NOTIFICATION_REQUEST_CODE: {
				if (this.notificationEnabled) {
					if (canWriteSettings()) {
						this.requestStoragePermission(NOTIFICATION_REQUEST_CODE, trackIndex);
					} else {
						this.requestWriteSettings(NOTIFICATION_REQUEST_CODE, trackIndex);
					}
					break;
				}
				break;
			}
			case ALARM_REQUEST_CODE: {
				if (this.alarmEnabled) {
					if (canWriteSettings()) {
						this.requestStoragePermission(ALARM_REQUEST_CODE, trackIndex);
					} else {
						this.requestWriteSettings(ALARM_REQUEST_CODE, trackIndex);
					}
					break;
				}
				break;
			}
			case 11: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(trackIndex);
					// Download-and-play applies only to remote, non-live items. A PendingIntent
					// for playing this track is built first so the cache service can start
					// playback when the download completes, through the bound service or, when
					// unbound, a DOWNLOAD intent with AUTOPLAY extras.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						final int requestCode = RequestCodes.next();
						final PendingIntent playIntent = buildPlayPendingIntent(this,
								this.playlist, trackIndex, audioItem.title, requestCode);
						if (playIntent != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.enqueueDownload(audioItem.uri, false, true,
										playIntent);
							} else {
								final Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
								intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", playIntent);
								this.startService(intent);
							}
							eventName();
							this.getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;
			}
			case 12: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						Intent intent;
						// Plain download goes straight to the bound service, or through a DOWNLOAD
						// intent with autoplay off when the service is not bound.
						if (this.audioCacheService == null) {
							intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
							this.startService(intent);
						} else {
							this.audioCacheService.startDownload(audioItem.uri, false);
						}
					}
				}
				break;
			}
			case 13: {
				if (this.playlist != null && this.audioCacheService != null) {
					final AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Play and stream both call playTrack, which also resumes from saved cache progress.
			case 15: {
				this.playTrack(trackIndex);
				eventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case 14: {
				this.playTrack(trackIndex);
				eventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case 19: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Deletion goes through the bound cache service or, when unbound, a DELETE
						// intent that starts it.
						if (this.audioCacheService == null) {
							final Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
							this.startService(intent);
						} else {
							this.audioCacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;
			}
			case 16: {
				if (this.audioService != null && this.playlist != null) {
					// Pause and stop act only on the track the service is on for this playlist;
					// choosing them on another row does nothing.
					final boolean current = this.playlist.isSameAs(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(trackIndex);
					if (current) {
						this.audioService.playerType = 2;
						this.audioService.setActive(true);
						final Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
								this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null) {
					final boolean current = this.playlist.isSameAs(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(trackIndex);
					if (current) {
						this.audioService.playerType = 2;
						this.audioService.setActive(true);
						final Intent intent = new Intent(this.audioService.getStopAction(), null, this,
								this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			}
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					// Rewind on the current track seeks the player to 0 and clears its saved
					// progress; on any other track only the saved progress is cleared, which needs
					// the cache service. The list redraws only when something was reset.
					boolean rewound = false;
					final boolean current = this.playlist.isSameAs(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(trackIndex);
					if (current) {
						this.audioService.playerType = 2;
						this.audioService.setActive(true);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
						}
						rewound = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
						rewound = true;
					}
					if (rewound) {
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 4: {
				if (this.shareEnabled) {
					Intent intent = null;
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							// An empty result falls back to a listening_to text built from the app
							// name.
							String listeningTo = this.buildShareText(audioItem);
							if (listeningTo.length() == 0) {
								listeningTo = this.getString(R.string.listening_to,
										ResourceHelper.getAppName(this, this.defaultColor));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			}
			case 6: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Track info starts by showing progress dialog 3; its onPrepareDialog
						// reads pendingTrack and launches the lookup, whose callback replaces it
						// with dialog 2.
						this.pendingTrack = audioItem;
						this.showDialog(3);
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
	 * Sets up the list, restores dialog, status and refresh state after recreation, reads the
	 * auto-play extra, then obtains the playlist. When the manager is idle, an expandable podcast
	 * loads its saved JSON and a fixed one is built from resource arrays at once; when the manager
	 * is busy, the saved flags are kept and the spinner resumes if it is expanding.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1620301728_f65853d770_activity_title);

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.defaultColor == -1) {
			this.defaultColor = ResourceHelper.getThemeColor(this);
		}

		boolean trackInfoActive = false;
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoActive;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrack = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A lookup cut short by recreation counts as an active info dialog, which later
			// selects a playlist max age of 0.
			if (this.pendingTrack != null) {
				trackInfoActive = true;
			}
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setStatusText(this.statusText);
			}
			this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		if (!Podcast_1620301728_f65853d770_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast_1620301728_f65853d770_track_types, R.array.Podcast_1620301728_f65853d770_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long age;
				// On a normal start the saved playlist may be up to 86,400,000 ms, that is 24
				// hours, old; while the info dialog is active the max age is 0.
				if (!this.showingTrackInfo && !trackInfoActive) {
					age = 86400000L;
				} else {
					age = 0L;
				}
				this.loadPlaylist(age);
			} else {
				// Non-expandable podcasts build the list directly from the four resource arrays,
				// so no manager broadcast is awaited and refreshList runs immediately.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Podcast_1620301728_f65853d770/podcast_playlist_27";
				final Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Podcast_1620301728_f65853d770_track_files, R.array.Podcast_1620301728_f65853d770_track_titles,
						R.array.Podcast_1620301728_f65853d770_track_descriptions, R.array.Podcast_1620301728_f65853d770_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				final String listItemClass = "com.LanmeRo.Best.Podcast_1620301728_f65853d770_Episode";
				resourceBuilder.itemClassName = listItemClass;
				this.playlist = resourceBuilder.build();
				this.refreshList();
			}
		} else {
			// Only a fresh start recomputes these; after recreation the saved values stand.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast_1620301728_f65853d770_track_types, R.array.Podcast_1620301728_f65853d770_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Podcast_1620301728_f65853d770_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		this.setVolumeControlStream(3);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 holds the track info view, with OK and cancel clearing showingTrackInfo; dialog 3
	 * is an indeterminate progress dialog whose cancel stops the running lookup, drops the pending
	 * item and removes itself. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true).setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								Podcast_1620301728_f65853d770.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								Podcast_1620301728_f65853d770.this.showingTrackInfo = false;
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
					public void onCancel(final DialogInterface dialog) {
						if (Podcast_1620301728_f65853d770.this.trackInfoTask != null) {
							Podcast_1620301728_f65853d770.this.trackInfoTask.cancel(true);
							Podcast_1620301728_f65853d770.this.trackInfoTask = null;
							Podcast_1620301728_f65853d770.this.pendingTrack = null;
							Podcast_1620301728_f65853d770.this.removeDialog(3);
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
	 * Share is kept as an action with its icon only when showShareAction is true. The refresh item
	 * is kept only when needRefreshAction is set, and a spinner requested before the menu existed
	 * starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (this.showShareAction) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(2);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(2);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels an unfinished lookup and clears the pending item before teardown, so lookup
	 * callbacks fail their pending-item check and show no dialog.
	 */
	@Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrack = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Handlers set result to true when they consume the item; anything left false goes to the
	 * superclass. The repeat items are consumed only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.preferences: {
				final Intent intent = new Intent(this, PodcastPreferences.class);
				this.startActivity(intent);
				result = true;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
					break;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
					break;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
					break;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on: {
				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.goto_current_track: {
				// Opening the current track needs the service to hold this playlist and a current
				// index other than -1; otherwise a no_current_track toast is shown.
				if (this.playlist != null && this.audioService != null) {
					final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
					final int currentTrack = this.playlist.getCurrentIndex();
					if (samePlaylist && currentTrack != -1) {
						final Intent intent = new Intent(this, Podcast_1620301728_f65853d770_Episode.class);
						intent.addFlags(67108864);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast_1620301728_f65853d770_PlaylistManager.setCurrentPlaylist(this.playlist);
						this.startActivity(intent);
						result = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			case R.id.share: {
				String listeningTo = "";
				// Sharing prefers the service's now playing text, unless it equals the no_track
				// string, followed by the current item's URI; without a track in the service it
				// builds the text from the playlist's current item, and with nothing at all it
				// falls back to the app name.
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(this.getString(R.string.no_track))) {
						listeningTo = this.getString(R.string.listening_to, trackTitle);
					}
					final AudioItem trackItem = this.audioService.getCurrentItem();
					if (trackItem != null) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += trackItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					listeningTo = this.buildShareText(this.playlist.getCurrentItem());
				}
				if (listeningTo.length() == 0) {
					listeningTo = this.getString(R.string.listening_to,
							ResourceHelper.getAppName(this, this.defaultColor));
				}
				final Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", listeningTo);
				this.startActivity(shareIntent);
				result = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before expanding because refreshList restores it
				// from preferences once the expanded list arrives.
				this.saveListPosition();
				this.expandPlaylist();
				eventName();
				this.getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				result = true;
				break;
			}
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Saving here keeps the scroll position and playback summary in preferences whenever the
	 * screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListPosition();
		this.retainingConfig = false;
	}

	/**
	 * Dialog 2 is filled from the stored track fields; each section's heading, divider and text
	 * are shown or hidden together depending on whether its value is non-empty, and an empty title
	 * shows track_has_no_title. Dialog 3 starts the info lookup for pendingTrack, choosing a
	 * stream, asset or remote lookup by item type.
	 */
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {

				final TextView titleText = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle
							: this.getString(R.string.track_has_no_title));
				}
				final View artistHeading = this.trackInfoView
						.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) this.trackInfoView
						.findViewById(R.id.artist_text);
				if (this.trackArtist != null && this.trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackArtist);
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
				final View albumHeading = this.trackInfoView
						.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) this.trackInfoView
						.findViewById(R.id.album_text);
				if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackAlbum);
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
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackYear != null && this.trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackYear);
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
				final View shoutcastHeading = this.trackInfoView
						.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) this.trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackShoutcast);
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
				final View descriptionHeading = this.trackInfoView
						.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView
						.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) this.trackInfoView
						.findViewById(R.id.description_text);
				if (this.trackDescription != null && this.trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the dialog lays out its
							// content; before layout the view has no height to scroll.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Podcast_1620301728_f65853d770.this.trackInfoScrollY);
								}
							});
							return;
						}
						return;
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
		} else if (dialogId == 3) {
			final AudioItem audioItem = this.pendingTrack;
			if (audioItem != null) {
				// A live stream known to fail is shown at once with empty station info, skipping
				// the network lookup.
				if (audioItem.type.isLiveStream()) {
					if (this.isNewBadHtml(audioItem.uri)) {
						this.pendingTrack = audioItem;
						final StreamInfoTask.DownloadListener streamInfoCallback = new StreamInfoTask.DownloadListener() {
							@Override
							public void onStationInfo(final StationInfo info) {
								gotInfo(audioItem.uri, info);
							}

							@Override
							public void onError(final String url, final int code) {
								// Only codes -3 and -1 (no usable status page) mark the stream.
								if (code == -3 || code == -1) {
									Podcast_1620301728_f65853d770.this.lastBadHtml = url;
								}
							}

							void gotInfo(final String uri, final StationInfo info) {
								if (uri != null && info != null
										&& Podcast_1620301728_f65853d770.this.pendingTrack != null
										&& Podcast_1620301728_f65853d770.this.pendingTrack.uri.equals(uri)) {
									// Only a non-null result for the item still pending is shown;
									// a late answer for a cancelled or replaced request falls
									// through.
									Podcast_1620301728_f65853d770.this.showTrackInfo(Podcast_1620301728_f65853d770.this.pendingTrack, info);
								}
							}
						};
						final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
					} else {
						this.showTrackInfo(audioItem, StationInfo.empty());
					}
				} else {
					this.pendingTrack = audioItem;
					final TrackInfoCallback fileInfoCallback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							final String uri = audioItem.uri;
							if (uri != null
									&& Podcast_1620301728_f65853d770.this.pendingTrack != null
									&& Podcast_1620301728_f65853d770.this.pendingTrack.uri.equals(uri)) {
								// The file's tags fill artist, album and year; null (unreadable
								// tags) leaves them empty.
								final Podcast_1620301728_f65853d770 activity = Podcast_1620301728_f65853d770.this;
								activity.trackInfoTask = null;
								activity.pendingTrack = null;
								activity.removeDialog(3);
								activity.trackTitle = audioItem.title;
								activity.trackArtist = info != null ? info.artist : "";
								activity.trackAlbum = info != null ? info.album : "";
								activity.trackYear = info != null ? info.year : "";
								activity.trackShoutcast = "";
								activity.trackDescription = audioItem.description;
								activity.trackInfoScrollY = 0;
								activity.showingTrackInfo = true;
								activity.showDialog(2);
							}
						}
					};
					if (audioItem.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoCallback);
						this.trackInfoTask = assetInfoTask;
						try {
							final String trackUri = audioItem.uri;
							final String playlistFolder = this.playlist != null ? this.playlist.folder : null;
							String assetPath;
							// The asset path joins the playlist folder and URI. Example: folder
							// "audio", URI "ep1.mp3" → "audio/ep1.mp3"; a null or empty folder
							// uses "ep1.mp3" alone.
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								assetPath = playlistFolder + "/" + trackUri;
							} else {
								assetPath = trackUri;
							}
							final AssetFileDescriptor assetFileDescriptor = this.getAssets()
									.openFd(assetPath);
							assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
						} catch (IOException e) {
							// When the asset cannot be opened the dialog still appears, with only
							// title and description.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrack = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										Podcast_1620301728_f65853d770.this.removeDialog(3);
										Podcast_1620301728_f65853d770.this.trackTitle = audioItem.title;
										Podcast_1620301728_f65853d770.this.trackArtist = "";
										Podcast_1620301728_f65853d770.this.trackAlbum = "";
										Podcast_1620301728_f65853d770.this.trackYear = "";
										Podcast_1620301728_f65853d770.this.trackDescription = audioItem.description;
										Podcast_1620301728_f65853d770.this.trackShoutcast = "";
										Podcast_1620301728_f65853d770.this.showingTrackInfo = true;
										Podcast_1620301728_f65853d770.this.showDialog(2);
									}
								});
							}
						}
					} else {
						final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileInfoCallback);
						this.trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{audioItem.uri});
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						Podcast_1620301728_f65853d770.this.removeDialog(3);
						Podcast_1620301728_f65853d770.this.pendingTrack = null;
					}
				});
			}
		}
	}

	/**
	 * goto_current_track is visible only when the service holds this playlist and the playlist has
	 * a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (this.playlist != null && this.audioService != null) {
				final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				final int currentTrack = this.playlist.getCurrentIndex();
				if (samePlaylist && currentTrack != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant is result 0 in the first slot; an empty result array counts as a refusal. The
	 * pending request is cleared in every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setRingtone(this.pendingTrackIndex, 1);
				}
				break;
			}
			case NOTIFICATION_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setRingtone(this.pendingTrackIndex, 2);
				}
				break;
			}
			case ALARM_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setRingtone(this.pendingTrackIndex, 4);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable list the manager's saved status decides the refresh: EXPANDED
	 * runs a new expansion and SAVED reloads the file with a 24 hour max age; other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus playlistStatus = Podcast_1620301728_f65853d770_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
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

	/**
	 * Marks that the activity is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the live view and written only while the info dialog
	 * shows; otherwise onCreate falls back to 0. The refresh and expandable flags are saved so
	 * onCreate can skip recomputing them while the manager is busy.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrack);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				outState.putInt("TrackInfoScrollY",
						this.trackInfoScrollY = scrollView.getScrollY());
			}
		}
		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Reads the player type, binds the playback service unless a bind is active or pending, starts
	 * and binds the cache service or re-selects its files if already bound, and registers each
	 * receiver once. The cache service is started as well as bound so it keeps running after
	 * onStop unbinds.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.playbackMode = PodcastPreferences.getPlayerType(this);

		if (!this.audioBound && !this.audioBinding) {
			this.audioBinding = true;
			final Intent audioIntent = new Intent("com.LanmeRo.Best.audio.action.START", null, this,
					AudioService.class);
			audioIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			this.bindService(audioIntent, this.audioConnection, 1);
		}

		if (this.audioCacheBound || this.audioCacheStarting) {
			if (this.audioCacheBound && this.audioCacheService != null) {
				this.audioCacheService.setCurrentFile("audio_cache.dat");
				this.audioCacheService.preload("Podcast_1620301728_f65853d770_cache.dat");
			}
		} else {
			this.audioCacheStarting = true;
			final Intent cacheIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START",
					null, this.getApplicationContext(), AudioCacheService.class);
			this.startService(cacheIntent);
			// BIND_AUTO_CREATE creates the service if needed, and BIND_IMPORTANT asks the system
			// to treat it as important as this client while bound.
			this.bindService(cacheIntent, this.cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		if (this.cacheReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.cacheReceiver = new AudioCacheServiceReceiver();
			if (this.cacheReceiver != null) {
				this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
			}
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.LanmeRo.Best.broadcast.STATE_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.LanmeRo.Best.Podcast_1620301728_f65853d770.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.LanmeRo.Best.Podcast_1620301728_f65853d770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.LanmeRo.Best.Podcast_1620301728_f65853d770.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.LanmeRo.Best.Podcast_1620301728_f65853d770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.LanmeRo.Best.Podcast_1620301728_f65853d770.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync task, unbinds both services, withdraws the cache from the adapter and unregisters every
	 * receiver, so nothing stays bound or registered while the activity is stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (this.playlistExpandable && !Podcast_1620301728_f65853d770_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.refreshTask != null) {
			this.refreshTask.cancel(true);
			this.refreshTask = null;
		}
		if (this.audioBound || this.audioBinding) {
			this.unbindService(this.audioConnection);
			this.audioBound = false;
			this.audioBinding = false;
		}
		final EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}
		// Runs before unbinding because the service reference is cleared right after.
		AudioCacheService.requestSave(this, this.audioCacheService);
		if (this.audioCacheBound || this.audioCacheStarting) {
			this.unbindService(this.cacheConnection);
			this.audioCacheBound = false;
			this.audioCacheStarting = false;
			this.audioCacheService = null;
		}
		if (this.cacheReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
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
		this.titleView = null;
		this.progressBar = null;
		this.stopRefreshAnimation();
	}

	/**
	 * A value of -1 means no color was found, so the previous color stays.
	 */
	@Override
	protected void onToolbarSwatchReady(final int lightVibrantColor, final int vibrantColor) {
		if (lightVibrantColor != -1) {
			this.toolbarColor = lightVibrantColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Compares with "mounted", the value Environment.MEDIA_MOUNTED holds.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Shows the spinner by expanding the refresh action view and clears the deferred flag once it
	 * is running.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshSpinning = false;
		} else {
			// The menu item is not there yet; start once the options menu is created.
			this.refreshSpinning = true;
		}
	}

	/**
	 * Collapses the spinner if the item exists and drops any deferred start in every case, so a
	 * later menu creation does not restart it.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshSpinning = false;
	}

	/**
	 * The playlist goes to the manager through its static slot, then the SAVE intent writes it to
	 * the podcast's JSON file.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301728_f65853d770.PlaylistManager.action.SAVE",
				null, this, Podcast_1620301728_f65853d770_PlaylistManager.class);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301728_f65853d770_playlist.json");
		Podcast_1620301728_f65853d770_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * True whenever the bound service holds a playlist that matches ours, whether or not it is
	 * playing; previous, next and AudioServiceReceiver rely on it.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return this.audioService != null && this.playlist != null
				&& this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Before API 23 apps need no runtime grant to write settings, so this reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A null telephony manager counts as a phone; only a reported phone type of none blocks
	 * setting the ringtone.
	 */
	private boolean isCellularPhone() {
		final TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Creates the adapter on first use with the current playlist and cache, or updates the
	 * existing one, then restores the saved scroll position. Pending auto-play follows the same
	 * rule as onServiceConnected and runs only when the service is bound; otherwise the connection
	 * callback handles it.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new EpisodeListAdapter(this, this, this, this.playlist,
					this.audioCacheService, R.layout.podcast_list_row_podcast_1620301728_f65853d770);
			this.recyclerView.setAdapter(adapter);
		} else {
			final EpisodeListAdapter episodeAdapter = (EpisodeListAdapter) adapter;
			if (episodeAdapter != null) {
				episodeAdapter.setPlaylist(this.playlist);
				if (this.audioCacheService != null) {
					episodeAdapter.setCache(this.audioCacheService);
				}
			}
		}
		this.restoreListPosition();
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				final boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
				this.autoPlayPending = false;
			} else {
				if (!this.autoPlayPending) {
					return;
				}
				final boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
					this.playTrack(0);
				}
				this.autoPlayPending = false;
			}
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
	 * Scrolls to the first fully visible index saved by saveListPosition, or 0 when none was
	 * saved.
	 */
	private void restoreListPosition() {
		final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, and, with a
	 * playlist, its playback state name and current index in the activity's private preferences.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int firstVisiblePosition = this.layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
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
	 * Keeps the list in step with the cache: status changes redraw rows, a deleted file from this
	 * playlist is announced, a loaded cache file reruns the sync, and errors that carry a message
	 * are toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = Podcast_1620301728_f65853d770.this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& Podcast_1620301728_f65853d770.this.playlist != null) {
					Podcast_1620301728_f65853d770.this.playlist.indexOfUri(fromUri);
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& Podcast_1620301728_f65853d770.this.playlist != null
						&& Podcast_1620301728_f65853d770.this.playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(Podcast_1620301728_f65853d770.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
				// Only the two files this activity preloads trigger a sync; loads of other cache
				// files are ignored.
				if (fileName != null && (fileName.equals("audio_cache.dat")
						|| fileName.equals("Podcast_1620301728_f65853d770_cache.dat"))) {
					Podcast_1620301728_f65853d770.this.startCacheSync();
					final RecyclerView.Adapter adapter = Podcast_1620301728_f65853d770.this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (!"com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent
						.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast_1620301728_f65853d770.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Broadcasts are ignored unless the service holds this playlist, so another list's playback
	 * does not move this screen's controls. State changes redraw the list, position updates move
	 * the seek bar and time, and errors with a message replace the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final boolean current = Podcast_1620301728_f65853d770.this.isCurrentPlaylistPlaying();
			if (!current) {
				return;
			}
			if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
				final String stateStr = intent
						.getStringExtra("com.LanmeRo.Best.extra.STATE");
				final int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter = Podcast_1620301728_f65853d770.this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
				if (Podcast_1620301728_f65853d770.this.progressBar != null) {
					final int seekPosition = intent.getIntExtra(
							"com.LanmeRo.Best.extra.SEEK_POSITION", 0);
					Podcast_1620301728_f65853d770.this.progressBar.setProgress(seekPosition);
					Podcast_1620301728_f65853d770.this.setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				}
			} else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				return;
			} else if (!"com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)
					&& "com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent
						.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Podcast_1620301728_f65853d770.this.setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Installs playlists the manager produced. For LOADED and EXPANDED, updateService is decided
	 * before the activity's list is replaced, so it compares the service with the old list; a
	 * service that had no list or our old list is switched to the new one. LOADED also saves the
	 * list, NOT_LOADED falls back to an expansion, and an ERROR carrying ERROR_EXPANDING stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.LanmeRo.Best.Podcast_1620301728_f65853d770.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean updateService = Podcast_1620301728_f65853d770.this.audioService != null
						&& (Podcast_1620301728_f65853d770.this.audioService.getPlaylist() == null || Podcast_1620301728_f65853d770.this.audioService
						.getPlaylist().isSameAs(Podcast_1620301728_f65853d770.this.playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = Podcast_1620301728_f65853d770.this.getShuffleMode();
				// The playlist is read from the manager's static slot rather than from the intent.
				final Playlist loadedPlaylist = Podcast_1620301728_f65853d770_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					loadedPlaylist.repeatMode = repeatMode;
					loadedPlaylist.shuffleMode = shuffleMode;
					Podcast_1620301728_f65853d770.this.syncWithServicePlaylist(loadedPlaylist);
					Podcast_1620301728_f65853d770.this.playlist = loadedPlaylist;
					Podcast_1620301728_f65853d770.this.refreshList();
					Podcast_1620301728_f65853d770.this.savePlaylist();
					if (updateService) {
						Podcast_1620301728_f65853d770.this.audioService.setPlaylist(Podcast_1620301728_f65853d770.this.playlist);
						Podcast_1620301728_f65853d770.this.audioService.playerType = 2;
					}
					Podcast_1620301728_f65853d770.this.supportInvalidateOptionsMenu();
				}
			} else if ("com.LanmeRo.Best.Podcast_1620301728_f65853d770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				Podcast_1620301728_f65853d770.this.expandPlaylist();
			} else if ("com.LanmeRo.Best.Podcast_1620301728_f65853d770.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean updateService = Podcast_1620301728_f65853d770.this.audioService != null
						&& (Podcast_1620301728_f65853d770.this.audioService.getPlaylist() == null || Podcast_1620301728_f65853d770.this.audioService
						.getPlaylist().isSameAs(Podcast_1620301728_f65853d770.this.playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = Podcast_1620301728_f65853d770.this.getShuffleMode();
				final Playlist loadedPlaylist = Podcast_1620301728_f65853d770_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					loadedPlaylist.repeatMode = repeatMode;
					loadedPlaylist.shuffleMode = shuffleMode;
					Podcast_1620301728_f65853d770.this.syncWithServicePlaylist(loadedPlaylist);
					Podcast_1620301728_f65853d770.this.playlist = loadedPlaylist;
					Podcast_1620301728_f65853d770.this.refreshList();
					if (updateService) {
						Podcast_1620301728_f65853d770.this.audioService.setPlaylist(Podcast_1620301728_f65853d770.this.playlist);
						Podcast_1620301728_f65853d770.this.audioService.playerType = 2;
					}
					Podcast_1620301728_f65853d770.this.supportInvalidateOptionsMenu();
				}
				Podcast_1620301728_f65853d770.this.stopRefreshAnimation();
			} else if (!"com.LanmeRo.Best.Podcast_1620301728_f65853d770.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.LanmeRo.Best.Podcast_1620301728_f65853d770.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				final String statusName = intent
						.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							Podcast_1620301728_f65853d770.this.stopRefreshAnimation();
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
	 * Brings the cache states of the playlist's items in line with the files on disk and the player's state.
	 */
	private final class CacheSyncTask
			extends AsyncTask<Void, Void, Object> {
		public CacheSyncTask() {
		}

		/**
		 * Returns true when any cache state changed. With the playback service bound each item is
		 * checked against its file on disk and the player; without it only the on-disk checks run.
		 */
		@Override
		protected Object doInBackground(final Void... params) {
			boolean changed = false;
			// Runs on a background thread and reads the activity's fields, taking the cache
			// service once at the start. The loop checks isCancelled before each item, so the
			// cancel in onStop ends it early.
			final AudioCacheService cacheService = Podcast_1620301728_f65853d770.this.audioCacheService;
			if (Podcast_1620301728_f65853d770.this.playlist != null
					&& cacheService != null) {
				// Storage readability and download ability are read once per run, not per item.
				final boolean storageReadable = StorageUtils.isReadable();
				final boolean canDownload = StorageUtils.canDownload();
				if (Podcast_1620301728_f65853d770.this.audioService != null) {
					final boolean samePlaylist = Podcast_1620301728_f65853d770.this.playlist
							.isSameAs(Podcast_1620301728_f65853d770.this.audioService.getPlaylist());
					AudioItem currentTrack;
					// When the service plays another list, items are compared against the empty
					// item so none counts as current.
					if (samePlaylist) {
						currentTrack = Podcast_1620301728_f65853d770.this.audioService
								.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
					for (int playlistLength = Podcast_1620301728_f65853d770.this.playlist.size(), i = 0; i < playlistLength
							&& !this.isCancelled(); ++i) {
						AudioItem audioItem = null;
						audioItem = Podcast_1620301728_f65853d770.this.playlist
								.getItem(i);
						if (audioItem != null) {
							String trackUri = null;
							trackUri = audioItem.uri;
							final boolean isCurrentItem = audioItem.isSameAs(currentTrack);
							if (cacheService.isCached(trackUri)) {
								final CacheItem cacheItem = cacheService
										.getCacheItem(trackUri);
								// A retained item whose file is gone loses its retained mark; a
								// downloaded but unretained item becomes retained if its file
								// exists and drops back to NONE if not. Example: DOWNLOADED, not
								// retained, file present → retained set true and changed becomes
								// true.
								if (cacheItem.retained) {
									boolean fileAvailable = false;
									if (storageReadable && Podcast_1620301728_f65853d770.this.cachedFileExists(cacheService, cacheItem.fileName)) {
										fileAvailable = true;
									}
									if (!fileAvailable) {
										cacheService
												.setRetained(trackUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileAvailable = false;
									if (storageReadable && Podcast_1620301728_f65853d770.this.cachedFileExists(cacheService, cacheItem.fileName)) {
										fileAvailable = true;
									}
									if (fileAvailable) {
										cacheService
												.setRetained(trackUri, true);
									} else {
										cacheService
												.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState cacheStatus = cacheItem.state;
								// Queued downloads resume when downloading is possible, for remote
								// non-live items only. Items marked PLAYING or STREAMING that are
								// not the service's current track are set to STOPPED.
								if (canDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										cacheService
												.startDownload(audioItem.uri, false);
									}
								} else if (cacheStatus == CacheItem.CacheState.PLAYING
										|| cacheStatus == CacheItem.CacheState.STREAMING) {
									if (!samePlaylist || !isCurrentItem) {
										cacheService
												.setStatus(trackUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item is then marked STREAMING, PLAYING or
							// PAUSED after the player's state; a player that is neither playing
							// nor paused leaves it as it is.
							if (samePlaylist && isCurrentItem) {
								if (Podcast_1620301728_f65853d770.this.audioService.isPlaying()) {
									if (Podcast_1620301728_f65853d770.this.audioService.isStreaming()) {
										cacheService
												.setStatus(trackUri, CacheItem.CacheState.STREAMING);
									} else {
										cacheService
												.setStatus(trackUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (Podcast_1620301728_f65853d770.this.audioService.isPaused()) {
									cacheService
											.setStatus(trackUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the playback service only the file checks run; playback marks are
					// left as they were.
					for (int playlistLength = Podcast_1620301728_f65853d770.this.playlist.size(), i = 0; i < playlistLength
							&& !this.isCancelled(); ++i) {
						AudioItem audioItem = null;
						audioItem = Podcast_1620301728_f65853d770.this.playlist
								.getItem(i);
						if (audioItem != null) {
							String trackUri = null;
							trackUri = audioItem.uri;
							if (cacheService.isCached(trackUri)) {
								final CacheItem cacheItem = cacheService
										.getCacheItem(trackUri);
								if (cacheItem.retained) {
									boolean fileAvailable = false;
									if (storageReadable && Podcast_1620301728_f65853d770.this.cachedFileExists(cacheService, cacheItem.fileName)) {
										fileAvailable = true;
									}
									if (!fileAvailable) {
										cacheService
												.setRetained(trackUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileAvailable = false;
									if (storageReadable && Podcast_1620301728_f65853d770.this.cachedFileExists(cacheService, cacheItem.fileName)) {
										fileAvailable = true;
									}
									if (fileAvailable) {
										cacheService
												.setRetained(trackUri, true);
									} else {
										cacheService
												.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (Podcast_1620301728_f65853d770.this.playlist != null) {
				final AudioCacheService audioCacheService = Podcast_1620301728_f65853d770.this.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * The list redraws only when the run changed something and the task was not cancelled; the
		 * result is the Boolean that doInBackground returned.
		 */
		@Override
		protected void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed
					&& Podcast_1620301728_f65853d770.this.recyclerView != null) {
				final RecyclerView.Adapter adapter = Podcast_1620301728_f65853d770.this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

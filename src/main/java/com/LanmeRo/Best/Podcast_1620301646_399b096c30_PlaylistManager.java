/*
 * Background service that loads a playlist file, expands the current playlist from string-array
 * resources and saves a playlist to a file, one request at a time on the IntentService worker
 * thread. Each step records a PlaylistStatus in a field and in private preferences, so other
 * components can poll it through the static getStatus helpers, and reports its outcome as a local
 * broadcast. The loaded or expanded playlist goes into a static field, so EXPAND and SAVE act on
 * whatever the last LOAD or EXPAND produced. A CANCEL intent is acted on in onStartCommand,
 * outside the queue.
 */
package com.LanmeRo.Best;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intent service that loads, expands and saves playlists in the background
 * and reports the results through local broadcasts.
 */
public class Podcast_1620301646_399b096c30_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file where setStatus stores the status and getStatus reads it back.
	 */
	private static final String PREFS_NAME = "com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.LanmeRo.Best.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.LanmeRo.Best.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Status of this instance's current step; volatile because onStartCommand and onDestroy read
	 * it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives the service instance; the load and expand branches set it
	 * just before broadcasting, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager
			broadcastManager = null;
	/**
	 * The load or save task in progress, kept so a cancel request or onDestroy can mark it
	 * CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	/**
	 * Set only by a CANCEL intent; the load branch checks it after loading and the expand branch
	 * before building.
	 */
	private volatile boolean cancelled = false;

	public Podcast_1620301646_399b096c30_PlaylistManager() {
		super("Podcast_1620301646_399b096c30_PlaylistManager");
	}

	/**
	 * Creates an intent for loading the playlist from a specified file.
	 * 
	 * @param context
	 *            the calling context
	 * @param resName
	 *            the name of the file
	 * @return the intent listing the parameters
	 */

	static Intent createLoadIntent(Context context, String resName) {
		// Max age 0 turns off the staleness check in loadPlaylist, so a file loaded through this
		// intent is never reported STALE.
		Intent ret = new Intent(ACTION_LOAD, null, context,
				Podcast_1620301646_399b096c30_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, resName);
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

	/**
	 * Returns null when loading is cancelled, fails, finds a stale file, finds no file or hits an
	 * I/O error. All but the first set a status; a cancel leaves LOADING.
	 */
	private Playlist loadPlaylist(final String playlistFileName, long maxSubscriptAgeMillis) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long currentTime = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Stale when a positive limit is set and the saved timestamp is in the future
					// or older than the limit; e.g. limit 86,400,000 ms and a file saved 25 hours
					// ago gives age 90,000,000, which is STALE.
					long age = currentTime - loader.timestamp;
					if (maxSubscriptAgeMillis > 0
							&& (age < 0 || age > maxSubscriptAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						ret = loader.getPlaylist(this);
						if (ret != null) {
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told about the playlist only on the FRESH path.
							AudioService.onPlaylistLoaded(ret);
						} else {
							setStatus(PlaylistStatus.ERROR_LOADING);
						}
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}
		return ret;
	}

	/**
	 * Return the status of the loading process stored in the shared preferences
	 * under the "STATUS" entry
	 * 
	 * @return the status of the loading/expanding/saving process
	 */

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name; with no entry stored the result is UNKNOWN.
			ret = PlaylistStatus.valueOf(prefs.getString(
					KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	public static String getActionPrefix() {
		// Shared prefix of every action and broadcast string in this class, but not of the extra
		// keys.
		return "com.LanmeRo.Best.Podcast_1620301646_399b096c30.PlaylistManager.";
	}

	/**
	 * Gets the current playlist (the one most recently loaded or expanded by
	 * the playlist manager).
	 * 
	 * @return the current playlist or null if none are available.
	 */

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the current playlist.
	 * 
	 * @param playlist
	 *            the new current playlist
	 */

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Is the manager in the middle of an expand operation?
	 * 
	 * @return True if the manager is expanding a playlist, False otherwise.
	 */

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the manager in the middle of a load or expand operation?
	 * 
	 * @return True if the manager is loading or expanding a playlist, False
	 *         otherwise.
	 */

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the manager in the middle of a save or expand operation?
	 * 
	 * @return True if the manager is saving or expanding a playlist, False
	 *         otherwise.
	 */

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled, and a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(status = PlaylistStatus.LOADING);
				final String playlistFileName = intent
						.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 hours (86,400,000 ms); createLoadIntent sends
				// 0 instead.
				long maxSubscriptAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				// A missing or empty name fails before any I/O; broadcastError drops a null name,
				// so that error broadcast carries only the status.
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					playlist = loadPlaylist(playlistFileName,
							maxSubscriptAgeMillis);
					// The cancel check comes first, so a playlist that finished loading just
					// before a CANCEL is still reported as cancelled and not stored as current.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Stored before sending, so a receiver that calls getCurrentPlaylist
							// gets this playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME,
									playlistFileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status extra can be STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent
								.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME,
								playlistFileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(status = PlaylistStatus.EXPANDING);
				// Expansion builds on the last loaded or expanded playlist; with none, the request
				// ends in ERROR_EXPANDING with an error broadcast carrying neither name nor id.
				final Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist != null) {
					final String basePlaylistId = basePlaylist.id;
					// Each resource id defaults to 0 when missing, and getStringArray throws
					// Resources.NotFoundException for an id it cannot find.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent
							.getStringExtra(EXTRA_FILENAME);
					// Only an empty name turns saving off here: a null name with the flag set
					// passes, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel seen before building ends the request at once, without touching
					// currentPlaylist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						playlist = null;
						return;
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder is also stored in expander so onStartCommand or
							// onDestroy can cancel it mid-build.
							Playlist.PlaylistBuilder builder = expander = new Playlist.PlaylistBuilder(
									basePlaylist.id,
									basePlaylist.title);
							if (builder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypeResId);
								// carry the base playlist's attributes over to the expanded one
								builder.description = basePlaylist.description;
								builder.imageUrl = basePlaylist.imageUrl;
								builder.author = basePlaylist.author;
								builder.link = basePlaylist.link;
								playlist = builder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancel during the build wins over a built playlist, which is then
					// discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the broadcast, moving the status on to SAVING and then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(status = PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Updates the field and commits the same value to preferences, keeping getStatus in step with
	 * this instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(status = PlaylistStatus.SAVING);
			// Replaces the loader field with a saving task; the SAVING status set just before
			// keeps onStartCommand and onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(status = PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					// Returning here is the only way out without an error: a null playlist, a null
					// or empty name, or an IOException all fall through to ERROR_SAVING.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// usually follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which step failed, since load, expand and save errors
		// share this one action.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a CANCEL reaches the load or expansion already running in
		// onHandleIntent instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null && status != PlaylistStatus.SAVING) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The intent is still handed to super below, which queues it; onHandleIntent does
			// nothing for CANCEL.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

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
 * An IntentService that processes {@link Playlist} related actions
 * such as loading, expanding, saving, etc.
 */
public class Podcast_1620301620_2fe1207c77_PlaylistManager extends IntentService {
	/** Prefix of the actions for broadcast intents. */
	public static String getActionPrefix() {
		// Broadcast actions are this prefix plus a BROADCAST_* suffix, so receivers must register
		// for the joined string, e.g. this prefix followed by "broadcast.PLAYLIST_LOADED".
		return "com.LanmeRo.Best.Podcast_1620301620_2fe1207c77.PlaylistManager.";
	}

	private static final String ACTION_LOAD = "com.LanmeRo.Best.Podcast_1620301620_2fe1207c77.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.LanmeRo.Best.Podcast_1620301620_2fe1207c77.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.LanmeRo.Best.Podcast_1620301620_2fe1207c77.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.LanmeRo.Best.Podcast_1620301620_2fe1207c77.PlaylistManager.action.CANCEL";

	/**
	 * These are suffixes only; each is sent as getActionPrefix() plus the suffix, never on its
	 * own.
	 */
	private static final String BROADCAST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.LanmeRo.Best.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.LanmeRo.Best.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Shared preferences file that keeps the last status under the key "STATUS", so the static is*
	 * checks work without a service instance.
	 */
	private static final String PREFS_NAME = "com.LanmeRo.Best.Podcast_1620301620_2fe1207c77.PlaylistManager";

	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops itself
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and the worker must see the cancel changes.
	 */
	private volatile Playlist.PlaylistLoader playlistFile = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile boolean cancelled = false;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Constructor.
	 */
	public Podcast_1620301620_2fe1207c77_PlaylistManager() {
		super("Podcast_1620301620_2fe1207c77_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist.
	 * @param context the application context.
	 * @param filename the name of the file.
	 * @return an {@link android.content.Intent Intent} 
	 * which can be used to start a load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context, Podcast_1620301620_2fe1207c77_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check. Without this extra, onHandleIntent falls
		// back to one day.
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

	/**
	 * Loads a playlist.
	 * @param filename the file name.
	 * @param maxAgeMillis the max age in milliseconds, used to determine
	 * if the playlist is stale or not. If 0 or negative then no staleness check is performed,
	 * if greater than 0 then the loaded playlist's age is compared against this value
	 * and a playlist saved in the future counts as stale too.
	 * @return the loaded playlist if successful, else null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		this.playlistFile = new Playlist.PlaylistLoader();

		if (this.playlistFile != null) {
			try {
				// The time is taken before loading, so slow reading does not add to the playlist's
				// age.
				final long currentTime = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				// A cancelled load sets no status here, leaving the one the caller set; a failed one
				// sets ERROR_LOADING.
				if (!this.playlistFile.isFailed() && !this.playlistFile.isCancelled()) {
					final long diffTime = currentTime - this.playlistFile.timestamp;
					// && binds tighter than ||. Example: max age 86,400,000 ms, saved 2 hours ago,
					// gives a diff of 7,200,000, which is fresh. A savedAt in the future gives a
					// negative diff, which is stale.
					if (maxAgeMillis <= 0 || diffTime >= 0 && diffTime <= maxAgeMillis) {
						result = this.playlistFile.getPlaylist(this);
						if (result != null) {
							setStatus(PlaylistStatus.FRESH);
							// Only a fresh playlist reaches AudioService; a stale load returns null
							// and leaves it unchanged.
							AudioService.onPlaylistLoaded(result);
						} else setStatus(PlaylistStatus.ERROR_LOADING);
					} else setStatus(PlaylistStatus.STALE);
				} else if (this.playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because it is a subclass, so a missing file reports
				// NOT_FOUND and not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the last known state of the playlist manager from its shared preferences.
	 * @param context a reference to the application or activity context.
	 * @return the last known state, defaults to {@link PlaylistStatus#UNKNOWN}.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	/**
	 * Stores a playlist manager status value as a shared preference.
	 * @param key the key with which the specified value is associated.
	 * @param status the playlist manager status value to set.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread; its boolean result is
				// ignored.
				editor.commit();
			}
		}
	}

	/**
	 * Called when the service is created.
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the service is destroyed; cancels a pending load or expansion.
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader used for saving is not cancelled, so a write in progress is not interrupted on
		// destroy.
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending()))
			this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		super.onDestroy();
	}

	/**
	 * Called when a new Intent is received by this service.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms. createLoadIntent always
				// passes 0, which turns the check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist result = loadPlaylist(fileName, maxAge);
				// Any one of these ends the request as CANCELLED_LOADING with an error broadcast,
				// even when a result was parsed.
				if (cancelled || ((this.playlistFile != null) && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (result != null) {
					if (result != null) {
						Intent done = new Intent();

						done.setAction(getActionPrefix() + BROADCAST_LOADED);
						done.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on success, so a stale or missing
						// file keeps the previous one.
						currentPlaylist = result;

						done.putExtra(EXTRA_FILENAME, fileName);
						done.putExtra(EXTRA_PLAYLIST_ID, result.id);
						this.broadcastManager.sendBroadcast(done);
					}
				} else {
					Intent done = new Intent();
					done.setAction(getActionPrefix() + BROADCAST_NOT_LOADED);
					done.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
					// so receivers can tell the reasons apart.
					done.putExtra(EXTRA_STATUS, status.name());
					done.putExtra(EXTRA_FILENAME, fileName);
					this.broadcastManager.sendBroadcast(done);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the static current playlist, so a load or setCurrentPlaylist
				// must come first.
				final Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String basePlaylistId = basePlaylist.id;
				// Each ID defaults to 0, and getStringArray(0) throws Resources.NotFoundException,
				// so callers must pass all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns saving off. A null name still passes here, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean doSave = !("".equals(saveFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist result = null;
				// cancelled is only ever set, never cleared, so after a cancel every later request
				// handled by this instance ends here.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				} else if (basePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
						if (this.expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descsResId);
							String[] trackTypeValues = resources.getStringArray(typesResId);

							// The builder gets the ID and owner through its constructor; the other
							// metadata is copied so the expanded playlist keeps it.
							this.expander.title = basePlaylist.title;
							this.expander.description = basePlaylist.description;
							this.expander.imageUrl = basePlaylist.imageUrl;
							this.expander.tag = basePlaylist.tag;

							result = this.expander.addTracks(files, titles, descriptions, trackTypeValues).build();
						}
					}
				}

				// expander.cancel() may run on the main thread while build runs; this is checked
				// before the result becomes current.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				}

				if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is notified with the expanded result.
					AudioService.onPlaylistExpanded(result);

					if (result != null) {
						Intent done = new Intent();
						done.setAction(getActionPrefix() + BROADCAST_EXPANDED);
						done.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;

						done.putExtra(EXTRA_PLAYLIST_ID, result.id);
						this.broadcastManager.sendBroadcast(done);
					}

					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (doSave) savePlaylist(result, saveFileName);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			} else {
				if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					// Saves whatever the static current playlist is; null leads to ERROR_SAVING.
					final Playlist playlist = getCurrentPlaylist();
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(playlist, fileName);
				} else if (ACTION_CANCEL.equals(action)) {
					// Cancelling is handled in onStartCommand.
				}
			}
		}
	}

	/**
	 * Called when the service starts.
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Intercept a cancel intent here and stop the service.
				this.cancelled = true;
				if (this.playlistFile != null && this.status != PlaylistStatus.SAVING) {
					this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Destroying an IntentService drops queued intents that have not started;
				// onDestroy also cancels a loader or expander that is still running.
				stopSelf();
			}
		}
		// The cancel intent is still queued and later reaches onHandleIntent, which does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Checks whether this playlist manager is currently expanding.
	 * @param context a reference to the application or activity context.
	 * @return true if the playlist manager is expanding a playlist, else false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, not the live field, so this gives the last value set even if
		// the service has ended.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks whether this playlist manager is currently loading or expanding.
	 * @param context a reference to the application or activity context.
	 * @return true if the playlist manager is loading or expanding a playlist, else false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks whether this playlist manager is currently saving or expanding.
	 * @param context a reference to the application or activity context.
	 * @return true if the playlist manager is saving or expanding a playlist, else false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Get the current playlist, if any.
	 * @return the current {@link Playlist Playlist}.
	 * @see Playlist
	 * @see #BROADCAST_LOADED
	 * @see #BROADCAST_EXPANDED
	 * @see #savePlaylist(Playlist, String)
	 */
	static Playlist getCurrentPlaylist() {
		return Podcast_1620301620_2fe1207c77_PlaylistManager.currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 * @param playlist the new current {@link Playlist Playlist}.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast_1620301620_2fe1207c77_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the current playlist to a specific file.
	 * @param playlist the playlist to save.
	 * @param fileName the name of the file to which to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty name, or no playlist, is reported as ERROR_SAVING with an error
		// broadcast.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Save the playlist
		this.playlistFile = new Playlist.PlaylistLoader(playlist);
		if (this.playlistFile == null) {
			return;
		}

		boolean saved = false;
		try {
			this.playlistFile.save(this, fileName);
			// SAVED is stored before the broadcast, so a receiver calling readStatus already sees
			// it.
			setStatus(PlaylistStatus.SAVED);
			saved = true;
			broadcastPlaylistSaved(fileName);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// saved stays false only when save threw.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Sets the playlist manager status and persists it as a shared preference.
	 * @param status the status value to set.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError and the NOT_LOADED broadcast read it for
		// EXTRA_STATUS.
		this.status = status;
		persistStatus("STATUS", status);
	}

	/**
	 * Sends a broadcast indicating that the playlist was saved.
	 * @param fileName the name of the file to which the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent done = new Intent();
		done.setAction(getActionPrefix() + BROADCAST_SAVED);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(done);
	}

	/**
	 * Sends a broadcast indicating that an error occurred.
	 * @param fileName the name of the file for which the error occurred.
	 * @param playlistId the ID of the playlist, if any.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent done = new Intent();
		done.setAction(getActionPrefix() + BROADCAST_ERROR);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so setStatus must be called before this to report the
		// right reason.
		done.putExtra(EXTRA_STATUS, status.name());
		// Null values are left out, so receivers must treat both extras as optional.
		if (fileName != null) done.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) done.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(done);
	}

}

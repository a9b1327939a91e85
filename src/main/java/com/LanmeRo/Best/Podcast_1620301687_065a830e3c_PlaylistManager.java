/*
 * Runs playlist loading, expansion and saving as queued background requests, and reports each
 * outcome through local broadcasts and a status value mirrored in shared preferences. A load
 * request reads a playlist file, checks its age and, when accepted, publishes it as the last
 * playlist. An expand request builds a larger playlist from that last playlist plus four
 * string-array resources, and can save it afterwards. A save request writes the last playlist to a
 * file. Cancellation arrives through onStartCommand on another thread and works by setting flags
 * and by marking the current loader or builder cancelled, while static helpers let other
 * components read the stored status.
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

public class Podcast_1620301687_065a830e3c_PlaylistManager extends IntentService {

	/**
	 * Only the action and broadcast names are built from this prefix; the extra keys below use
	 * their own fixed strings, so receivers must match those exact keys.
	 */
	private static final String PREFIX = "com.LanmeRo.Best.Podcast_1620301687_065a830e3c.PlaylistManager.";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";

	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_STATUS = "com.LanmeRo.Best.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILENAME = "com.LanmeRo.Best.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final int DEFAULT_MAX_AGE_DAYS = 1;
	
	/**
	 * 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DEFAULT_MAX_AGE_DAYS * 24 * 60 * 60 * 1000;

	private static final String EXTRA_PLAYLIST_ID = "com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_FILES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared across service instances and callers; set by a successful load or expand and by
	 * setLastPlaylist, and read as the template for expand and the source for save.
	 */
	private static Playlist s_lastPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch the loader, builder, status and flag
	 * from the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel request and never cleared, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;

	public Podcast_1620301687_065a830e3c_PlaylistManager() {
		super("Podcast_1620301687_065a830e3c_PlaylistManager");
	}

	/**
	 * A zero max age makes loadPlaylist accept the file whatever its age, unlike the one-day
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context,String assetFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1620301687_065a830e3c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, assetFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
		/*
		 * Loads playlist from file.
		 * Works in background (called only from <code>onHandleIntent</code>)
		 * Sets status.
		 */
		private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
			Playlist playlist = null;
			long millSecsSinceLastLoad = 0L;
			this.loader = new Playlist.PlaylistLoader();
			if (this.loader != null) {
				try {
					// The time is taken before loading, so the age is measured from when the
					// request started.
					long now = System.currentTimeMillis();
					this.loader.load(this, fileName);
					if (!this.loader.isCancelled() && !this.loader.isFailed()) {
						millSecsSinceLastLoad =
							now - this.loader.timestamp;
						// Age is now minus the loader's stored timestamp: with the one-day limit,
						// a file stamped 2 hours earlier (7,200,000 ms) is fresh and one stamped
						// 30 hours earlier is STALE; a timestamp later than now gives a negative
						// age, which counts as stale unless the limit is zero or less.
						final boolean isFresh =
							(maxAgeMilliSecs <= 0L) ||
							(millSecsSinceLastLoad >= 0L &&
							 millSecsSinceLastLoad <= maxAgeMilliSecs);
						if (isFresh) {
							playlist = this.loader.getPlaylist(this);
							if (playlist != null) {
								setStatus(PlaylistStatus.FRESH);
								// The audio service learns of the playlist here, before
								// onHandleIntent broadcasts it.
								AudioService.onPlaylistLoaded(playlist);
							} else {
								setStatus(PlaylistStatus.ERROR_LOADING);
							}
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else if (this.loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} catch (FileNotFoundException exc) {
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException exc) {
					exc.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			return playlist;
		}

		/*
		 * Read playlist status from SharedPreferences
		 */
		static PlaylistStatus readStatus(ContextWrapper context) {
			// The preferences name and the "STATUS" key must stay identical to those used by
			// saveStatus, or readers get UNKNOWN.
			PlaylistStatus result = PlaylistStatus.UNKNOWN;
			SharedPreferences sp =
				context.getSharedPreferences("com.LanmeRo.Best.Podcast_1620301687_065a830e3c.PlaylistManager",Context.MODE_PRIVATE);
			if (sp != null) {
				if (sp.contains("STATUS")) {
					result =
						PlaylistStatus.valueOf(
							sp.getString("STATUS", PlaylistStatus.UNKNOWN.name())
						);
				}
			}
			return result;
		}

		public static String prefix() {
			return PREFIX;
		}

		static void setLastPlaylist(Playlist playlist) {
			s_lastPlaylist = playlist;
		}

		/*
		 * Saves playlist to file.
		 * Works in background (called only from <code>onHandleIntent</code>)
		 * Sets status and sends broadcast.
		 */
		private void savePlaylist(Playlist playlist, String fileName) {
			// A null playlist, a null or empty file name, and a failed write all end in
			// ERROR_SAVING plus an error broadcast; only a completed write reaches SAVED.
			if (playlist != null && fileName != null && !"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);
				this.loader = new Playlist.PlaylistLoader(playlist);
				if (this.loader != null) {
					try {
						this.loader.save(this, fileName);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(fileName);
						// The early return keeps a successful save from falling through to the
						// error path below.
						return;
					} catch (IOException exc) {
						// Writing failed.
						exc.printStackTrace();
					}
				}
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}

		/*
		 * Sets playlist status both in memory and in SharedPreferences
		 */
		private void setStatus(PlaylistStatus status) {
			// The in-memory copy feeds the broadcasts and the checks in onStartCommand and
			// onDestroy; the stored copy serves the static readers.
			this.status = status;
			saveStatus("STATUS", status);
		}

		/*
		 * Sends broadcast reporting playlist saved
		 */
		private void broadcastSaved(String fileName) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			this.broadcaster.sendBroadcast(intent);
		}

		/*
		 * Writes playlist status to SharedPreferences
		 */
		private void saveStatus(String name, PlaylistStatus value) {
			SharedPreferences sp =
				getSharedPreferences("com.LanmeRo.Best.Podcast_1620301687_065a830e3c.PlaylistManager",Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor spe = sp.edit();
				if (spe != null) {
					spe.putString(name, value.name());
					// commit writes synchronously, so a static reader called right after setStatus
					// already sees the new value.
					spe.commit();
				}
			}
		}

		/*
		 * Broadcast error message
		 */
		private void broadcastError(String fileName, String playlistId) {
			// The status extra comes from the current field, so callers set the failure status
			// first and then call this; a null file name or id leaves that extra out.
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, this.status.name());
			if (fileName != null) {
				intent.putExtra(EXTRA_FILENAME, fileName);
			}
			if (playlistId != null) {
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			this.broadcaster.sendBroadcast(intent);
		}

		/*
		 * Static accessor to the last observed playlist
		 */
		static Playlist getLastPlaylist() {
			return s_lastPlaylist;
		}

		/*
		 * Static accessor to tell whether a playlist is currently expanding.
		 */
		static boolean isExpanding(ContextWrapper context) {
			return readStatus(context) == PlaylistStatus.EXPANDING;
		}

		/*
		 * Static accessor to tell whether a playlist is currently loading.
		 */
		static boolean isLoading(ContextWrapper context) {
			final PlaylistStatus status = readStatus(context);
			// EXPANDING counts as loading here and as saving in isSaving, so a caller polling
			// either one sees an expand in progress.
			return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
		}

		/*
		 * Static accessor to tell whether a playlist is currently being saved.
		 */
		static boolean isSaving(ContextWrapper context) {
			final PlaylistStatus status = readStatus(context);
			return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
		}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance, so it must exist before onHandleIntent runs;
		// IntentService calls onCreate first.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a save in progress is not marked cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isPending() || this.loader.isRunning()) {
				// Attempt to cancel the loader
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				// Attempt to cancel the expander
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		final Playlist playlist;
		final Resources res; final String[] descrs; final String[] files; final String[] titles;
		final String[] types;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status goes to LOADING before the file name is checked, so readers see activity
				// even for a request that then fails.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a playlist that did load is
					// still reported as cancelled if a cancel came in meanwhile.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so a receiver that calls getLastPlaylist
							// gets this playlist.
							s_lastPlaylist = playlist;
							msg.putExtra(EXTRA_FILENAME, fileName);
							msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(msg);
						}
					} else {
						// Reached with the status left by loadPlaylist, such as STALE, NOT_FOUND
						// or ERROR_LOADING, which receivers read from the status extra.
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						msg.putExtra(EXTRA_STATUS, this.status.name());
						msg.putExtra(EXTRA_FILENAME, fileName);
						this.broadcaster.sendBroadcast(msg);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever playlist the last load or expand left; with none,
				// the request ends in ERROR_EXPANDING with no file name or id.
				final Playlist template = s_lastPlaylist;
				int descrsResId = 0;
				int filesResId = 0;
				int titlesResId = 0;
				int typesResId = 0;
				boolean saveAfterExpanding = false;
				String fileName = null;
				String playlistId = null;
				if (template != null) {
					playlistId = template.id;
					// Each resource id defaults to 0, which names no resource, so getStringArray
					// throws if the caller omits any of the four arrays.
					descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, so saving can still be requested;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					saveAfterExpanding =
						!("".equals(fileName)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						playlist = null;
						return;
					} else if (template != null &&
						(res = getResources()) != null
					) {
						// The builder takes the template's id and title, and the next lines copy
						// its description, link, author and image URL, so only the tracks come
						// from the arrays.
						this.expander = new Playlist.PlaylistBuilder(template.id, template.title);
						if (this.expander != null) {
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descrs = res.getStringArray(descrsResId);
							types = res.getStringArray(typesResId);
							this.expander.description = template.description;
							this.expander.link = template.link;
							this.expander.author = template.author;
							this.expander.imageUrl = template.imageUrl;
							playlist =
								this.expander.addTracks(files,titles,descrs,types).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// A cancel that marks the builder during addTracks or build is reported here
					// even if a playlist came back.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is notified before the broadcast and saving runs after
						// it, so a requested save replaces the EXPANDED status with SAVED or
						// ERROR_SAVING.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							s_lastPlaylist = playlist;
							msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(msg);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself and writes s_lastPlaylist, so a save
				// request before any load or expand ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(s_lastPlaylist,intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so flags set here
		// reach work already running, whereas a queued cancel would only be handled after it;
		// super.onStartCommand still queues the cancel intent, which matches no branch in
		// onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			// As in onDestroy, a loader busy saving is not cancelled.
			if (this.loader != null && this.status != PlaylistStatus.SAVING) {
				// Attempt to cancel the loader
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				// Attempt to cancel the expander
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


}

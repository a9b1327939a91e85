/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Every status change is kept both in a field
 * and in shared preferences, so other components can poll it through readStatus without
 * registering a receiver. A load reads a file through a PlaylistLoader and rejects it when it is
 * too old. An expand builds a new playlist from the static currentPlaylist plus parallel
 * string-array resources, and can save it afterwards. EXPAND and SAVE therefore need an earlier
 * successful LOAD or a setCurrentPlaylist call, while CANCEL is handled on the main thread in
 * onStartCommand.
 */
package com.LanmeRo.Best;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Load, expand and save playlists in a work thread */
public class Podcast_1620301641_bf1053bb67_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.LanmeRo.Best";
    /**
     * Prefix for every action and broadcast action, and also the shared-preferences file name;
     * readStatus and storeStatus must both use it to see the same status.
     */
    private static final String CLASSNAME = PACKAGE + ".Podcast_1620301641_bf1053bb67.PlaylistManager";

	// Actions
	private static final String LOAD = CLASSNAME + ".action.LOAD";
	/**
	 * Matched by string equality in onHandleIntent; CANCEL takes effect in onStartCommand, before
	 * the intent is queued.
	 */
	private static final String EXPAND = CLASSNAME + ".action.EXPAND";
	private static final String SAVE = CLASSNAME + ".action.SAVE";
	private static final String CANCEL = CLASSNAME + ".action.CANCEL";

	// Extra data
	private static final String FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
	/**
	 * Public so broadcast receivers can read the playlist id and status name from the intents sent
	 * here.
	 */
	public static final String PLAYLIST_ID_EXTRA = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS_EXTRA = PACKAGE + ".PlaylistManager.extra.STATUS";
	/**
	 * When the extra is absent, onHandleIntent defaults to one day; createLoadIntent puts 0, which
	 * turns the age check off.
	 */
	private static final String MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Each of these resource-id extras must name a string-array resource; onHandleIntent reads 0
	 * when one is absent.
	 */
	private static final String FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only takes effect when a FILENAME extra other than "" is also given.
	 */
	private static final String SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Status of PlaylistManager between invocations, used to synchronize behavior of various
	 * components that use playlists. To make this data persistent across PlaylistManager invocations
	 * and to enable components to find out this information without being registered for the
	 * status change broadcasts, this status is stored in a shared preference.
	 */
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Written on the worker thread but read in onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL intent; checked after a load and before an expand is built.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives each service instance. It is replaced only after a successful load or
	 * expand, or by setCurrentPlaylist, and is read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Kept in fields so the cancel paths on the main thread can reach the work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	// For sending local broadcasts to registered listeners via v4 compatibility package
	private LocalBroadcastManager broadcaster;

    //================================================================

	public Podcast_1620301641_bf1053bb67_PlaylistManager() {
		// Name given to the IntentService worker thread.
		super("Podcast_1620301641_bf1053bb67_PlaylistManager");	// Worker thread name
	}

	//==================================================================

	static android.content.Intent createLoadIntent(Context ctx, String playlistFilename) {
		Intent intent = new Intent(LOAD, null, ctx, Podcast_1620301641_bf1053bb67_PlaylistManager.class);
		intent.putExtra(FILENAME, playlistFilename);
		// 0 disables the staleness check, because loadPlaylist only applies maxAgeMillisecs when
		// it is positive.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** 
	 * Do load operation in this work thread and set the status.
	 * @param filename
	 * @param maxAgeMillisecs If positive and the file time is older than this or in the future,
	 *  the status is set to stale and no playlist is returned.
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// Stored before load() runs so a concurrent CANCEL can set its state while it is loading.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the time spent loading does not count toward the file's
				// age.
				long timeBeforeLoading = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// A cancelled load returns null without setting a status; onHandleIntent then
				// detects the cancel and sets CANCELLED_LOADING.
				if (playlistLoader.isCancelled()
						|| playlistLoader.isFailed()) {
					if (playlistLoader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				// Check if the loaded file is too old
				long fileAgeMillisecs = timeBeforeLoading - playlistLoader.timestamp;
				if (maxAgeMillisecs > 0
						&& (fileAgeMillisecs < 0
							|| fileAgeMillisecs > maxAgeMillisecs)
				) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// getPlaylist may still return null after a good read, and that is reported as
				// ERROR_LOADING.
				playlist = playlistLoader.getPlaylist(this);
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** Get stored status */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// Stays UNKNOWN when there are no preferences or no stored key.
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		String prefsName = CLASSNAME;
		SharedPreferences preferences = ctx.getSharedPreferences(prefsName,
				MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException for a string that is not an enum name;
			// storeStatus writes name(), so stored values round-trip.
			currentStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}
	public static String getActionPrefix() {
		// Receivers can match broadcast actions such as PLAYLIST_LOADED or ERROR against this
		// prefix.
		return CLASSNAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Lets other components supply the playlist that a later EXPAND or SAVE works on.
		currentPlaylist = playlist;
	}

	/**
	 * Save the parameter specified playlist to the parameter specified filename.
	 * Send broadcasts to synchronize status with UI.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		// A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast,
		// which omits the filename when it is null.
		if (playlistToSave == null
				|| filename == null
				|| "".equals(filename)
		) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		
		// Set before the loader is stored, so a CANCEL arriving now leaves this loader alone.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
		if (playlistLoader == null) {
			return;
		}
		try {
			// On success the status becomes SAVED and a saved broadcast goes out; any IOException
			// falls through to ERROR_SAVING.
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	/**
	 * Set field and store in preferences for read by UI
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds STATUS_EXTRA in broadcasts and the preference feeds readStatus, so both
		// are updated together.
		status = newStatus;
		storeStatus(STATUS_KEY, newStatus);
	}

	private void sendSavedBroadcast(String filename) {
		Intent saveDoneIntent = new Intent();
		// Receivers get the saved file's name in the FILENAME extra.
		saveDoneIntent.setAction(Podcast_1620301641_bf1053bb67_PlaylistManager.CLASSNAME
				+ ".broadcast.PLAYLIST_SAVED");
		saveDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveDoneIntent.putExtra(FILENAME, filename);
		broadcaster.sendBroadcast(saveDoneIntent);
	}
	/**
	 * Store the status in persistent preferences
	 * @param key
	 * @param newStatus
	 */
	private void storeStatus(String key, PlaylistStatus newStatus) {
		String prefsName = CLASSNAME;
		SharedPreferences preferences = getSharedPreferences(prefsName,
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously on this worker thread, so the status is on disk
				// before the next step runs.
				editor.commit();
			}
		}
	}

	/** Send a broadcast specifying that an error has occurred */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(CLASSNAME
				+ ".broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so each caller calls setStatus before sending the error.
		errorIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			errorIntent.putExtra(FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	//==============================================================

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		// These read the persisted status, not the field, so they work from components holding no
		// service instance.
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = readStatus(ctx);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = readStatus(ctx);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	//==================================================================
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Initialize the broadcast manager so that other components can sync actions
		broadcaster = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * Cancel any loading or expanding
	 */
	@Override
	public void onDestroy() {
		// Cancel any loading or expanding
		if (status != PlaylistStatus.SAVING
			&& playlistLoader != null
			&& (playlistLoader.isPending()
					|| playlistLoader.isRunning())
		) {
			// The loader is cancelled by setting its state directly, and the status condition
			// above skips this while SAVING, so a save is not cut off.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
			&& (playlistExpander.isPending()
					|| playlistExpander.isRunning())
		) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Action that is performed on the android service worker thread when an intent is received
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
		
			if (LOAD.equals(action)) {
				// Set before the filename check, so even a request with no filename goes through
				// LOADING before the error.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// When the extra is absent the default applies: files older than one day are
				// reported STALE.
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS)/* 1 day ago*/;
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancel overrides the status loadPlaylist left: the status becomes
					// CANCELLED_LOADING, an error broadcast goes out, and no load broadcast is
					// sent.
					if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}
				} else {
					// A null or empty filename fails at once, without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent loadDoneIntent = new Intent();
						loadDoneIntent.setAction(
								CLASSNAME
								+ ".broadcast.PLAYLIST_LOADED");
						loadDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success, so a failed or stale load keeps the previous
						// current playlist.
						currentPlaylist = playlist;
						loadDoneIntent.putExtra(FILENAME, filename);
						loadDoneIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcaster.sendBroadcast(loadDoneIntent);
					}
				} else {
					// STATUS_EXTRA holds what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					Intent loadDoneIntent = new Intent();
					loadDoneIntent.setAction(CLASSNAME
							+ ".broadcast.PLAYLIST_NOT_LOADED");
					loadDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadDoneIntent.putExtra(STATUS_EXTRA, status.name());
					loadDoneIntent.putExtra(FILENAME, filename);
					broadcaster.sendBroadcast(loadDoneIntent);
				}
		
			} else if (EXPAND.equals(action)) {
				// The status is set even when there is no playlist to expand; that case then ends
				// in ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					int listFilesId = intent.getIntExtra(
							FILES_RES_ID, 0);
					int listTitlesId = intent.getIntExtra(
							TITLES_RES_ID, 0);
					int listDescriptionsId = intent.getIntExtra(
							DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					// A null filename passes the empty-string test, and savePlaylist then rejects
					// it with ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename)
							&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived earlier stops the work before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistToExpand.id);
						return;
					}
					
					if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the source's id and title; it is stored in
							// the field so a CANCEL can reach it.
							playlistExpander = 
									new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								// Track properties are parallel string array resources
								String[] files = resources.getStringArray(listFilesId);
								String[] titles = resources.getStringArray(listTitlesId);
								String[] descriptions = resources.getStringArray(listDescriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Playlist-level metadata is copied from the source, so only the
								// tracks come from the resources.
								Playlist.PlaylistBuilder builder = playlistExpander;
								builder.author = playlistToExpand.author;
								builder.imageUrl = playlistToExpand.imageUrl;
								builder.description = playlistToExpand.description;
								builder.link = playlistToExpand.link;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after build(), so an expand cancelled midway is reported as
					// cancelled even if it produced a playlist.
					if (playlistExpander != null
							&& playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						// EXPANDED and the broadcast come before the optional save, so receivers
						// see EXPANDED before the SAVING and SAVED statuses.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandDoneIntent = new Intent();
							expandDoneIntent.setAction(CLASSNAME
									+ ".broadcast.PLAYLIST_EXPANDED");
							expandDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the current one that a later SAVE
							// writes.
							currentPlaylist = expandedPlaylist;
							expandDoneIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							broadcaster.sendBroadcast(expandDoneIntent);
						}

						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
				else {
					// There was no current playlist, so the error broadcast carries no playlist
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}

			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever is current; with no playlist, or a null or empty filename,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(Podcast_1620301641_bf1053bb67_PlaylistManager.currentPlaylist,
						intent.getStringExtra(FILENAME));

			} else if (CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Performed on UI thread before the intent is queued for onHandleIntent()
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL.equals(action)) {
				// This runs on the main thread while the worker may still be busy, so the flag and
				// states set here reach work already in progress.
				cancelled = true;
				if (playlistLoader != null && status != PlaylistStatus.SAVING) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The CANCEL intent is still passed to super and queued below; onHandleIntent does
				// nothing with it.
				stopSelf();
			}
		}

		// super queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}

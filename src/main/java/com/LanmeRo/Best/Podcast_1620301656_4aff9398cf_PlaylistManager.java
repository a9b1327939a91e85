/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step writes a PlaylistStatus both to a
 * field and to private SharedPreferences, so the static getStatus, isLoading, isSaving and
 * isExpanding can be asked from any component. The last loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND and SAVE act on, so a LOAD or setCurrentPlaylist must come
 * first. CANCEL is caught in onStartCommand on the main thread before the intent is queued, and it
 * flags the running loader or builder.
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
 * An {@link IntentService} subclass for managing a Playlist.
 */
public class Podcast_1620301656_4aff9398cf_PlaylistManager extends IntentService {

	/**
	 * Prefix shared by the action and broadcast strings below, which spell it out in full instead
	 * of building on it.
	 */
	public static String getActionPrefix() {
		return "com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.";
	}

	/**
	 * Static, so it is shared by every instance of the service and lives as long as the process; a
	 * successful LOAD or EXPAND sets it, and so does setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader ;
	private volatile Playlist.PlaylistBuilder expander ;

	/**
	 * Set only by CANCEL in onStartCommand; nothing in this class resets it.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the value last written to preferences; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, so it must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager bcm;

	public Podcast_1620301656_4aff9398cf_PlaylistManager() {
        super("Podcast_1620301656_4aff9398cf_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; a max age of 0 turns off the staleness check in
     * loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent (Context context, String fileName) {
        Intent intent = new Intent ("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.action.LOAD", null, context, Podcast_1620301656_4aff9398cf_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or hits an IO error. A
     * failed load with no exception sets ERROR_LOADING.
     */
    private Playlist loadPlaylist (String fileName, long maxAgeMillis) {
        Playlist playlist = null;
		// Stored in the field before load runs, so a CANCEL arriving on the main thread can mark
		// this loader cancelled while it is loading.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// Taken before loading, so the age is measured from the moment the request
				// started, not from when reading finished.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);

				// A cancelled load returns null without changing the status; onHandleIntent then
				// sees the cancelled loader and reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				long age = now - loader.timestamp;

				// Only a positive maxAgeMillis is checked. Example: now 10,000, timestamp 4,000
				// and max 5,000 give an age of 6,000, which is over the limit, so STALE; a
				// timestamp later than now gives a negative age and is stale too.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = loader.getPlaylist(this);
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				setStatus(PlaylistStatus.FRESH);

				// Runs on this worker thread, before onHandleIntent sets currentPlaylist or sends
				// the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus from any instance; with no
	 * stored key it gives UNKNOWN, and a stored string that is not a constant name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus (ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Lets other components choose the playlist that a later EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist (Playlist playlist) {
    	currentPlaylist = playlist;
    }

    private void savePlaylist (Playlist playlist, String fileName) {
    	// A null or empty file name or a null playlist fails at once with ERROR_SAVING, and the
    	// error broadcast carries whatever file name was given.
    	if (playlist == null || fileName == null || "".equals(fileName)) {
    		// An error occurred
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		this.broadcastError(fileName,  null);
    		return;
    	}

    	// Set before the loader field is replaced, so a CANCEL arriving meanwhile sees SAVING and
    	// leaves the saving loader alone.
    	setStatus(PlaylistStatus.SAVING);

    	// Wraps the playlist in a new loader that does the writing; this replaces the field, so
    	// any earlier loader can no longer be cancelled through it.
    	loader = new Playlist.PlaylistLoader(playlist);

    	if (loader == null) {
        	return;
        }

		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);

		} catch (IOException e) {
			e.printStackTrace();
			// An error occurred
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		this.broadcastError(fileName,  null);
		}
	}

    /**
     * Updates the field and then writes it synchronously with commit, so a status query made right
     * after sees the new value.
     */
    private void setStatus (PlaylistStatus newStatus) {
    	status = newStatus;
    	saveStatus("STATUS", status);
    }


    private void broadcastPlaylistSaved (String fileName) {
    	Intent intent = new Intent();
		intent.setAction("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", fileName);

		// bcm is set in onCreate, which the service lifecycle runs before any intent is handled.
		bcm.sendBroadcast(intent);
    }

    private void saveStatus (String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

    /**
     * The STATUS extra comes from the field, so callers set the error status first; the file name
     * and playlist id extras are added only when not null.
     */
    private void broadcastError (String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null) {
			intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", fileName);
		}

		if (playlistId != null) {
			intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		bcm.sendBroadcast(intent);
	}

    static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

    static boolean isExpanding (ContextWrapper ctx) {
		boolean expanding = false;
		PlaylistStatus status = getStatus(ctx);

		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}

		return expanding;
	}

	/**
	 * True for LOADING and also for EXPANDING.
	 */
	static boolean isLoading (ContextWrapper ctx) {
		boolean loading = false;
		PlaylistStatus status = getStatus(ctx);

		if (status == PlaylistStatus.LOADING
				||
			status == PlaylistStatus.EXPANDING) {
			loading = true;
		}

		return loading;
	}

	/**
	 * True for SAVING and also for EXPANDING.
	 */
	static boolean isSaving (ContextWrapper ctx) {
		boolean saving = false;
		PlaylistStatus status = getStatus(ctx);

		if (status == PlaylistStatus.SAVING
				||
			status == PlaylistStatus.EXPANDING) {
			saving = true;
		}

		return saving;
	}

	/**
	 * Runs on the single worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE
	 * never overlap with each other.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
        	return;
        }

        final String action = intent.getAction();
        String fileName = null;
        Playlist playlist = null;
        // 86,400,000 ms is 24 hours; it applies only when a LOAD intent lacks the max age extra.
        long maxAgeMillis = 86400000L;

        // Dispatch action on intent

        if ("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.action.LOAD".equals(action)) {

        	// Written before the file name check so status queries see LOADING at once; an invalid
        	// name then overwrites it with ERROR_LOADING.
        	setStatus(PlaylistStatus.LOADING);

            fileName = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME");
            maxAgeMillis = intent.getLongExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if (fileName == null || "".equals(fileName)) {
            	// An error occurred
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		this.broadcastError(fileName, null);
            	return;
            }

            playlist = loadPlaylist(fileName, maxAgeMillis);

            // Checked after loading, so a cancel overrides even a successful load; the status then
            // becomes CANCELLED_LOADING even though AudioService.onPlaylistLoaded has already run.
            if (cancelled
            		||
            	(loader != null && loader.isCancelled())
            		||
            	(expander != null && expander.isCancelled())
            		) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	this.broadcastError(fileName, null);
            	return;
            }

            if (playlist != null) {

            	if (playlist != null) {
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.broadcast.PLAYLIST_LOADED");
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            		// Set before the broadcast is sent, so receivers that call getCurrentPlaylist
            		// get this playlist.
            		currentPlaylist = playlist;
            		broadcastIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", fileName);
            		broadcastIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            		bcm.sendBroadcast(broadcastIntent);
            	}

            	return;
            } else {
        		// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
        		Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		broadcastIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS", status.name());
        		broadcastIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", fileName);
        		bcm.sendBroadcast(broadcastIntent);
            }
        } else if ("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.action.EXPAND".equals(action)) {

        	// While EXPANDING, isLoading and isSaving also return true until a final status is
        	// written.
        	setStatus(PlaylistStatus.EXPANDING);

        	Playlist current = getCurrentPlaylist();

        	if (current == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		this.broadcastError(null, null);
        		return;
        	}

        	String playlistId = current.id;

        	// A missing resource id extra gives 0.
        	int filesResId = intent.getIntExtra ("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", 0);
        	int titlesResId = intent.getIntExtra ("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", 0);
        	int descsResId = intent.getIntExtra ("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        	int typesResId = intent.getIntExtra ("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        	fileName = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME");

        	boolean saveAfterExpanding = false;

        	// A null file name passes this test, so SAVE_AFTER_EXPANDING is still read;
        	// savePlaylist then reports ERROR_SAVING for the null name.
        	if (!"".equals(fileName)) {
        		saveAfterExpanding = intent.getBooleanExtra ("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

        	if (cancelled) {
        		playlist = null;
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		this.broadcastError(null, current.id);
        		return;
            } else if (current != null) {
        		playlist = expandPlaylist(current, filesResId, titlesResId, descsResId, typesResId);
        	} else {
        		playlist = null;
        	}

        	// Checked after expanding, so a builder cancelled during addTracks or build is
        	// reported as CANCELLED_EXPANDING even if a playlist came back.
        	if (expander != null && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		this.broadcastError(null, playlistId);
            	return;
            } else if (playlist != null) {
        		setStatus(PlaylistStatus.EXPANDED);
        		// Receives the expanded playlist, although currentPlaylist is replaced only
        		// afterwards.
        		AudioService.onPlaylistExpanded(playlist);

    			if (playlist != null) {
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            		currentPlaylist = playlist;
            		broadcastIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            		bcm.sendBroadcast(broadcastIntent);
    			}

        		// The save runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
        		// first and then, on success, PLAYLIST_SAVED; the status ends as SAVED or
        		// ERROR_SAVING, not EXPANDED.
        		if (saveAfterExpanding) {
        			savePlaylist(playlist, fileName);
                }

    			return;

        	} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        	}

        	// Reached only when expansion returned null, after ERROR_EXPANDING has been set.
        	this.broadcastError(null, playlistId);
            return;

        } else if ("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.action.SAVE".equals(action)) {

        	// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING on bad input.
        	setStatus(PlaylistStatus.SAVING);

        	Playlist current = getCurrentPlaylist();
        	String saveFileName = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME");

        	savePlaylist (current, saveFileName);
        } else if ("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.action.CANCEL".equals(action)) {
        	// Handled in onStartCommand instead
        }
	}

	/**
	 * Copies metadata from playlist and builds tracks from four parallel string arrays. Returns null
	 * if playlist or the resources are null.
	 */
	private Playlist expandPlaylist (Playlist playlist, int filesResId, int titlesResId, int descsResId, int typesResId) {
		Playlist expanded = null;

		Resources resources = this.getResources();

		if (playlist == null || resources == null) {
            return expanded;
        }

		// Configure expander
		// with source (playlist)
		// from arrays of values

		expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
		// The field holds the builder from this point on, so CANCEL or onDestroy can cancel it
		// during addTracks or build.
		if (expander != null) {
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descs = resources.getStringArray(descsResId);
			String[] types = resources.getStringArray(typesResId);

			// Metadata that the builder constructor does not take is copied here, before build.
			expander.author = playlist.author;
			expander.imageUrl = playlist.imageUrl;
			expander.description = playlist.description;
			expander.link = playlist.link;
			expanded = expander.addTracks(files, titles, descs, types).build();
		}
		return expanded;
    }

    @Override
    public void onCreate () {
    	super.onCreate();
		bcm = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {

		// The loader is left running while the status is SAVING, so destroying the service does
		// not cancel a save in progress; the builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
        }

		super.onDestroy();
	}

	/**
	 * Runs on the main thread when the intent arrives and before it joins the worker queue, so
	 * CANCEL can act on a load or expand that is already running; super still queues the intent,
	 * and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.LanmeRo.Best.Podcast_1620301656_4aff9398cf.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null && status != PlaylistStatus.SAVING) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping triggers onDestroy, which cancels any builder that is still pending or
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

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
 * IntentService that handles load, expand and save intents one at a time on a worker thread. Each
 * status change is saved to a private preferences file, so the static helpers can read the last
 * recorded state even when the service is not running.
 */
public class Podcast_1620301669_43dded26cb_PlaylistManager extends IntentService  {
	
	  // prefix for intents this service responds to
	  private static final String ACTION_PREFIX = "com.LanmeRo.Best.Podcast_1620301669_43dded26cb.PlaylistManager.";

	  // actions this service responds to
	  private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	  private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	  private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	  
	  // actions this service broadcasts
	  private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	  private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	  private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	  private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	  private static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	  
	  // parameters this service accepts
	  // name of the playlist file to load or save
	  private static final String EXTRA_FILENAME = "com.LanmeRo.Best.PlaylistManager.extra.FILENAME";
	  
	  // maximum age of cached playlist file, in millisecs
	  private static final String EXTRA_MAX_AGE_MILLISECS = "com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS";
	  
	  // id of the playlist, sent with the broadcasts
	  private static final String EXTRA_PLAYLIST_ID = "com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID";

	  // parameters sent as part of the expand playlist intent
	  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	  private static final String EXTRA_FILES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID";
	  private static final String EXTRA_TITLES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID";
	  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	  
	  // parameters the broadcasts report
	  private static final String EXTRA_STATUS = "com.LanmeRo.Best.PlaylistManager.extra.STATUS";
	  
	  // name of the preferences (settings) file where the playlist status is recorded
	  private static final String SETTINGS_NAME = "com.LanmeRo.Best.Podcast_1620301669_43dded26cb.PlaylistManager";
	  // settings file key of the playlist status
	  private static final String SETTINGS_KEY_STATUS = "STATUS";
	  
	  // when set, indicates that the current operation should be cancelled
	  private volatile boolean cancelled = false;
	  
	  // Playlist loader on which non-UI thread work is performed
	  private volatile Playlist.PlaylistLoader playlistStore = null;
	  
	  // Playlist expander on which non-UI thread work is performed
	  private volatile Playlist.PlaylistBuilder playlistExpander = null;
	  
	  // most recent playlist handled by this service.
	  private static Playlist currentPlaylist = null;
	  
	  // current status of this service.
	  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	  
	  // broadcast manager
	  private LocalBroadcastManager broadcastManager;

  // static method that creates an intent to load a playlist
  static Intent createLoadIntent(Context context, String filename) {
	  Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast_1620301669_43dded26cb_PlaylistManager.class);
	  
	  loadIntent.putExtra(EXTRA_FILENAME, filename);
	  // A max age of 0 makes loadPlaylist accept the file at any age. The one-day default in
	  // onHandleIntent applies only when this extra is absent.
	  loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	  
	  return loadIntent;
  }
  
  // convenience method that loads the playlist into memory
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	  long currentTimeMillisecs;

	  Playlist playlist = null;

	  // create a loader for the playlist
	  playlistStore = new Playlist.PlaylistLoader();
	  
	  // load the playlist
	  if (playlistStore != null) {
		  try {
			  // The time is taken before opening, so the file's age is measured from when the load
			  // started.
			  currentTimeMillisecs = System.currentTimeMillis();
			  
			  playlistStore.load(this, filename);
			  
			  // If the loader was cancelled, the status is left unchanged and null is returned. If it
			  // failed without an exception, the status becomes ERROR_LOADING.
			  if (!playlistStore.isCancelled()) {
				  if (!playlistStore.isFailed()) {
					  // check to see if the playlist file is too old
					  long fileAgeMillisecs = currentTimeMillisecs - playlistStore.timestamp;
					  
					  // A max age of 0 or less skips the check. A timestamp in the future gives a
					  // negative age and counts as stale. Example: with a max of 86400000 (one
					  // day), a file written 90000000 ms ago is STALE and null is returned.
					  if (maxAgeMillisecs <= 0 || ( fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs )) {
						  playlist = playlistStore.getPlaylist(this);
						  if (playlist != null) {
							  setStatus(PlaylistStatus.FRESH);
							  // AudioService is told before the caller broadcasts; the static
							  // currentPlaylist is only assigned later, in onHandleIntent.
							  AudioService.onPlaylistLoaded(playlist);
						  } else {
							  setStatus(PlaylistStatus.ERROR_LOADING);
						  }
					  } else {
						  // the playlist is too old
						  setStatus(PlaylistStatus.STALE);
					  }
				  } else {
					  setStatus(PlaylistStatus.ERROR_LOADING);
				  }
			  }
		  } catch (FileNotFoundException fnfe) {
			  // A missing file sets NOT_FOUND; the caller then broadcasts NOT_LOADED carrying that
			  // status.
			  setStatus(PlaylistStatus.NOT_FOUND);
		  } catch (IOException ioe) {
			  ioe.printStackTrace();
			  setStatus(PlaylistStatus.ERROR_LOADING);
		  }
	  }
	  
	  return playlist;
  }

  // static method to read the playlist status from the settings file
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
	  PlaylistStatus status;
	  
	  status = PlaylistStatus.UNKNOWN;
	  
	  // Reads the value that setStatus committed, so other components can check progress without
	  // binding to the service.
	  SharedPreferences settings = contextWrapper.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
	  if (settings != null) {
		  if (settings.contains(SETTINGS_KEY_STATUS)) {
			  // The stored string must be a PlaylistStatus constant name; valueOf throws on any
			  // other value.
			  status = PlaylistStatus.valueOf(settings.getString(SETTINGS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		  }
	  }
	  
	  return status;
  }
  
  // getter for the action prefix. Any intents we handle must be prefixed with this value.
  public static String getActionPrefix() {
	  return ACTION_PREFIX;
  }
  
  // setter for the current playlist
  static void setCurrentPlaylist(Playlist playlist) {
	  currentPlaylist = playlist;
  }
  
	public Podcast_1620301669_43dded26cb_PlaylistManager() {
		super("Podcast_1620301669_43dded26cb_PlaylistManager");
	}

  // convenience method to save a playlist
  private void savePlaylist(Playlist playlist, String filename) {
	  // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	  // broadcast.
	  if (playlist != null && filename != null && !"".equals(filename)) {
		  setStatus(PlaylistStatus.SAVING);
		  
		  playlistStore = new Playlist.PlaylistLoader(playlist);
		  if (playlistStore != null) {
			  
			  try {
				  playlistStore.save(this, filename);
				  setStatus(PlaylistStatus.SAVED);
				  broadcastPlaylistSaved(filename);
				  // Returning here keeps a successful save out of the error path below.
				  return;
			  } catch (IOException ioe) {
				  ioe.printStackTrace();
				  // fall through
			  }
		  } else {
			  return;
		  }
	  }
	  
	  // we should only get here if something failed when trying to save
	  setStatus(PlaylistStatus.ERROR_SAVING);
	  broadcastError(filename, null);
  }

  // convenience method for setting and writing the current status
  private void setStatus(PlaylistStatus status) {
	  this.status = status;
	  
	  // commit writes synchronously, so a readStatus right after this already sees the new value.
	  writeStatus(SETTINGS_KEY_STATUS, status);
  }
  
  // broadcasts via local broadcast manager that a playlist has been saved to file
  private void broadcastPlaylistSaved(String filename) {
	  Intent broadcastIntent = new Intent();
	  
	  broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
	  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	  
	  broadcastManager.sendBroadcast(broadcastIntent);
  }

  // convenience method for writing to settings file
  private void writeStatus(String key, PlaylistStatus value) {
	  SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
	  if (settings != null) {
		  SharedPreferences.Editor editor = settings.edit();
		  if (editor != null) {
				  editor.putString(key, value.name());
				  editor.commit();
		  }
	  }
  }
  
  // broadcasts an error when handling a playlist
  private void broadcastError(String filename, String playlistId) {
	  Intent broadcastIntent = new Intent();
	  
	  broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
	  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	  // Reports whatever status was set last, so callers must call setStatus before broadcasting.
	  broadcastIntent.putExtra(EXTRA_STATUS, status.name());

	  if (filename != null) {
		  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	  }
	  
	  if (playlistId != null) {
		  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	  }
	  
	  broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  // getter for the current playlist
  static Playlist getCurrentPlaylist() {
	  return currentPlaylist;
  }
  
  // whether the recorded status says the playlist is being expanded
  static boolean isExpanding(ContextWrapper contextWrapper) {
	  PlaylistStatus status = readStatus(contextWrapper);
	  
	  return status == PlaylistStatus.EXPANDING;
  }

  // whether the recorded status says the playlist is being loaded or expanded
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
	  PlaylistStatus status = readStatus(contextWrapper);
	  
	  return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  // whether the recorded status says the playlist is being saved or expanded
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
	  PlaylistStatus status = readStatus(contextWrapper);
	  
	  return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
@Override
  public void onCreate() {
	  super.onCreate();
  
	  // All broadcast helpers use this manager, so they work only after onCreate.
	  broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
	  // A save in progress is not cancelled, so the file write can complete. A running load is
	  // marked cancelled, and the expander is cancelled in any state.
	  if (status != PlaylistStatus.SAVING) {
		  if (playlistStore != null) {
			  if (playlistStore.isPending() || playlistStore.isRunning()) {
				  playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			  }
		  }
	  }
	  
	  if (playlistExpander != null) {
		  if (playlistExpander.isPending() || playlistExpander.isRunning()) {
			  playlistExpander.cancel();
		  }
	  }
	  
	  super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
	  if (intent != null) {
		  final String action = intent.getAction();
		  if (ACTION_LOAD_PLAYLIST.equals(action)) {
			  String filename = null;
			  long maxAgeMillisecs = 0;
			  Playlist playlist = null;
			  Intent broadcastIntent;
			  
			  setStatus(PlaylistStatus.LOADING);
			  
			  filename = intent.getStringExtra(EXTRA_FILENAME);
			  // One day, used only when the intent carries no max age.
			  maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			  
			  if (filename != null && !"".equals(filename)) {
				  playlist = loadPlaylist(filename, maxAgeMillisecs);
				  
				  // Cancellation wins over the result, even if the playlist did load.
				  if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
					  setStatus(PlaylistStatus.CANCELLED_LOADING);
					  broadcastError(filename, null);
					  return;
				  }
				  
				  if (playlist != null) {
					  if (playlist != null) {
						  broadcastIntent = new Intent();
						  broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						  currentPlaylist = playlist;
						  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						  
						  broadcastManager.sendBroadcast(broadcastIntent);
					  }
				  } else {
					  broadcastIntent = new Intent();
					  broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					  // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
					  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					  
					  broadcastManager.sendBroadcast(broadcastIntent);
					  
					  return;
				  }
			  } else {
				  // Reached when the filename is missing or empty.
				  setStatus(PlaylistStatus.ERROR_LOADING);
				  broadcastError(filename, null);
			  }
		  } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			  setStatus(PlaylistStatus.EXPANDING);
			  
			  int filesResId;
			  int titlesResId;
			  int descriptionsResId;
			  int trackTypesResId;
			  
			  boolean saveAfterExpanding;
			  
			  Playlist currentPlaylist;
			  Resources resources;
			  
			  String filename;
			  String playlistId;
			  
			  Playlist playlist = null;
			  
			  // Expanding needs a playlist that was loaded earlier or set through
			  // setCurrentPlaylist.
			  if (Podcast_1620301669_43dded26cb_PlaylistManager.currentPlaylist == null) {
				  setStatus(PlaylistStatus.ERROR_EXPANDING);
				  broadcastError(null, null);
				  return;
			  } else {
				  currentPlaylist = Podcast_1620301669_43dded26cb_PlaylistManager.currentPlaylist;
				  playlistId = currentPlaylist.id;
				  
			  }
			  
			  // All four resource ids must be supplied; getStringArray throws
			  // Resources.NotFoundException for id 0.
			  filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			  titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			  descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			  trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			  
			  filename = intent.getStringExtra(EXTRA_FILENAME);
			  // A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
			  saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			  
			  if (cancelled) {
				  playlist = null;
				  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				  broadcastError(null, playlistId);
				  return;
			  } else {
				  if (currentPlaylist != null) {
					  resources = getResources();
					  if (resources != null) {
						  // Only the id and title go to the constructor; the remaining properties
						  // are copied below.
						  playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
						  if (playlistExpander != null) {
							  String[] files = resources.getStringArray(filesResId);
							  String[] titles = resources.getStringArray(titlesResId);
							  String[] descriptions = resources.getStringArray(descriptionsResId);
							  String[] trackTypes = resources.getStringArray(trackTypesResId);
							  
							  // copy the playlist's properties to the expander
							  playlistExpander.author = currentPlaylist.author;
							  playlistExpander.imageUrl = currentPlaylist.imageUrl; 
							  playlistExpander.description = currentPlaylist.description;
							  playlistExpander.link = currentPlaylist.link;
							  
							  Playlist.PlaylistBuilder expander = playlistExpander.addTracks(files, titles, descriptions, trackTypes);
							  playlist = expander.build();
						  }
					  }
				  }
			  }
			  
			  // Cancellation of the expander is checked before its result is used.
			  if (playlistExpander != null && playlistExpander.isCancelled()) {
				  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				  broadcastError(null, playlistId);
				  return;
			  } else if (playlist != null) {
				  setStatus(PlaylistStatus.EXPANDED);
				  
				  // AudioService receives the expanded playlist; the static field is replaced
				  // with it below.
				  AudioService.onPlaylistExpanded(playlist);
				  
				  if (playlist != null) {
					  Intent broadcastIntent = new Intent();
					  broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					  Podcast_1620301669_43dded26cb_PlaylistManager.currentPlaylist = playlist;
					  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					  
					  broadcastManager.sendBroadcast(broadcastIntent);
				  }
				  
				  if (saveAfterExpanding) {
					  // Runs after the EXPANDED broadcast; savePlaylist sets its own status and
					  // sends its own broadcast.
					  savePlaylist(playlist, filename);
				  }
			  } else {
				  setStatus(PlaylistStatus.ERROR_EXPANDING);
				  broadcastError(null, playlistId);
			  }
		  } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			  setStatus(PlaylistStatus.SAVING);
			  
			  String filename;
			  filename = intent.getStringExtra(EXTRA_FILENAME);
			  
			  // This saves the static currentPlaylist, since no local variable of that name is in
			  // scope in this branch.
			  savePlaylist(currentPlaylist, filename);
		  } else if (ACTION_CANCEL.equals(action)) {
			  // cancellation is handled in onStartCommand
		  }
	  }
  }

  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	  if (intent != null) {
		  final String action = intent.getAction();
		  if (ACTION_CANCEL.equals(action)) {
			  // onStartCommand runs on the main thread as soon as the intent arrives, while
			  // onHandleIntent works through its queue. Setting the flag here lets a cancel reach
			  // work already in progress.
			  cancelled = true;
			  
			  if (playlistStore != null && status != PlaylistStatus.SAVING) {
				  playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			  }
			  
			  if (playlistExpander != null) {
				  playlistExpander.cancel();
			  }
			  
			  stopSelf();
		  }
	  }
	  
	  // The cancel intent is still queued, and onHandleIntent ignores it.
	  return super.onStartCommand(intent, flags, startId);
  }
}

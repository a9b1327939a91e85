/*
 * Shows one podcast episode taken from a shared playlist and drives its playback and offline
 * caching. onStart loads the track, binds AudioService and AudioCacheService, and registers three
 * LocalBroadcastManager receivers; onStop saves the cache, unbinds both services and unregisters
 * the receivers. loadTrack is the central step: it sets trackIndex, fills the header and
 * description, restores the saved seek position and refreshes buttons and menus. Play actions
 * choose between playing a local file, playing a cached copy, streaming, or downloading first.
 * Receivers act only when a broadcast concerns the shown track, matched by URI or by playlist and
 * index, and menu items follow the cache status of that track's URI.
 */
package com.LanmeRo.Best;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Activity for podcast episodes.
 */
public class Podcast_1620301762_12924d02fc_Episode extends AndromoActivity {
	/**
	 * Fixed at true, so download, cancel and delete entries depend only on the cache service, the
	 * playlist and the cache status.
	 */
	private static final boolean downloadEnabled = true;
	/**
	 * Static, so every instance shares one helper; isParentReachable asks it about the "material"
	 * key.
	 */
	private static final AndromoActivity.ActivityHelper navHelper = new AndromoActivity.ActivityHelper();

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioService audioService;
	/**
	 * Set only once onServiceConnected gets a non-null service reference, and cleared on
	 * disconnect and in onStop.
	 */
	private boolean audioBound;
	/**
	 * Set as soon as bindService is called, so a second onStart before the connection arrives does
	 * not bind again; onStop unbinds when either this or audioBound is set.
	 */
	private boolean audioBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Unlike audioBound, this becomes true on connection even when the binder's reference is null.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Next visibility for the blink runnable; it flips on every tick, so the current-time text
	 * alternates between shown and hidden.
	 */
	private boolean statusBlinkVisible;
	/**
	 * -1 means not yet resolved; onCreate looks the id up once and loadTrack reads it afterwards.
	 */
	int themeId = -1;
	/**
	 * Index of the shown item in playlist, -1 while none is shown; only loadTrack changes it,
	 * after getItem succeeds, and it is saved under "Track" across recreation.
	 */
	private int trackIndex = -1;
	private boolean showShareOption = true;
	/**
	 * Mode used by the play button and the context-menu play entry; onStart replaces this default
	 * with the stored preference.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Created with the activity, so posted runnables run on its thread; used for the delayed
	 * status refresh after a deletion.
	 */
	private final Handler handler = new Handler();
	private Playlist playlist;
	private int toolbarColor;
	/**
	 * Color.WHITE is 0xFFFFFFFF, so the mask leaves 0xDFFFFFFF: white with alpha 0xDF (223 of
	 * 255). applyTintColor overwrites it.
	 */
	private int tintColor = Color.WHITE & 0xDFFFFFFF;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Both listeners are kept as fields so updatePlayPauseButtons can swap the buttons area's
	 * click handler between them.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * These four items are captured in onCreateOptionsMenu and stay null until the menu exists,
	 * which is why every update checks them first.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private LocalBroadcastManager localBroadcastManager;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private View buttonsView;
	private TextView statusText;

	/**
	 * Reconciles this screen's playlist with the service's once bound. Without a service playlist,
	 * ours is handed over; with the same playlist, the service's instance is adopted; with a
	 * different one, ours replaces it only when the service is not preparing, playing or paused,
	 * so other playback is not cut off.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)(binder.serviceReference.get());
			if (audioService != null) {
				audioBound = true;
				updateSeekBar();
				if (playlist != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						// The same player type 2 goes out with every play intent and is required
						// by the STATE_CHANGED check in AudioServiceReceiver.
						audioService.playerType = 2;
					}
					else {
						if (playlist.isSameAs(currentPlaylist)) {
							// Adopting the service's instance makes getCurrentIndex and
							// playbackState read the service's live values from then on.
							playlist = currentPlaylist;
						}
						else if ((currentPlaylist.playbackState != AudioService.PlaybackState.Preparing) && (currentPlaylist.playbackState != AudioService.PlaybackState.Playing) && (currentPlaylist.playbackState != AudioService.PlaybackState.Paused)) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					// Forces onPrepareOptionsMenu to run again now that the service can decide the
					// go-to-current-track item.
					supportInvalidateOptionsMenu();
					// When the service is paused on the shown track, stopStatusBlink starts the
					// blink timer, matching the Paused branch of syncPlaybackState.
					if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
						AudioItem currentTrack = playlist.getCurrentItem();
						if ((currentTrack != null) && currentTrack.isSameAs(audioService.getCurrentItem())) {
							stopStatusBlink();
						}
					}
				}
				else {
					// With no playlist of its own, the activity takes the service's playlist only
					// if it holds items, has player type 2, and was recorded for this class (full
					// name equal, or containing the stored fragment), then shows the service's
					// current track.
					Playlist currentPlaylist = audioService.getPlaylist();
					if ((currentPlaylist != null) && (currentPlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
						String activityClassName = Podcast_1620301762_12924d02fc_Episode.this.getClass().getName();
						if (activityClassName.equals(currentPlaylist.className) || activityClassName.contains(currentPlaylist.classNameFragment)) {
							playlist = currentPlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Selects and preloads the two cache files, then, for a loaded track, shows its cache status,
	 * restores its saved position when needed and refreshes the menu items.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)(binder.serviceReference.get());
			cacheBound = true;
			if (audioCacheService != null) {
				// onStart repeats these two calls when the service is already bound, so the same
				// files are selected on every start.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preload("Podcast_1620301762_12924d02fc_cache.dat");
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						updateCacheStatus(currentItem.uri);
						// The saved cache position is restored only when the service is not on
						// this track. Example: the service plays index 3 of the same playlist
						// while trackIndex is 5, so index 5's saved progress is shown; on a match
						// updateSeekBar shows the live position instead.
						boolean needSeekRestore = ((audioService == null) || !playlist.isSameAs(audioService.getPlaylist()) || (audioService.trackIndex != trackIndex));
						if (needSeekRestore) {
							restoreSeekPosition(currentItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Polls the live position once per second while the service plays. It reschedules itself
	 * through seekBar.postDelayed only while isPlaying holds, so pausing, stopping or onStop
	 * nulling seekBar ends the loop; the bar is updated only when the service is on the shown
	 * track.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			SeekBar sb = seekBar;
			if (sb != null) {
				if ((audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
					boolean playlistMatch = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
					boolean trackMatch = ((playlistMatch) && (audioService.trackIndex == trackIndex));
					if (trackMatch) {
						int position = audioService.getPosition();
						if (position > 0) {
							sb.setProgress(position);
							setCurrentTime(TimeFormatter.formatTime(position));
						}
						else {
							sb.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						if (sb != null) {
							sb.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		}
	};

	/**
	 * Each tick of the BlinkTimer shows or hides the current-time text according to
	 * statusBlinkVisible and then flips that flag.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isParentReachable() {
		// Depends on navHelper and the "material" key; the answer decides whether the toolbar's up
		// navigation is offered.
		boolean parentReachable = navHelper.isReachable(this, "material");
		return parentReachable;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		// finish() runs before the default handling, so the activity closes even when the base
		// class would do something else on back.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
			// STOP is sent only when the service holds this playlist, so stopping here never ends
			// playback that another screen started.
			case R.id.stop: {
				if (isPlaylistPlaying()) {
				   Intent intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			// Shares "title (artist, album, date) uri" wrapped in R.string.listening_to. Example:
			// title "Ep 1", artist "A", album "B", no date gives "Ep 1 (A, B) uri". With no
			// playlist the activity title is shared; with a playlist but no item at trackIndex the
			// text is empty.
			case R.id.share: {
				String description = "";
				String action = "android.intent.action.SEND";
				String type = "text/plain";
				String text = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						description = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean hasArtist = ((artist != null) && (artist.length() > 0));
						boolean hasAlbum = ((album != null) && (album.length() > 0));
						boolean hasDate = ((date != null) && (date.length() > 0));
						// The bracket is added only when at least one of artist, album or date is
						// present; an unparseable date is silently left out.
						if (hasArtist || hasAlbum || hasDate) {
							description = description + " (";
							if (hasArtist) {
								description += artist;
								if (hasAlbum) description += ", " + album;
								if (hasDate) {
									Date epDate = DateParser.parse(date);
									if (epDate != null) {
										description = description + ", " + DateUtils.formatDateTime(this, epDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum) {
								description += album;
								if (hasDate) {
									Date epDate = DateParser.parse(date);
									if (epDate != null) {
										description = description + ", " + DateUtils.formatDateTime(this, epDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate) {
								Date epDate = DateParser.parse(date);
								if (epDate != null) {
									description += DateUtils.formatDateTime(this, epDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							description += ")";
						}
						description += " ";
						description += audioItem.uri;
					}
					text = description;
				}
				Intent shareIntent = new Intent(action);
				shareIntent.setType(type);
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
				startActivity(shareIntent);
				return true;
			}
			case R.id.download: {
				// A bound cache service is called directly; otherwise the request travels as a
				// DOWNLOAD intent with AUTOPLAY false, which also starts the service.
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUrl(), false);
				}
				else {
					Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download: {
				// Cancel has no intent fallback: when the cache service is unbound nothing
				// happens.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			}
			case R.id.delete: {
				// Same bound-or-intent pattern as download, here sending a DELETE intent for the
				// shown URI.
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentUrl());
				}
				else {
					Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
			 return true;
			}
			case R.id.goto_current_track: {
				// Every path that reaches the Toast has replaced the 0 with a real string id.
				int errorStringId = 0;
				if (playlist != null) {
					// The playlist's current index is the track being played, which may differ
					// from trackIndex; loading it switches the screen to that track.
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						loadTrack(index);
						return true;
					}
					else {
						errorStringId = R.string.no_current_track;
					}
				}
				else {
					errorStringId = R.string.error_no_playlist;
				}
				Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.rewind: {
				if (isPlaylistPlaying()) {
					// The service restarts its current track; the saved progress cleared below
					// belongs to the playlist's current item, not necessarily the shown one.
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
					}
					SeekBar sb = getSeekBar();
					if (sb != null) {
						// The visible bar and time reset only when the service is on the shown
						// track, since otherwise they show a different track.
						if (isCurrentTrackPlaying()) {
							sb.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Cached here so onPrepareOptionsMenu, updateMenuItems and updateGoToCurrentTrackItem can
		// toggle visibility without searching the menu.
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// With sharing enabled the share item is pinned to the toolbar with the share icon;
		// otherwise it is removed from the inflated menu.
		if (showShareOption) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * True when the playlist's current (playing) index equals the shown index.
	 */
	private boolean isCurrentTrackSelected() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True when the service holds this playlist and sits on the shown index, whatever its play
	 * state; callers add isPlaying or isPaused when the state matters.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
	}

	/**
	 * Only checks that the service holds this playlist; the track may be any of its items.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to item appears only when the service holds this playlist, a current index
		// exists, and that index differs from the shown track.
		if (goToCurrentTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean visible = (playlist.isSameAs(audioService.getPlaylist()));
				int playingIndex = playlist.getCurrentIndex();
				if (playingIndex == -1) visible = false;
				if (playingIndex == trackIndex) visible = false;
				goToCurrentTrackItem.setVisible(visible);
			}
			else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		// isDownloadable means a remote item not yet in the cache; download then also needs
		// canDownload, cancel needs a queued or running download, and delete needs a cached copy.
		if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
			String uri = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = ((item != null) && item.isRemote() && !audioCacheService.isAvailable(uri));

			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isAvailable(getCurrentUrl()));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds the long-press menu for the play, pause and buttons views. Ids 11 to 19 are the ones
	 * onContextItemSelected handles; the header is always set, but items need a bound cache
	 * service and a playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService == null) return;
		if (playlist == null) return;

		AudioItem item = playlist.getItem(trackIndex);

		// A local item or one already cached can be played at once, so only play, pause and stop
		// are offered; otherwise the download, cancel and stream options apply.
		if ((item == null) || !item.isRemote() || audioCacheService.isAvailable(getCurrentUrl())) {
			if (audioService == null) {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else {
				// Play shows unless the shown track is the one actually playing, and pause only
				// when it is; stop also covers the paused state.
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}
		else {
			// Both download entries share canDownload, so they vanish together once the file is
			// queued, downloading, downloaded or playing.
			if (downloadEnabled && canDownload(getCurrentUrl())) {
				addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentUrl())) {
				addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			// Streaming is offered for any status other than STREAMING, DOWNLOADING, DOWNLOADED,
			// PLAYING and PAUSED; a QUEUED item can still be streamed.
			boolean isStreamable = false;
			String uri = getCurrentUrl();
			if (audioCacheService != null) {
				CacheItem.CacheState status = audioCacheService.getStatus(uri);
				if ((status != CacheItem.CacheState.STREAMING) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING) && (status != CacheItem.CacheState.PAUSED)) {
					isStreamable = true;
				}
			}
			if (isStreamable) {
				addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
			}
			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		// Rewind is offered only when the bar has moved past 0.
		if (seekBar != null) {
			if (seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			}
		}
		if (audioCacheService.isAvailable(getCurrentUrl())) {
			addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
		}
	} 

	/**
	 * Skips ids already present in the menu, so no entry is added twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int stringId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, stringId);
		}
	}

	/**
	 * Handles the context ids added in onCreateContextMenu; each branch mirrors the matching
	 * options-menu action where one exists.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 17: { // stop
				if (isPlaylistPlaying()) {
					Intent intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case 16: { // pause
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			}
			case 15: { // play
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				return true;
			}
			case 12: { // download
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUrl(), false);
				}
				else {
					Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 13: { // cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			}
			// Download and play hands the cache a PendingIntent built for this playlist and index,
			// so playback can begin when the download finishes. A fresh request code from
			// RequestCodes.next() keeps it from matching an earlier PendingIntent, which the
			// system would otherwise reuse.
			case 11: { // download and play
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast_1620301762_12924d02fc.getPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(getCurrentUrl(), false, true, pendingIntent);
						}
						else {
							Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
							intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
							intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			case 14: { // stream
				// Forces streaming whatever playMode the preferences chose.
				PlayerType mode = PlayerType.STREAM;
				startPlayback(mode);
				getActivityTitleForAnalytics();
				return true;
			}
			case 19: { // delete
				if (audioCacheService != null) {
					audioCacheService.deleteCache((getCurrentUrl()));
				}
				else {
					Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;
			}
			case 18: { // rewind
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
					}
					SeekBar sb = getSeekBar();
					if (sb != null) {
						if (isCurrentTrackPlaying()) {
							sb.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
	 // Fixed label reported as this screen's activity type.
	 return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
	 return getString(R.string.Podcast_1620301762_12924d02fc_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner into contentAdLayout, as onCreate also does.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

	 super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1620301762_12924d02fc_activity_title);

		// The controls layout is inflated into the stub's place; -1 equals View.NO_ID, so the
		// inflated view keeps the id from its own layout. If inflation returns null the stub is
		// hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons for a context menu is what lets a long press open the play
			// and download menu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (themeId == -1) {
			// Resolved once per instance; loadTrack uses this id when it builds a name from the
			// theme.
			themeId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301762_12924d02fc");
		}

		if (savedInstanceState != null) {
			// The index restored here is the first choice when onStart decides which track to
			// load.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					loadTrack(trackIndex);
				}
			}
		}

		if (playlist != null) {
			if (trackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					// The shared current playlist replaces the field before the intent's
					// TRACK_INDEX is loaded.
					playlist = Podcast_1620301762_12924d02fc_PlaylistManager.getCurrentPlaylist();
					loadTrack(index);
				}
			}
		}

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing Color.WHITE asks applyTintColor to take the text color from the toolbar theme.
		applyTintColor(Color.WHITE);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the "Track" key that onCreate reads back.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes later getIntent calls, such as the one in onStart, see this intent's
			// TRACK_INDEX.
			setIntent(intent);
			Playlist newPlaylist = Podcast_1620301762_12924d02fc_PlaylistManager.getCurrentPlaylist();
			// The field is replaced only by a non-null playlist, so the old one stays when the
			// manager has none.
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast_1620301762_12924d02fc_PlaylistManager.getCurrentPlaylist();
		}

		// trackIndex wins over the intent extra, so a track chosen through the go-to item or a
		// track change survives stop and start. This load runs before the services are bound;
		// their connection callbacks refresh the screen afterwards.
		if (playlist != null) {
			int index = trackIndex;
			if (index != -1) {
				loadTrack(index);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}
		// Reread on every start, so a change made in PodcastPreferences applies once the user
		// returns.
		playMode = PodcastPreferences.getPlayerType(this);

		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			// Binding with BIND_AUTO_CREATE creates the service if needed; the intent also carries
			// player type 2.
			Intent intent = new Intent("com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds; BIND_ADJUST_WITH_ACTIVITY ties its importance to this activity's
			// visibility.
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
		}
		else if (cacheBound) {
			// Already bound, so the file selection and preload that onServiceConnected performs
			// are redone here.
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preload("Podcast_1620301762_12924d02fc_cache.dat");
			}
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls them, so each start registers exactly one of each.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		// Done last so it sees the track loaded above; it returns early while the audio service is
		// still unbound.
		updateSeekBar();
	}

	/**
	 * Returns the shown item's URI, or "" when there is no playlist or trackIndex has no item;
	 * every URI comparison rejects "", so no broadcast matches before a track is loaded.
	 */
	private String getCurrentUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Returns 0 when the bar is missing, so play intents then ask for a start at the beginning.
	 */
	private int getSeekProgress() {
		SeekBar seekBar = getSeekBar();
		int seekPosition = 0;
		if (seekBar != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	private boolean isDownloading(String uri) {
		if (audioCacheService == null) return false;
		return (audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * True only for QUEUED or DOWNLOADING; false when the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) return false;
		boolean isQueuedOrDownloading = false;
		CacheItem.CacheState status = audioCacheService.getStatus(uri);
		isQueuedOrDownloading = (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING);
		return isQueuedOrDownloading;
	}

	/**
	 * False for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and when unbound; any other status,
	 * for example NONE, STREAMING or PAUSED, allows a new download.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) { 
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getStatus(uri);
		boolean isDownloadable = ((status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING));
		return isDownloadable;
	}

	/**
	 * Rejects null and "" before comparing, so an unloaded track never matches.
	 */
	private boolean isCurrentUrl(String uri) {
		return (uri != null) && (uri.length() > 0) && uri.equals(getCurrentUrl());
	}

	private void setStatusMessage(String message) {
		// Looked up lazily because onStop clears statusText; the next call finds the view again.
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void showCacheStatus(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the line; every other status shows the label that
			// CacheItem.CacheState supplies.
			if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY)) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private CacheItem.CacheState getCacheState(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(uri);
		}
		// Reports NONE while the cache service is unbound.
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Uses defaultStatus only when the cache reports NONE. Example: a file never cached but now
	 * playing yields NONE, so the PLAYING default is shown instead.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultStatus) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(uri);
		}
		if (status == CacheItem.CacheState.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(uri);
			showCacheStatus(status);
		}
	}

	private void hideDownloadProgress() {
		// Looked up lazily like the other views, then hidden rather than reset, so its last max
		// and progress remain.
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * A saved progress of 0 puts the seek bar back to 0:00.
	 */
	private void restoreSeekPosition(String uri) {
		if (audioCacheService != null) {
			// The stored value is in the seek bar's units, since every setProgress call on the
			// cache stores a bar or service position.
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0) {
				SeekBar sb = getSeekBar();
				if (sb != null) {
					sb.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
			else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
	}

	private void setCurrentTime(String time) {
		// Found on first use and cached; the blink runnable also reads this field.
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	private SeekBar getSeekBar() {
		// onStop nulls seekBar, so the first call after a restart looks it up again.
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Pauses only when the service holds this playlist and is on the shown index; the cache is
	 * marked PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		boolean isAudioLoaded = false;
		if (audioService != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if ((playlist != null) && playlist.isSameAs(audioServicePlaylist)) {
				if (audioService.trackIndex == trackIndex) isAudioLoaded = true;
			}
		}
		if (audioService == null || playlist == null || !isAudioLoaded) {
			// Nothing of this track is loaded, so there is nothing to pause
		}
		else {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
			}
		    Intent intent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	final private class PlayClickListener implements ImageButton.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	final private class PauseClickListener implements ImageButton.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Unlike restoreSeekPosition this ignores saved progress and always shows 0:00.
	 */
	private void resetSeekBar() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateGoToCurrentTrackItem() {
		if (goToCurrentTrackItem != null) {
			boolean visible = goToCurrentTrackItem.isVisible();
			// Visible when bound, a track is shown, the service holds this playlist, and the
			// playing index is not the shown one; the menu is invalidated only on a change.
			boolean newVisible = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrackSelected();
			if (visible != newVisible) {
				goToCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null) {
			// The whole buttons area acts as a toggle: while playing a tap pauses, otherwise it
			// plays.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			// Exactly one of play and pause is visible at a time.
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Every path first hands this playlist to the service, replacing whatever it held, then picks
	 * one of four routes. Each play intent carries the shown index, player type 2 and SEEK_TO set
	 * to the bar's progress, and that progress is also stored in the cache so the position
	 * survives.
	 */
	private void startPlayback(PlayerType playerType) {
		if ((playlist == null) || !playlist.isValidIndex(trackIndex)) return;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) return;

		if (audioItem.isLocal() || audioItem.isAsset()) {
			// Local files are played directly, without the cache
			Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekProgress();
			intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) {
				audioCacheService.setProgress(audioItem.uri, seekPosition);
			}
			showCacheStatus(CacheItem.CacheState.PLAYING);
			startAudioService(intent);
			return;
		}
		// Live streams and items that are neither local, asset nor remote stop here without
		// sending anything.
		if (audioItem.isLiveStream() || !audioItem.isRemote()) return;

		// Remote playback needs the cache service to decide between cached, streamed and
		// downloaded playback, so without it only a toast is shown.
		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioCacheService.isAvailable(audioItem.uri)) {
			Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekProgress();
			intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(audioItem.uri, seekPosition);
			// A cached file shows STREAMING only when the service is already streaming this same
			// URI, otherwise PLAYING.
			boolean streaming = (audioService != null) && isCurrentUrl(audioService.getCurrentItem().uri) && audioService.isStreaming();
			showCacheStatus(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
			startAudioService(intent);
			return;
		}

		if (playerType == PlayerType.STREAM) {
			Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekProgress();
			intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(audioItem.uri, seekPosition);
			// The reverse of the cached case: PLAYING only when the service is already playing
			// this URI from a file, otherwise STREAMING.
			boolean playingFile = (audioService != null) && isCurrentUrl(audioService.getCurrentItem().uri) && !audioService.isStreaming();
			showCacheStatus(playingFile ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
			startAudioService(intent);
			return;
		}

		// Otherwise download the file first
		if (canDownload(audioItem.uri)) {
			// When canDownload is false, for example while the file is queued or downloading, the
			// click does nothing; a missing external storage shows a toast instead of downloading.
			String uri = audioItem.uri;
			if ((uri != null) && (uri.length() > 0)) {
				if (StorageUtils.isExternalStorageAvailable()) {
					// The bar's position is saved before the download starts, so playback after it
					// can resume from there.
					audioCacheService.setProgress(audioItem.uri, getSeekProgress());
					if (!audioCacheService.startDownload(uri, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void startAudioService(Intent intent) {
		startService(intent);
		// Binding when not bound makes onServiceConnected run and sync the screen; when bound, the
		// seek bar is refreshed at once.
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu directly to the cached items and
	 * invalidates the menu only when one of them changed, so frequent progress broadcasts do not
	 * rebuild it each time.
	 */
	private void updateMenuItems() {
		boolean changed = false;
		if ((audioCacheService != null) && (playlist != null)) {
			String uri = getCurrentUrl();

			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = ((item != null) && item.isRemote() && !audioCacheService.isAvailable(uri));

			if (downloadItem != null) {
					boolean visible = downloadItem.isVisible();
					boolean newVisible = isDownloadable && canDownload(uri);
					if (visible != newVisible) {
						downloadItem.setVisible(newVisible);
						changed = true;
					}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = isDownloadable && isDownloading(uri);
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newVisible = audioCacheService.isAvailable(getCurrentUrl());
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					changed = true;
				}
			}
		}
		else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					changed = true;
				}
			}
		}
		if (changed) {
			supportInvalidateOptionsMenu();  // Causes onPrepareOptionsMenu() to be called
		}
	}
  
	/**
	 * Nothing changes when there is no playlist or the index has no item, so trackIndex always
	 * names a real item or stays -1.
	 */
	private void loadTrack(int newTrackIndex) {
		if (playlist == null) {
			return;
		}
		AudioItem audioItem = playlist.getItem(newTrackIndex);
		if (audioItem == null) {
			return;
		}
		trackIndex = newTrackIndex;
		String epTitle = audioItem.title;
		String epDesc = audioItem.description;
		String epDate = "";
		String dateText = audioItem.date;
		// A parseable date becomes a relative span from now, to the minute; an unparseable one is
		// shown as its raw text, and an empty one hides the date line.
		if ((dateText != null) && (dateText.length() > 0)) {
			Date date = null;
			date = DateParser.parse(dateText);
			Date today = new Date();
			if (date != null) {
				epDate = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				epDate = dateText;
			}
		}

		TextView text = (TextView)findViewById(R.id.title_text);
		if (text != null) {
			text.setText(epTitle);
		}
		text = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The label is 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to
			// R.string.x_of_y.
			String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (text != null) {
				text.setText(trackLabel);
				text.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}
		text = (TextView)findViewById(R.id.date_text);
		if (epDate != null) {
			if (epDate.length() > 0) {
				if (text != null) {
					text.setText(epDate);
					text.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
		}
		else {
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}
		text = (TextView)findViewById(R.id.description_text);
		if (text != null) {
			if (epDesc != null) {
			}
			else {
				// A null description is replaced by R.string.no_description, so the view never
				// keeps the previous episode's text.
				epDesc = getString(R.string.no_description);
			}
			text.setText(epDesc);
		}
		text = (TextView)findViewById(R.id.artist_heading);
		View line = findViewById(R.id.artist_line);
		TextView textArtist = (TextView)findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {
			if (text != null) text.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (textArtist != null) {
				textArtist.setText(artist);
				textArtist.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (text != null) text.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (textArtist != null) {
				textArtist.setVisibility(View.GONE);
			}
		}

		// The status line shows the cache state, and the download bar stays only while this URI is
		// DOWNLOADING.
		updateCacheStatus(audioItem.uri);
		CacheItem.CacheState status = getCacheState(audioItem.uri);
		if (status != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		// The item's duration is in seconds and the bar counts milliseconds: 125 s gives a max of
		// 125000. A duration of 0 leaves the previous max and total text in place.
		if (audioItem.duration > 0) {
			String totalTime = TimeFormatter.formatDuration(audioItem.duration);
			setTotalTime(totalTime);

			// If we have the total time, set the max for the seekbar in milliseconds.  This will be
			// overwritten later if the audio service is playing that file
			SeekBar sb = getSeekBar();
			if (sb != null) {
				sb.setMax(audioItem.duration * 1000);
			}
		}
		// Runs after the max is set, so a saved position within the duration is not clamped to an
		// old, smaller max.
		restoreSeekPosition(audioItem.uri);

		// Refreshes the go-to item, the menu items and the play-state display for the newly shown
		// track.
		updateGoToCurrentTrackItem();
		updateMenuItems();
		syncPlaybackState();
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ResourceHelper.getResourceName(this, themeId)).append(")");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Applies the service's current state to the buttons, seek bar and status line, like the
	 * STATE_CHANGED branch of AudioServiceReceiver, but reads the state directly and does nothing
	 * while unbound.
	 */
	private void syncPlaybackState() {
		if (audioService == null) return;

		boolean isPlaying = audioService.isPlaying();
		updatePlayPauseButtons(isPlaying);

		AudioService.PlaybackState playbackState = audioService.getState();
		if (playbackState == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			startStatusBlink();
			// While playing, a cache status such as STREAMING or DOWNLOADED wins; PLAYING shows
			// only when the cache knows nothing of this URI.
			CacheItem.CacheState status = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
			showCacheStatus(status);
		}
		else if (playbackState == AudioService.PlaybackState.Paused) {
			stopStatusBlink();
			CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
			showCacheStatus(status);
		}
		else if (playbackState == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			startStatusBlink();
			CacheItem.CacheState status = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
			showCacheStatus(status);
		}
		else if (playbackState == AudioService.PlaybackState.Preparing) {
			startStatusBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					// The buffering text appears only for a remote item with no cached copy, since
					// local and cached files do not buffer.
					if (item.isRemote()) {
						boolean isAvailable = ((audioCacheService != null) && audioCacheService.isAvailable(item.uri));
						if (!isAvailable) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}
		
	@Override
	public void onStop() {
		super.onStop();

		// Called first, while audioCacheService is still set, because the unbinding below nulls
		// it.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbinding also covers a bind still pending, so a connection requested in onStart is
		// always released here.
		if (audioBound || audioBindRequested) {
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Clearing these views makes later lookups find them again, and a null seekBar also ends
		// progressUpdater on its next run.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Refreshes the bar from one of two sources: the live service position and duration when the
	 * service is prepared on the shown track, otherwise the progress saved in the cache. It also
	 * reinstalls the drag listener and sets the play and pause buttons.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) return;

		boolean playlistMatch = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
		boolean trackMatch = ((playlistMatch) && (audioService.trackIndex == trackIndex));
		// Prepared on the shown track: the bar's max becomes the service duration, replacing the
		// estimate loadTrack set, and polling starts if playing.
		if (audioService.isPrepared() && trackMatch) {
			int currentPosition = 0;
			seekBar.setMax(audioService.getDuration());
			currentPosition = audioService.getPosition();
			if (currentPosition > 0) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.formatTime(currentPosition));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int totalTime = audioService.getDuration();
			if (totalTime > 0) {
				setTotalTime(TimeFormatter.formatTime(totalTime));
			}
			else {
				setTotalTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			AudioItem item = null;
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
			}
			// Not on this track: the saved position is shown, for example 30000 gives a bar at
			// 30000 and a time formatted from it.
			if ((audioCacheService != null) && (item != null)) {
				int currentPosition = 0;
				currentPosition = audioCacheService.getProgress(item.uri);
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatTime(currentPosition));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else {
				seekBar.setProgress(0);
			}
		}

		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean changedFromUser) {
				if (audioService != null) {
					if (changedFromUser) {
						boolean playlistMatch = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
						boolean trackMatch = ((playlistMatch) && (audioService.trackIndex == trackIndex));
						if (trackMatch) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentUrl(), progress);
						}
					}
				}
			}
		};
		seekBar.setOnSeekBarChangeListener(listener);

		// The pause button shows only when the service is playing the shown track.
		updatePlayPauseButtons(audioService.isPlaying() && trackMatch);
	}

	/**
	 * Starts the blink timer so the current time flashes; used for the paused state.
	 */
	private void stopStatusBlink() {
		if (statusBlinker != null) statusBlinker.start();
	}

	/**
	 * Stops the blink timer and leaves the current time visible; used for playing, stopped and
	 * preparing, and skipped while the time view is still null.
	 */
	private void startStatusBlink() {
		if (statusBlinker != null) {
			if (currentTimeText != null) {
				statusBlinker.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * Follows playback broadcasts from AudioService: state changes, position updates, track
	 * changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			action = intent.getAction();
			if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
				String stateCode = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
				int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");

				// The state applies to this screen only for player type 2, when the playlist's
				// current index is the shown one and the broadcast item matches that current item;
				// any other state resets the bar, shows play and stops blinking.
				if ((playerType == 2) && (playlist != null) && (item != null) && (playlist.getCurrentIndex() == trackIndex) && item.isSameAs(playlist.getCurrentItem())) {
					// stateCode must be the name of a PlaybackState constant; Enum.valueOf throws
					// IllegalArgumentException for any other string and NullPointerException for
					// null.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateCode);
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startStatusBlink();
						CacheItem.CacheState status = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
						showCacheStatus(status);
					}
					else if (playbackState == AudioService.PlaybackState.Paused) {
						stopStatusBlink();
						CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
						showCacheStatus(status);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startStatusBlink();
						CacheItem.CacheState status = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
						showCacheStatus(status);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing) {
						startStatusBlink();
						if (playlist != null) {
							AudioItem shownItem = playlist.getItem(trackIndex);
							if (shownItem != null) {
								if (shownItem.isRemote()) {
									boolean isAvailable = ((audioCacheService != null) && audioCacheService.isAvailable(shownItem.uri));
									if (!isAvailable) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
					// The go-to item is refreshed only when playback is running.
					if (AudioService.PlaybackState.valueOf(stateCode) == AudioService.PlaybackState.Playing) {
						updateGoToCurrentTrackItem();
					}
				}
				else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					startStatusBlink();
				}
			}
			else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				// Matched by URI rather than index, and the position is also written to the cache
				// so a later restore shows it.
				if (isCurrentUrl(fileName)) {
					int seekProgress = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
					SeekBar sb = getSeekBar();
					if (sb != null) {
						sb.setProgress(seekProgress);
						setCurrentTime(TimeFormatter.formatTime(seekProgress));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileName, seekProgress);
					}
				}
			}
			else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
				// When the service moves to another index of this same playlist, the screen
				// follows it.
				if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
					loadTrack(newTrackIndex);
				}
			}
			else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
				// An error changes the status line only while bound; it is not tied to a
				// particular track.
				if (audioService == null) {
				}
				else {
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Reflects download progress, cancellation and errors for the shown URI; broadcasts about
	 * other URIs are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUrl())) {
					long progressBytes = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);
					// With a known total the status shows "x of y" and the bar scales both byte
					// counts through toProgressValue; the bar hides once progress reaches total.
					// An unknown total of 0 shows only the bytes received.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progress = TimeFormatter.toProgressValue(progressBytes);
						int total = TimeFormatter.toProgressValue(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility((progress < total) ? View.VISIBLE : View.GONE);
						}
					}
					else {
						setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					// Progress can change which menu items apply, so they are rechecked on each
					// update; updateMenuItems invalidates only on a change.
					updateMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUrl())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUrl())) {
					String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts for the shown URI: completed or already cached downloads,
	 * deletion, cancellation, errors and status changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
				if (fileName != null) {
					// Only the two cache files selected in the connection callback and in onStart
					// refresh the menu.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1620301762_12924d02fc_cache.dat")) {
						updateMenuItems();
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUrl())) {
					updateMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUrl())) {
					// A finished download hides the bar and shows DOWNLOADED, and the cache entry
					// is marked DOWNLOADED, together with the live position when the service is on
					// this track.
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);
					// The live position is stored with the DOWNLOADED status when the service is
					// playing or paused on this track. -1 marks "not on this track", and then only
					// the status is set.
					if ((audioCacheService != null) && (playlist != null)) {
						int currentPosition = -1;
						if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
							currentPosition = audioService.getPosition();
						}
						if (currentPosition != -1) {
							audioCacheService.setProgressAndStatus(uri, currentPosition, CacheItem.CacheState.DOWNLOADED);
						}
						else {
							audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUrl())) {
					// The deleted message stays for 4500 ms; the runnable then shows the real
					// state, PLAYING or PAUSED from the service, or otherwise the cache status,
					// and rechecks the menu.
					setStatusMessage(context.getString(R.string.status_deleted));
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							if (audioService != null) {
								if (audioService.isPlaying()) {
									CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
									showCacheStatus(status);
								}
								else if (audioService.isPaused()) {
									CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
									showCacheStatus(status);
								}
								else {
									if (audioCacheService != null) {
										CacheItem.CacheState status = audioCacheService.getStatus(getCurrentUrl());
										showCacheStatus(status);
									}
								}
							}
							else {
								if (audioCacheService != null) {
									CacheItem.CacheState status = audioCacheService.getStatus(getCurrentUrl());
									showCacheStatus(status);
								}
							}
							updateMenuItems();
						}
					};
					if (handler != null) {
						handler.postDelayed(runnable, 4500);
					}
					String message = context.getString(R.string.downloaded_file_deleted);
					Toast.makeText(Podcast_1620301762_12924d02fc_Episode.this, message, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUrl())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUrl())) {
					String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentUrl())) {
					// A missing status leaves the display unchanged.
					String statusName = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
					if (statusName != null) {
						// The same valueOf rule applies: statusName must name a CacheState constant.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
						showCacheStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int headerColor, int bodyTextColor) {
		// A white header keeps the default backgrounds; any other color paints the controls and
		// the episode header to match the toolbar.
		if (headerColor != Color.WHITE) {
			toolbarColor = headerColor;
			LinearLayout playerControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (playerControlsLayout != null) {
				playerControlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout trackInfoLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (trackInfoLayout != null) {
				trackInfoLayout.setBackgroundColor(toolbarColor);
			}
		}
		// The body text color sets the tint of the controls and time texts.
		applyTintColor(bodyTextColor);
	}

	private void applyTintColor(int tint) {
		int newTintColor = Color.WHITE;
		// Color.WHITE means the theme is used: the toolbar theme's text color is taken when the
		// attribute resolves, and a result of 0 keeps the previous tintColor. Any other color is
		// used as given.
		if (tint == Color.WHITE) {
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, com.LanmeRo.Best.R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				newTintColor = ThemeUtils.getTextColor(this, toolbarThemeId);
				tintColor = newTintColor;
			}
		}
		else {
			tintColor = tint;
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN keeps each icon's shape and fills it with the tint; the same color then goes
			// to the time, status, track and date texts.
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		text = (TextView)findViewById(R.id.status_text);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		text = (TextView)findViewById(R.id.track_text);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		text = (TextView)findViewById(R.id.date_text);
		if (text != null) {
			text.setTextColor(tintColor);
		}
	}
}

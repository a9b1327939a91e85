/*
 * Shows one podcast episode with its details and playback controls, and keeps that view in step
 * with an audio playback service and an audio cache service. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes all of it. Player, cache and
 * downloader events arrive through those receivers and are filtered against getCurrentFile(),
 * which is derived from the shared playlist and trackIndex fields. The results update the seek
 * bar, status text, play/pause buttons, download progress and menu items. User actions call a
 * bound service directly when one is connected, and otherwise start the service with an action
 * intent.
 */
package com.LanmeRo.Best;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

public class Podcast_1620301735_bc1c0bb102_Episode extends AndromoActivity {
	/**
	 * Every branch except LOADED compares the broadcast uri with getCurrentFile(), so events for
	 * other episodes are ignored. The non-empty check stops an empty uri from matching the "" that
	 * getCurrentFile returns when no track is loaded.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
				// LOADED carries a cache file name rather than an episode uri, so it is matched
				// against the two cache files that the binding and onStart hand to setCurrentFile
				// and preload.
				if (filename != null  &&  (filename.equals("audio_cache.dat")  ||  filename.equals("Podcast_1620301735_bc1c0bb102_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fileUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fileUri != null  &&  fileUri.length() > 0)
				{
					if (fileUri.equals(getCurrentFile()))
						updateMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action)
					||  "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// DOWNLOADED and ALREADY_IN_CACHE are handled the same way. The progress bar is
				// hidden and the status is persisted through saveCacheStatus, which also stores
				// the playback position when the service is playing or paused on this track.
				String fileUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fileUri != null  &&  fileUri.length() > 0)
				{
					if (fileUri.equals(getCurrentFile()))
					{
						hideDownloadProgress();
						updateMenuItems();
						setStatusState(CacheItem.CacheState.DOWNLOADED);
						saveCacheStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fileUri != null  &&  fileUri.length() > 0)
				{
					if (fileUri.equals(getCurrentFile()))
					{
						// The deleted message stays up for 4.5 s, then the runnable recomputes the
						// status. A playing or paused service wins over the cache status, and the
						// cache status is used when there is no audio service. If both services
						// are gone, the message stays and only the menu is refreshed.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							handler.postDelayed(new Runnable() {
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
											setStatusState(CacheItem.CacheState.PLAYING);
										else if (audioService.isPaused())
											setStatusState(CacheItem.CacheState.PAUSED);
										else if (cacheService != null)
											setStatusState(cacheService.getStatus(getCurrentFile()));
									}
									else if (cacheService != null)
										setStatusState(cacheService.getStatus(getCurrentFile()));
									updateMenuItems();
								}
							}, 4500);
						}

						Toast
						.makeText(Podcast_1620301735_bc1c0bb102_Episode.this,
								  context.getString(R.string.downloaded_file_deleted),
								  Toast.LENGTH_LONG)
								  .show();										
					}
				}									
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fileUri != null  &&  fileUri.length() > 0)
				{
					if (fileUri.equals(getCurrentFile()))
					{
						setStatusState(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fileUri != null  &&  fileUri.length() > 0)
				{
					if (fileUri.equals(getCurrentFile()))
					{
						String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
						// A non-empty error text is shown through the error_message format.
						// Otherwise the generic ERROR label is shown.
						if (message != null  &&  message.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, message));
						else
							setStatusState(CacheItem.CacheState.ERROR);
						updateMenuItems();
					}
				}									
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileUri = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				if (fileUri != null  &&  fileUri.length() > 0)
				{
					if (fileUri.equals(getCurrentFile()))
					{
						String status = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
						if (status != null)
						{
							// valueOf throws if STATUS is not the exact name of a CacheState
							// constant, so the sender must put the enum name in this extra.
							CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
							setStatusState(cacheState);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the downloader's progress, cancel and error events for the displayed file. The
	 * filter built in onStart also lets through the downloader's DOWNLOADED action, which has no
	 * branch here and is ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fileUri != null  &&  fileUri.length() > 0)
				{
					if (fileUri.equals(getCurrentFile()))
					{
						// A missing extra reads as 0. A total of 0 therefore sends the code down
						// the count-only branch, which leaves the progress bar as it was.
						long progress = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);
						if (totalBytes > 0)
						{
							setStatusMessage(TimeFormatter.formatProgress(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							// Both byte counts pass through the same TimeFormatter.toProgressValue
							// call before reaching the int-based ProgressBar. setDownloadProgress
							// hides the bar once value reaches maximum.
							int value = TimeFormatter.toProgressValue(progress);
							int maximum = TimeFormatter.toProgressValue(totalBytes);
							setDownloadProgress(value, maximum);
						}
						else
							setStatusMessage(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
						updateMenuItems();
					}
				}
			}
			else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fileUri != null  &&  fileUri.length() > 0)
				{
					if (fileUri.equals(getCurrentFile()))
					{
						setStatusState(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fileUri != null  &&  fileUri.length() > 0)
				{
					if (fileUri.equals(getCurrentFile()))
					{
						String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
						if (message != null  &&  message.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, message));
						else
							setStatusState(CacheItem.CacheState.ERROR);
						hideDownloadProgress();
						updateMenuItems();
					}
				}									
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
				int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");

				// The state applies to this screen only when the service uses player type 2 (the
				// type this activity assigns), the playlist's current index is this screen's
				// track, and the broadcast item matches that playlist entry. Any other state
				// change means this track is not the one playing, so the controls drop back to
				// idle.
				if (playerType == 2
						&& playlist != null
						&& currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// stateName must be the name of a PlaybackState constant, because valueOf
					// rejects anything else.
					showPlaybackState(AudioService.PlaybackState.valueOf(stateName));

					boolean isPlaying = AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing;
					// Playing can move the playlist's current index, which decides whether the
					// go-to-current-track item should appear.
					if (isPlaying)
						updateGotoItem();
				}
				else
				{
					resetSeekBar();
					updatePlayButtons(false);
					stopBlink();
				}
			}
			else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action))
			{
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				// Only positions for the displayed file move the seek bar. The position is also
				// stored in the cache so that restoreSeekProgress can bring it back later.
				if (isCurrentFile(uri))
				{
					int seekPosition = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						String positionDisplay = TimeFormatter.formatTime(seekPosition);
						setCurrentTime(positionDisplay);
					}

					if (cacheService != null)
						cacheService.setProgress(uri, seekPosition);
				}
			}
			else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Now-playing text is not displayed.
			}
			else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action))
			{
				// The screen follows the service to a new track only while the service plays this
				// activity's playlist. The -1 default passes the inequality, and loadTrack returns
				// without effect when getItem yields null.
				int newTrackIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex  &&  audioService != null  &&  playlist != null  &&  playlist.isSameAs(audioService.getPlaylist()))
					loadTrack(newTrackIndex);
			}
			else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
				{
					// The error is shown only when the playback service is bound.
					setStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	public class AudioCacheServiceBinding
		implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder hands out the service through serviceReference.get(), which may yield
			// null. cacheBound is still set first, so onStop unbinds in either case.
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			if (cacheService != null)
			{
				// The same setCurrentFile/preload pair runs in onStart when the cache is already
				// bound, so the cache files are set up on each start.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.preload("Podcast_1620301735_bc1c0bb102_cache.dat");

				// now that the cache is bound, refresh the displayed cache status
				// and restore the seek position.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						refreshCacheStatus(item.uri);
						// The stored seek position is restored only when the audio service is not
						// on this track. Otherwise the live position from updateSeekBar and
						// progressUpdater is kept, and the stored value would overwrite it.
						boolean currentTrackPlaying = (audioService != null  &&  playlist.isSameAs(audioService.getPlaylist())  &&  audioService.trackIndex == trackIndex);
						if (!currentTrackPlaying)
							restoreSeekProgress(item.uri);
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheService = null;
		}
	}

	public class AudioServiceBinding
		implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null)
				return;

			// serviceBound is set only once a real service is in hand. onStop also unbinds when
			// only serviceBindRequested is set.
			serviceBound = true;
			updateSeekBar();

			if (playlist != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				// There are three cases. If the service has no playlist, it adopts this one with
				// player type 2. If it already holds the same playlist, this activity takes the
				// service's instance, so getCurrentIndex and playbackState read live data. If it
				// holds a different playlist, that playlist is replaced only when it is not
				// preparing, playing or paused.
				if (currentPlaylist == null  ||  currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSameAs(currentPlaylist))
				{
					playlist = currentPlaylist;
				}
				else
				{
					// If a different activity's playlist is currently set in the service,
					// and no track from that activity's playlist is either preparing 
					// to play, currently playing, or paused, then replace that playlist
					// with this activity's playlist, but don't start playing.
					boolean started = (currentPlaylist.playbackState == AudioService.PlaybackState.Preparing ||
							currentPlaylist.playbackState == AudioService.PlaybackState.Playing ||
							currentPlaylist.playbackState == AudioService.PlaybackState.Paused);
					if (!started)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Goto and download visibility depend on audioService and playlist, so the options
				// menu is rebuilt once the service is known.
				supportInvalidateOptionsMenu();

				// If the service is paused on this very item, the time display starts blinking to
				// mark the pause.
				if (audioService != null  &&  playlist.getCurrentIndex() == trackIndex)
				{
					if (audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null  &&  item.isSameAs(audioService.getCurrentItem()))
							startBlink();
					}
				}
			}
			else
			{
				// When this activity has no playlist yet, it takes the service's playlist if that
				// playlist is non-empty, uses player type 2, and its className equals or is
				// contained in this activity's class name. It then shows the service's current
				// track.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null
						&&  currentPlaylist.size() > 0
						&&  audioService.getPlayerType() == 2)
				{
					String activityName = Podcast_1620301735_bc1c0bb102_Episode.this.getClass().getName();
					if (activityName.equals(currentPlaylist.className)  ||  activityName.contains(currentPlaylist.className))
					{
						playlist = currentPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
			audioService = null;
		}
	}

	/**
	 * Static switch for every download-related menu entry; when false the download, cancel and
	 * delete items stay hidden.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * -1 until onCreate resolves the theme resource id.
	 */
	int themeId = -1;
	private static AndromoActivity.ActivityHelper parentNavigator = new AndromoActivity.ActivityHelper();
	/**
	 * Index into playlist of the displayed episode; -1 means none. Only loadTrack changes it, and
	 * only after getItem returned an item. It survives recreation through the "Track" key.
	 */
	private int trackIndex = -1;
	/**
	 * The requested flags are set when bindService is called, so a second onStart does not bind
	 * again before the connection arrives. The bound flags are set in the connection callbacks,
	 * and onStop clears all four.
	 */
	private boolean cacheBound, cacheBindRequested, serviceBound, serviceBindRequested;
	private boolean showShareOption = true;
	
	private Playlist playlist;
	/**
	 * Preferred play mode, reread from PodcastPreferences in each onStart; STREAM until then.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver fileDownloadReceiver;
	private AudioCacheService cacheService;
	private TextView currentTimeText, totalTimeText, statusText;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	/**
	 * Next visibility the blink runnable will apply; it is flipped after each tick.
	 */
	private boolean blinkVisible;
	private ProgressBar downloadProgress;
	private int toolbarColor;
	/**
	 * Created with the activity and used to post the delayed status refresh after a cache
	 * deletion.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for the control icons and texts, replaced by applyControlColor; it keeps this value
	 * only if no color can be resolved.
	 */
	private int controlColor = 0xDFFFFFFF;

	final class PlayClickListener
		implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// Plays in the preferred mode; the analytics title is fetched and its value not used.
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener
		implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Single instances, so updatePlayButtons can swap them on buttonsView whenever the play state
	 * changes.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor)
	{
		// A color of -1 leaves the control and header backgrounds unchanged, but the control tint
		// is still applied through bodyTextColor.
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
			linearLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}

		applyControlColor(bodyTextColor);
	}

	private ServiceConnection audioConnection = new AudioServiceBinding();
	private ServiceConnection cacheConnection = new AudioCacheServiceBinding();

	// Toggles the current time display while blinking.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null)
			{
				// Visibility follows the flag before it flips, so consecutive ticks alternate
				// shown and hidden. stopBlink forces VISIBLE so a hidden state is not left behind.
				if (blinkVisible)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The runnable reposts itself every 1000 ms only while the service is playing, so the
			// loop ends on pause or stop. It also ends once onStop nulls seekBar, because the
			// first check then fails.
			if (seekBar != null &&  audioService != null)
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean currentTrackPlaying = (playlist != null  &&  playlist.isSameAs(audioService.getPlaylist())  &&  audioService.trackIndex == trackIndex);
					if (currentTrackPlaying)
					{
						int position = audioService.getPosition();
						// A zero or negative position is shown as 0:00 with the bar at the start.
						if (position > 0)
						{
							seekBar.setProgress(position);
							String positionDisplay = TimeFormatter.formatTime(position);
							setCurrentTime(positionDisplay);
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items are kept in fields so updateMenuItems and updateGotoItem can toggle them later
		// without inflating the menu again.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		MenuItem item = null;
		// Share is removed entirely when disabled. Otherwise it is pinned to the toolbar with its
		// own icon.
		if (!showShareOption)
			menu.removeItem(R.id.share);
		else
			item = menu.findItem(R.id.share);
		if (item != null)
		{
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Goto appears only when the service plays this playlist, has a current index, and that
		// index differs from the displayed one. For example, service at index 3 and screen at 1
		// shows it; both at 1 hides it.
		if (gotoCurrentItem != null)
		{
			
			if (playlist != null  &&  audioService != null)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int playlistIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(samePlaylist  &&  playlistIndex != -1  &&  playlistIndex != trackIndex);
			}
			else
				gotoCurrentItem.setVisible(false);
		}

		// Without downloads enabled, a cache service and a playlist, all three cache items are
		// hidden. Otherwise download needs a remote, uncached file whose status allows
		// downloading, cancel needs a remote, uncached file that is queued or downloading, and
		// delete needs a remote file already in the cache.
		if (!downloadEnabled  ||  cacheService == null  ||  playlist == null)
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		else
		{
			String currentFile = getCurrentFile();
			boolean currentFileCached = (cacheService != null  &&  cacheService.isAvailable(currentFile));
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null  &&  item.isRemote()  &&  !currentFileCached);
			if (downloadItem != null)
				downloadItem.setVisible(downloadable  &&  isDownloadable(currentFile));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable  &&  isQueuedOrDownloading(currentFile));
			if (deleteItem != null)
				deleteItem.setVisible(item != null  &&  item.isRemote()  &&  cacheService.isAvailable(getCurrentFile()));
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
			
		case R.id.goto_current_track:
			String message = null;
			int playlistIndex = -1;
			if (playlist != null)
			{
				// Jumps to the track the playlist marks as current. A toast explains the case
				// where there is no current index or no playlist.
				playlistIndex = playlist.getCurrentIndex();
				if (playlistIndex != -1)
				{
					loadTrack(playlistIndex);
					return true;
				}
				else
					message = getString(R.string.no_current_track);
			}
			else
				message = getString(R.string.error_no_playlist);

			if (message != null)
				Toast
					.makeText(this, message, Toast.LENGTH_LONG)
					.show();
			return true;

		case R.id.share:
			// The share text is built from the item. With author A, album B and a parseable date
			// it becomes "title (A, B, date) uri"; without the author it becomes "title (B, date)
			// uri"; with only a date it becomes "title (date) uri". A date that fails
			// DateParser.parse is left out, a missing item gives an empty name, and a missing
			// playlist falls back to the activity title.
			String playlistName = getTitle().toString();
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					playlistName = audioItem.title;
					boolean hasAuthor = (audioItem.author != null  &&  audioItem.author.length() > 0);
					boolean hasAlbum = (audioItem.album != null  &&  audioItem.album.length() > 0);
					boolean hasDate = (audioItem.date != null  &&  audioItem.date.length() > 0);
					if (hasAuthor  ||  hasAlbum  ||  hasDate)
					{

						playlistName += " (" + (hasAuthor?  audioItem.author : "");
						if (hasAuthor)
						{
							if (hasAlbum)
								playlistName += ", " + audioItem.album;
							if (hasDate)
							{
								Date episodeDate = DateParser.parse(audioItem.date);
								if (episodeDate != null)
									playlistName += ", " + DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else if (hasAlbum)
						{
							playlistName += audioItem.album;
							if (hasDate)
							{
								Date episodeDate = DateParser.parse(audioItem.date);
								if (episodeDate != null)
									playlistName += ", " + DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else if (hasDate)
						{
							Date episodeDate = DateParser.parse(audioItem.date);
							if (episodeDate != null)
								playlistName += DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
						playlistName += ")";
					}
					playlistName += " ";
					playlistName += audioItem.uri;
				}
				else
					playlistName = "";
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			String text = getString(R.string.listening_to, playlistName);
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			return true;

		case R.id.download:
			// A bound cache downloads directly. Otherwise a DOWNLOAD intent starts the cache
			// service, so the request still goes through while it is unbound. Autoplay is off in
			// both paths.
			if (cacheService != null)
			{
				cacheService.startDownload(getCurrentFile(), false);
			}
			else
			{
				Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;

		case R.id.cancel_download:
			// Cancelling needs the bound cache; there is no intent fallback here.
			if (cacheService != null)
				cacheService.cancelDownload(getCurrentFile());
			return true;

		case R.id.delete:
			if (cacheService != null)
				cacheService.deleteCache(getCurrentFile());
			else
			{
				Intent deleteIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
				startService(deleteIntent);
			}
			return true;

		case R.id.rewind:
			// Rewind acts only when the service plays this playlist. It seeks to 0 and clears the
			// stored progress of the playlist's current item. The seek bar is reset only if that
			// item is the displayed track.
			if (isServiceOnPlaylist())
			{
				audioService.seekTo(0);
				if (cacheService != null  &&  playlist != null)
				{
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null)
						cacheService.setProgress(playlistItem.uri, 0);
				}
				if (getSeekBar() != null)
				{
					if (isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;

		case R.id.stop:
			if (isServiceOnPlaylist())
			{
				// Stop is sent as an intent to the audio service, not as a direct call.
				intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		
		switch (item.getItemId()) {
		// The play, stream and download-and-play cases break out of the switch to reach the
		// analytics call at the end. Every other case returns early.
		case CONTEXT_MENU_INDEX_STREAM:
			// stream regardless of the preferred play mode
			playTrack(PlayerType.STREAM);
			break;

		case CONTEXT_MENU_INDEX_PLAY:
			// play using the preferred play mode
			playTrack(playMode);
			break;

		case CONTEXT_MENU_INDEX_DOWNLOAD_AND_PLAY:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null)
					return true;
				// Android tells PendingIntents apart by their intent and request code, so the code
				// from RequestCodes.next() is part of what identifies this autoplay intent. The
				// cache service receives it so playback can start once the download finishes.
				int requestCode = RequestCodes.next();
				PendingIntent autoPlayIntent = Podcast_1620301735_bc1c0bb102.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
				if (cacheService != null)
					cacheService.enqueueDownload(getCurrentFile(), false, true, autoPlayIntent);
				else
				{
					Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", autoPlayIntent);
					startService(downloadIntent);
				}
			}
			else
				return true;
			break;

		case CONTEXT_MENU_INDEX_DOWNLOAD:
			if (cacheService != null)
				cacheService.startDownload(getCurrentFile(), false);
			else
			{
				Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;

		case CONTEXT_MENU_INDEX_CANCEL_DOWNLOAD:
			if (cacheService != null)
				cacheService.cancelDownload(getCurrentFile());
			return true;

		case CONTEXT_MENU_INDEX_PAUSE:
			// Pause is only sent when the service is on this track.
			if (isCurrentTrackPlaying())
				pausePlayback();
			return true;

		case CONTEXT_MENU_INDEX_STOP:
			if (isServiceOnPlaylist())
			{
				intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case CONTEXT_MENU_INDEX_REWIND:
			if (isServiceOnPlaylist())
			{
				audioService.seekTo(0);
				if (cacheService != null  &&  playlist != null)
				{
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null)
						cacheService.setProgress(playlistItem.uri, 0);
				}
				if (getSeekBar() != null)
				{
					if (isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;

		case CONTEXT_MENU_INDEX_DELETE_CACHE:
			if (cacheService != null)
				cacheService.deleteCache(getCurrentFile());
			else
			{
				Intent deleteIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
				startService(deleteIntent);
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * True when the service holds this activity's playlist, whichever track it is on.
	 */
	private boolean isServiceOnPlaylist()
	{
		boolean result = (audioService != null  &&  playlist != null  &&  playlist.isSameAs(audioService.getPlaylist()));
		return result;
	}
	
	/**
	 * startService keeps the service running after this activity unbinds. The bind is added only
	 * when not yet bound; otherwise the seek bar is just refreshed from the bound service.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
		if (!serviceBound)
		{
			serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}

	// Context menu item ids.
	private static final int CONTEXT_MENU_OPTION_BASE = 10;
	/**
	 * The ids run from 11 for download-and-play up to 19 for delete.
	 */
	private static final int CONTEXT_MENU_INDEX_BASE = CONTEXT_MENU_OPTION_BASE + 1; 
	private static final int CONTEXT_MENU_INDEX_DOWNLOAD_AND_PLAY = CONTEXT_MENU_INDEX_BASE + 0;
	private static final int CONTEXT_MENU_INDEX_DOWNLOAD = CONTEXT_MENU_INDEX_BASE + 1;
	private static final int CONTEXT_MENU_INDEX_CANCEL_DOWNLOAD = CONTEXT_MENU_INDEX_BASE + 2;
	private static final int CONTEXT_MENU_INDEX_STREAM = CONTEXT_MENU_INDEX_BASE + 3;
	private static final int CONTEXT_MENU_INDEX_PLAY = CONTEXT_MENU_INDEX_BASE + 4;
	private static final int CONTEXT_MENU_INDEX_PAUSE = CONTEXT_MENU_INDEX_BASE + 5;
	private static final int CONTEXT_MENU_INDEX_STOP = CONTEXT_MENU_INDEX_BASE + 6;
	private static final int CONTEXT_MENU_INDEX_REWIND = CONTEXT_MENU_INDEX_BASE + 7;
	private static final int CONTEXT_MENU_INDEX_DELETE_CACHE = CONTEXT_MENU_INDEX_BASE + 8;

	// A downloadable track that is not cached gets download, stream, pause and stop entries;
	// any other track gets play, pause and stop entries.

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a cache service or playlist, the menu shows only its header.
		if (cacheService == null  ||  playlist == null)
			return;

		String currentFile = getCurrentFile();
		boolean currentFileCached = (cacheService != null  &&  cacheService.isAvailable(currentFile));

		AudioItem item = playlist.getItem(trackIndex);
		boolean downloadable = item != null  &&  item.isRemote();
		// Local items and already cached files get play, pause and stop entries. When audioService
		// is null, isCurrentTrackPlaying is false, so play is always added.
		if (!downloadable  ||  currentFileCached)
		{
			if (audioService == null)
			{
				if (!isCurrentTrackPlaying()  ||  !audioService.isPlaying())
					addMenuItem(menu, CONTEXT_MENU_INDEX_PLAY, R.string.audio_context_menu_play);
			}
			else
			{
				if (!isCurrentTrackPlaying()  ||  !audioService.isPlaying())
					addMenuItem(menu, CONTEXT_MENU_INDEX_PLAY, R.string.audio_context_menu_play);
				if (isCurrentTrackPlaying()  &&  audioService.isPlaying())
					addMenuItem(menu, CONTEXT_MENU_INDEX_PAUSE, R.string.audio_context_menu_pause);
				if (isCurrentTrackPlaying()  &&  (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, CONTEXT_MENU_INDEX_STOP, R.string.audio_context_menu_stop);
			}
		}
		else
		{
			if (downloadEnabled  &&  isDownloadable(currentFile))
			{
				addMenuItem(menu, CONTEXT_MENU_INDEX_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, CONTEXT_MENU_INDEX_DOWNLOAD, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(currentFile))
				addMenuItem(menu, CONTEXT_MENU_INDEX_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

			// Stream is offered only while the file is not already streaming, downloading,
			// downloaded, playing or paused.
			CacheItem.CacheState cacheStatus = getCacheStatus(currentFile);
			if ((cacheStatus != CacheItem.CacheState.STREAMING  &&
					cacheStatus != CacheItem.CacheState.DOWNLOADING	&&  cacheStatus != CacheItem.CacheState.DOWNLOADED
					&&  cacheStatus != CacheItem.CacheState.PLAYING  &&  cacheStatus != CacheItem.CacheState.PAUSED))
				addMenuItem(menu, CONTEXT_MENU_INDEX_STREAM, R.string.audio_context_menu_stream);

			// Dereferencing audioService is only reached when isCurrentTrackPlaying is true, which
			// requires a non-null service.
			if (isCurrentTrackPlaying()  &&  audioService.isPlaying())
				addMenuItem(menu, CONTEXT_MENU_INDEX_PAUSE, R.string.audio_context_menu_pause);
			if (isCurrentTrackPlaying()  &&  (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem(menu, CONTEXT_MENU_INDEX_STOP, R.string.audio_context_menu_stop);
		}

		// Rewind appears once the seek bar has moved past the start, whether that position is live
		// or restored from the cache.
		if (seekBar != null  &&  seekBar.getProgress() > 0)
			addMenuItem(menu, CONTEXT_MENU_INDEX_REWIND, R.string.audio_context_menu_rewind);

		if (cacheService.isAvailable(getCurrentFile()))
			addMenuItem(menu, CONTEXT_MENU_INDEX_DELETE_CACHE, R.string.audio_context_menu_delete);
	}

	private void applyControlColor(int bodyTextColor) {
		// -1 means the color is taken from the text color of the theme named by the toolbar_theme
		// attribute. If that attribute resolves to 0, controlColor keeps its previous value. The
		// color then tints the play and pause icons with SRC_IN and colors the five texts.
		if (bodyTextColor == -1) {
			int lightThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (lightThemeId != 0) {
				int textColorRes = ThemeUtils.resolveThemeAttr(this, lightThemeId);
				bodyTextColor = ThemeUtils.getTextColor(this, lightThemeId);
				controlColor = bodyTextColor;
			}
		} else {
			controlColor = bodyTextColor;
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(controlColor);
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setTextColor(controlColor);
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(controlColor);
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(controlColor);
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(controlColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1620301735_bc1c0bb102_activity_title);

		// The controls layout is inflated into the stub. NO_ID keeps the id from the inflated
		// layout instead of overriding it, and the stub is hidden if inflation yields nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playListener);
			// The context menu is registered on the play button, the pause button and the buttons
			// container, so a long press on any of them opens it.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if (themeId == -1)
			themeId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301735_bc1c0bb102");

		if (savedInstanceState != null)
		{
			// A recreated activity gets back its displayed track index from the saved state.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null  &&  trackIndex != -1)
				loadTrack(trackIndex);
		}

		// On a fresh start, the track comes from the launching intent's TRACK_INDEX and the
		// playlist from the playlist manager. onStart repeats this lookup when the track is still
		// unset.
		if (playlist != null  &&  trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1620301735_bc1c0bb102_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, bannerLayout);

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyControlColor(-1);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// A reused instance takes the manager's current playlist, if it has one. It switches
			// track only when the new intent carries a TRACK_INDEX; otherwise the shown episode
			// stays.
			setIntent(intent);

			Playlist currentPlaylist = Podcast_1620301735_bc1c0bb102_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
				loadTrack(newTrackIndex);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, bannerLayout);
	}

	@Override
	public void onStart() {
		super.onStart();

		// loadTrack runs here even when onCreate already loaded the track, because the services
		// may have changed state while the activity was stopped.
		if (playlist == null)
			playlist = Podcast_1620301735_bc1c0bb102_PlaylistManager.getCurrentPlaylist();

		if (playlist != null)
		{
			if (trackIndex != -1)
				loadTrack(trackIndex);
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						loadTrack(trackIndex);
				}
			}
		}

		playMode = PodcastPreferences.getPlayerType(this);

		// The playback service is bound but not started here. The START intent with player type 2
		// only serves as the bind target, and BIND_AUTO_CREATE creates the service if needed.
		if (!serviceBound  &&  !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.LanmeRo.Best.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound  &&  !cacheBindRequested)
		{
			// the cache service is started explicitly as well as bound
			cacheBindRequested = true;
			// BIND_IMPORTANT raises the cache service's priority while this activity is bound to
			// it.
			Intent cacheIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound  &&  cacheService != null)
		{
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preload("Podcast_1620301735_bc1c0bb102_cache.dat");
		}
		// The receivers go through LocalBroadcastManager, so only broadcasts from inside this
		// process arrive. The null checks stop a double registration, since onStop nulls each
		// receiver after unregistering it.
		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
		}
		if (fileDownloadReceiver == null)
		{
			IntentFilter fileDownloadFilter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
			fileDownloadFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
			fileDownloadFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
			fileDownloadFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
			fileDownloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloadReceiver = new FileDownloaderReceiver();
			if (fileDownloadReceiver != null)
				broadcastManager.registerReceiver(fileDownloadReceiver, fileDownloadFilter);
		}
		if (cacheReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		// Reattaches the seek bar after onStop cleared it. It returns early while the playback
		// service is not yet connected, and the connection callback calls it again.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The save request runs before unbinding, while cacheService may still be set.
		AudioCacheService.requestSave(this, cacheService);

		// The requested flags are included because a bind may still be pending when the activity
		// stops. Each successful bindService must be matched by an unbind.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloadReceiver);
			fileDownloadReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing the cached views makes later calls look them up again, and it makes
		// progressUpdater stop reposting itself.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1620301735_bc1c0bb102_activity_title);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Read back in onCreate under the same "Track" key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);		
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		// finish is called before the default handling, so the activity ends even if super does
		// something else on back.
		finish();
		super.onBackPressed();
	}

	private static void addMenuItem(ContextMenu menu, int itemId, int stringResourceId)
	{
		// A context item is added only once per id, so repeated calls for the same id do not
		// duplicate entries.
		MenuItem menuItem = menu.findItem(itemId);
		if (menuItem == null)
			menu.add(0, itemId, 0, stringResourceId);
	}

	private boolean isCurrentTrackPlaying()
	{
		// True whenever the service's track index equals the displayed index on the same playlist,
		// whether it is playing, paused or stopped. Callers add isPlaying or isPaused checks when
		// they need the actual state.
		boolean result = (audioService != null
				&&  playlist != null
				&&  playlist.isSameAs(audioService.getPlaylist())
				&&  audioService.trackIndex == trackIndex);
		return result;	
	}

	private boolean isPlaylistCurrentTrack()
	{
		// Compares with the playlist's own current marker, not the service's track index.
		return (playlist != null  &&  playlist.getCurrentIndex() == trackIndex);
	}

	private String getCurrentFile()
	{
		// Returns "" when there is no playlist or no item at trackIndex, so the equals checks in
		// the receivers never match a real uri in that case.
		if (playlist != null)
		{
			AudioItem playlistItem = playlist.getItem(trackIndex);
			if (playlistItem != null)
				return playlistItem.uri;
		}
		return "";
	}

	private boolean isCurrentFile(String fileUri)
	{
		return (fileUri != null  &&  fileUri.length() > 0  &&  fileUri.equals(getCurrentFile()));
	}

	private CacheItem.CacheState getCacheStatus(String fileUri)
	{
		// NONE stands in for every file while the cache service is unbound.
		CacheItem.CacheState result = CacheItem.CacheState.NONE;
		if (cacheService != null)
			result = cacheService.getStatus(fileUri);
		return result;
	}

	private boolean isQueuedOrDownloading(String fileUri)
	{
		if (cacheService == null)
			return false;

		CacheItem.CacheState itemStatus = getCacheStatus(fileUri);
		// Both waiting and active downloads count, so the cancel entry can cover queued files too.
		return (itemStatus == CacheItem.CacheState.QUEUED  ||  itemStatus == CacheItem.CacheState.DOWNLOADING);
	}

	private boolean isDownloading(String fileUri)
	{
		if (cacheService == null)
			return false;

		CacheItem.CacheState itemStatus = getCacheStatus(fileUri);
		return (itemStatus == CacheItem.CacheState.DOWNLOADING);
	}

	private boolean isDownloadable(String fileUri)
	{
		if (cacheService == null)
			return false;

		CacheItem.CacheState itemStatus = getCacheStatus(fileUri);
		// Any status other than queued, downloading, downloaded or playing permits a download,
		// including NONE, CANCELLED and ERROR. A file therefore becomes downloadable again after a
		// cancel or a failure.
		return (itemStatus != CacheItem.CacheState.QUEUED  &&  itemStatus != CacheItem.CacheState.DOWNLOADING
				&&  itemStatus != CacheItem.CacheState.DOWNLOADED  &&  itemStatus != CacheItem.CacheState.PLAYING);
	}

	private void stopBlink()
	{
		// The time text is forced visible so stopping mid-cycle does not leave it hidden.
		if (blinkTimer != null  &&  currentTimeText != null)
		{
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void resetSeekBar()
	{
		// Looks the bar up lazily, because onStop clears the field.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private void setCurrentTime(String value)
	{
		// The view is fetched on first use and cached.
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(value);
	}

	private void setTotalTime(String value)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(value);
	}

	private void setStatusMessage(String message)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

	private void setStatusState(CacheItem.CacheState itemStatus)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY clear the status line. Every other state shows its label.
			if (itemStatus == CacheItem.CacheState.STOPPED
					||  itemStatus == CacheItem.CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(itemStatus.getLabel(this));
		}
	}

	private void updateMenuItems()
	{
		// When the cache or the playlist is missing, the cache items are hidden. The menu is
		// invalidated only if one of them was actually visible, so frequent broadcasts do not
		// rebuild the menu each time.
		if (cacheService == null  ||  playlist == null)
		{
			boolean changes = false;
			if (downloadItem != null  &&  downloadItem.isVisible())
			{
				changes = true;
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null  &&  cancelDownloadItem.isVisible())
			{
				changes = true;
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null  &&  deleteItem.isVisible())
			{
				changes = true;
				deleteItem.setVisible(false);
			}

			if (changes)
				supportInvalidateOptionsMenu();

			return;
		}

		String currentFile = getCurrentFile();
		boolean currentFileCached = (cacheService != null  &&  cacheService.isAvailable(currentFile));
		AudioItem item = playlist.getItem(trackIndex);
		boolean changes = false;
		boolean downloadable = (item != null  &&  item.isRemote()  &&  !currentFileCached);
		// Visibility is set only when it differs from the computed value. Here cancel follows
		// DOWNLOADING alone, while onPrepareOptionsMenu, which runs after the invalidation, shows
		// it for QUEUED as well.
		if (downloadItem != null  &&  downloadItem.isVisible() != (downloadable  &&  isDownloadable(currentFile)))
		{
			changes = true;
			downloadItem.setVisible(downloadable  &&  isDownloadable(currentFile));
		}
		if (cancelDownloadItem != null  &&  cancelDownloadItem.isVisible() != (downloadable  &&  isDownloading(currentFile)))
		{
			changes = true;
			cancelDownloadItem.setVisible(downloadable  &&  isDownloading(currentFile));
		}
		if (deleteItem != null  &&  deleteItem.isVisible() != (item != null  &&  item.isRemote()  &&  cacheService.isAvailable(getCurrentFile())))
		{
			changes = true;
			deleteItem.setVisible(item != null  &&  item.isRemote()  &&  cacheService.isAvailable(getCurrentFile()));
		}
		if (changes)
			supportInvalidateOptionsMenu();
	}

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	private void setDownloadProgress(int value, int maximum)
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

		if (downloadProgress != null)
		{
			downloadProgress.setMax(maximum);
			downloadProgress.setProgress(value);
			// The bar hides once value reaches maximum. For example, 100 of 100 hides it and 40 of
			// 100 shows it.
			if (value < maximum)
				downloadProgress.setVisibility(View.VISIBLE);
			else
				downloadProgress.setVisibility(View.GONE);
		}
	}
	
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	// Stores the status, with the current playback position when the audio service is playing
	// or paused on this track.
	private void saveCacheStatus(String fileUri, CacheItem.CacheState state)
	{
		// Position is -1 when the audio service is not playing or paused on this track. In that
		// case the status is stored without a position.
		if (fileUri != null  &&  cacheService != null  &&  playlist != null)
		{
			int position;
			// Uses isCurrentTrackPlaying with isPlaying or isPaused to decide whether the live
			// position can be stored along with the status.
			if (isCurrentTrackPlaying()  &&  (audioService.isPlaying()  ||  audioService.isPaused()))
				position = audioService.getPosition();
			else
				position = -1;
			if (position != -1)
				cacheService.setProgressAndStatus(fileUri, position, state);
			else
				cacheService.setStatus(fileUri, state);
		}
	}

	/**
	 * These stay null until onCreateOptionsMenu runs, so every user checks them first.
	 */
	private MenuItem gotoCurrentItem, downloadItem, cancelDownloadItem, deleteItem;

	private void loadTrack(int newTrackIndex)
	{
		if (playlist == null)
			return;

		// An index without an item leaves trackIndex and the screen unchanged.
		AudioItem item = playlist.getItem(newTrackIndex);
		if (item == null)
			return;

		trackIndex = newTrackIndex;

		String title = item.title;
		String description = item.description;
		String pubDate = "";
		if (item.date != null  &&  item.date.length() > 0)
		{
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			// Parsed dates show relative to now with minute resolution, such as an abbreviated "2
			// days ago". Dates DateParser cannot read are shown as the raw string.
			if (date != null)
				pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				pubDate = item.date;
		}

		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null)
			textView.setText(title);

		textView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1  &&  playlist != null)
		{
			// The position is one-based. For example, index 0 in a 12-item playlist passes 1 and
			// 12 to the x_of_y format.
			String trackText = getString(R.string.x_of_y,
					trackIndex + 1,
					playlist.size());
			if (textView != null)
			{
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
			if (textView != null)
				textView.setVisibility(View.GONE);

		textView = (TextView) findViewById(R.id.date_text);
		if (pubDate != null  &&  pubDate.length() > 0)
		{
			if (textView != null)
			{
				textView.setText(pubDate);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else if (textView != null)
			textView.setVisibility(View.GONE);

		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null)
			textView.setText(description == null? getString(R.string.no_description) : description);

		TextView itemArtistHeading = (TextView) findViewById(R.id.artist_heading);
		View itemArtistLine = findViewById(R.id.artist_line);
		TextView itemArtistText = (TextView) findViewById(R.id.artist_text);

		String itemAuthor = "";
		// itemAuthor is empty, so the else branch runs and the artist heading, line and text are
		// hidden.
		if (itemAuthor.length() > 0)
		{
			if (itemArtistHeading != null)
				itemArtistHeading.setVisibility(View.VISIBLE);
			if (itemArtistLine != null)
				itemArtistLine.setVisibility(View.VISIBLE);
			if (itemArtistText != null)
			{
				itemArtistText.setText(itemAuthor);
				itemArtistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (itemArtistHeading != null)
				itemArtistHeading.setVisibility(View.GONE);
			if (itemArtistLine != null)
				itemArtistLine.setVisibility(View.GONE);
			if (itemArtistText != null)
				itemArtistText.setVisibility(View.GONE);
		}

		refreshCacheStatus(item.uri);
		CacheItem.CacheState itemStatus = getCacheStatus(item.uri);
		// The download bar stays visible only while this file is downloading, so switching tracks
		// does not leave another file's progress on screen.
		if (itemStatus != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();
		// The item duration is multiplied by 1000 for the seek bar maximum. For example, 1800
		// becomes 1800000. updateSeekBar later replaces the maximum with the service's duration
		// when this track is prepared.
		if (item != null  &&  item.duration > 0)
		{
			String duration = TimeFormatter.formatDuration(item.duration);
			setTotalTime(duration);
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}
		// The seek position is restored before syncPlaybackState, which resets the bar when the
		// service reports Stopped.
		restoreSeekProgress(item.uri);

		updateGotoItem();
		updateMenuItems();
		syncPlaybackState();
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ResourceHelper.getResourceName(this, themeId)).append(")");
	}

	private void refreshCacheStatus(String fileUri)
	{
		if (cacheService != null)
		{
			// Does nothing while the cache is unbound; the cache binding calls this again once
			// connected.
			CacheItem.CacheState itemStatus = cacheService.getStatus(fileUri);
			setStatusState(itemStatus);
		}
	}

	private void restoreSeekProgress(String uri)
	{
		if (cacheService != null)
		{
			int seekPosition = cacheService.getProgress(uri);
			// Only a stored position above 0 is shown; 0 or less resets the bar and time to the
			// start.
			if (seekPosition > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(seekPosition);
					String positionDisplay = TimeFormatter.formatTime(seekPosition);
					setCurrentTime(positionDisplay);
				}
			}
			else
				resetSeekBar();
		}
	}

	private void updateGotoItem()
	{
		if (gotoCurrentItem != null)
		{
			boolean currentValue = gotoCurrentItem.isVisible();
			// Goto is shown when the service plays this playlist, a track is displayed, and the
			// playlist's current index is a different one. The menu is invalidated only when the
			// visibility flips.
			boolean newValue = (audioService != null  &&  trackIndex != -1
					&&  isServiceOnPlaylist()
					&&  !isPlaylistCurrentTrack());
			if (currentValue != newValue)
			{
				gotoCurrentItem.setVisible(newValue);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void syncPlaybackState()
	{
		// Reads the service's overall state, not a per-track one, so it should be called after
		// trackIndex is set.
		if (audioService == null)
			return;

		boolean isPlaying = audioService.isPlaying();
		updatePlayButtons(isPlaying);

		AudioService.PlaybackState state = audioService.getState();
		if (state == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			stopBlink();
			// resolveCacheState shows the cache's status unless it is NONE. For example, a cached
			// file that is playing shows DOWNLOADED rather than PLAYING.
			CacheItem.CacheState itemStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
			setStatusState(itemStatus);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			startBlink();
			CacheItem.CacheState itemStatus = CacheItem.CacheState.PAUSED;
			setStatusState(itemStatus);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			stopBlink();
			CacheItem.CacheState itemStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
			setStatusState(itemStatus);
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			stopBlink();
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
					if (item.isRemote()  &&  (cacheService == null  ||  !cacheService.isAvailable(item.uri)))
						setStatusMessage(getString(R.string.buffering));
			}
		}
	}

	private void showPlaybackState(AudioService.PlaybackState state)
	{
		// Mirrors syncPlaybackState, but uses the state carried by the broadcast instead of asking
		// the service.
		updatePlayButtons(state == AudioService.PlaybackState.Playing);

		if (state == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			stopBlink();
			CacheItem.CacheState itemStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
			setStatusState(itemStatus);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			startBlink();
			setStatusState(CacheItem.CacheState.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			stopBlink();
			CacheItem.CacheState itemStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
			setStatusState(itemStatus);
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			stopBlink();
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null  &&  item.isRemote()  &&  (cacheService == null  ||  !cacheService.isAvailable(item.uri)))
					setStatusMessage(getString(R.string.buffering));
			}
		}
	}

	private void updateSeekBar()
	{
		// The bar is always looked up again, because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null  ||  audioService == null)
			return;

		boolean currentTrackPlaying = (playlist != null  &&  playlist.isSameAs(audioService.getPlaylist())  &&  audioService.trackIndex == trackIndex);
		// Live values are used only when the service is prepared and on this track. The bar then
		// takes the service's duration as its maximum, and the one-second updater starts if
		// playing.
		if (audioService.isPrepared()  &&  currentTrackPlaying)
		{
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition();
			if (position > 0)
			{
				seekBar.setProgress(position);
				String positionDisplay = TimeFormatter.formatTime(position);
				setCurrentTime(positionDisplay);
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int totalDuration = audioService.getDuration();
			String durationDisplay = "0:00";
			if (totalDuration > 0)
				durationDisplay = TimeFormatter.formatTime(totalDuration);
			setTotalTime(durationDisplay);
			boolean isPlaying = audioService.isPlaying();
			if (isPlaying)
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else
		{
			AudioItem playlistItem = null;
			if (playlist != null)
				playlistItem = playlist.getItem(trackIndex);
			// When the service is not on this track, the bar shows the progress stored in the
			// cache, or 0 when nothing positive is stored.
			if (cacheService != null  &&  playlistItem != null)
			{
				int seekPosition = cacheService.getProgress(playlistItem.uri);
				if (seekPosition > 0)
				{
					seekBar.setProgress(seekPosition);
					String positionDisplay = TimeFormatter.formatTime(seekPosition);
					setCurrentTime(positionDisplay);
				}
				else
				{
					seekBar.setProgress(0);
					String positionDisplay = "0:00";
					setCurrentTime(positionDisplay);
				}
			}
			else
				seekBar.setProgress(0);
		}

		// The listener is attached again on each call. A user drag seeks the service only when it
		// is on this track, but the new position is always stored, so a later play starts there
		// through getSeekPosition.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				if (fromUser  &&  audioService != null)
				{
					boolean currentTrackPlaying = (playlist != null  &&  playlist.isSameAs(audioService.getPlaylist())  &&  audioService.trackIndex == trackIndex);
					if (currentTrackPlaying)
						audioService.seekTo(progress);

					String positionDisplay = TimeFormatter.formatTime(progress);
					setCurrentTime(positionDisplay);

					if (cacheService != null)
						cacheService.setProgress(getCurrentFile(), progress);
				}
			}
		});

		// Uses the same current-track test as above, so the pause button appears only while this
		// very track plays.
		boolean isPlaying = (audioService != null  &&  audioService.isPlaying()  &&  currentTrackPlaying);

		updatePlayButtons(isPlaying);
	}

	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultValue)
	{
		if (cacheService != null)
		{
			CacheItem.CacheState result = cacheService.getStatus(uri);
			if (result != CacheItem.CacheState.NONE)
				defaultValue = result;
		}
		return defaultValue;
	}

	private void updatePlayButtons(boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		// The whole buttons area acts as a toggle: pause while playing and play otherwise.
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing? pauseListener : playListener);

		if (playButton != null)
			playButton.setVisibility(playing? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing? View.VISIBLE : View.GONE);
	}

	private void playTrack(PlayerType playerType)
	{
		// Does nothing when trackIndex is not a valid index in the playlist.
		if (playlist == null  ||  !playlist.isValidIndex(trackIndex))
			return;

		if (audioService != null)
		{
			// The service receives this playlist before the PLAY intent, so TRACK_INDEX in that
			// intent refers to it. When unbound, the intent alone starts the service and
			// startAudioService binds it.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
		
		// Local and bundled items play directly. Restricted or non-downloadable items fall through
		// and nothing happens.
		if (item.isLocal()
				||  item.isAsset())
		{
			Intent playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			// Playback resumes from wherever the seek bar stands, and that position is stored as
			// the file's progress.
			int seekPosition = getSeekPosition();
			playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
			if (cacheService != null)
				cacheService.setProgress(item.uri, seekPosition);
			setStatusState(CacheItem.CacheState.PLAYING);
			startAudioService(playIntent);
			return;
		}
		else if (item.isRestricted()
				||  !item.isRemote())
			return;

		// Item is not locally available, and is downloadable.
		if (cacheService != null)
		{
			if (cacheService.isAvailable(item.uri))
			{
				Intent playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
				cacheService.setProgress(item.uri, seekPosition);
				CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
				if (audioService != null  &&  isCurrentFile(audioService.getCurrentItem().uri))
					if (audioService.isStreaming())
						cacheState = CacheItem.CacheState.STREAMING;
				setStatusState(cacheState);						
				startAudioService(playIntent);
			}
			else if (playerType == PlayerType.STREAM)
			{
				Intent playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
				cacheService.setProgress(item.uri, seekPosition);
				CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
				if (audioService != null  &&  isCurrentFile(audioService.getCurrentItem().uri))
					if (!audioService.isStreaming())
						cacheState = CacheItem.CacheState.PLAYING;
				setStatusState(cacheState);						
				startAudioService(playIntent);
			}
			else if (isDownloadable(item.uri))
			{
				String uri = item.uri;
				if (uri == null  ||  uri.length() <= 0)
					return;

				if (!StorageUtils.isExternalStorageAvailable())
				{
					Toast
						.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG)
						.show();
					return;
				}

				cacheService.setProgress(item.uri, getSeekPosition());
				if (!cacheService.startDownload(uri, true))
					Toast
						.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG)
						.show();
			}
		}
		else
			Toast
				.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG)
				.show();
	}

	private void pausePlayback()
	{
		// The cached status is set to PAUSED before the PAUSE intent is sent, so the stored state
		// matches what the service is about to do.
		if (isServiceOnPlaylist()  &&  isCurrentTrackPlaying())
		{
			if (cacheService != null)
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);

			Intent playIntent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(playIntent);			
		}
	}

	private int getSeekPosition()
	{
		// Stays 0 when the seek bar view cannot be found.
		int seekTo = 0;
		if (getSeekBar() != null)
			seekTo = seekBar.getProgress();
		return seekTo;
	}
}

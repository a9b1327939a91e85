/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, stream, download,
 * cancel, delete and share it, working through two bound services: the audio playback service and
 * the audio cache service. onStart picks up the playlist and track index, binds both services and
 * registers three local broadcast receivers, and onStop saves the cache, unbinds and unregisters
 * them. The receivers and the service connection callbacks turn service events for the shown track
 * into status text, seek bar position, play/pause button state and menu visibility. All of this
 * shares the playlist, trackIndex, audioService and audioCache fields, and getCurrentFileUrl
 * derives from the first two the URI that serves as the cache key and as the filter for every
 * broadcast. User actions call the bound service objects directly when available and otherwise
 * send intents through startService.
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

@SuppressWarnings({"unused", "NullArgumentToVariableArgMethod", "ConstantConditions"})
public class Podcast_1620301631_bc1c58ae66_Episode extends AndromoActivity
{
	// Gates the Download entries in the context menu and the options menu; it is private and
	// nothing in this class assigns it, so it keeps its initial value.
	private static boolean downloadActionsEnabled = true;
	// Shared by every instance and consulted only by isParentReachable.
	private static final AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	// Set only once onServiceConnected has obtained the service object; cleared on disconnect and
	// in onStop.
	private boolean serviceBound;
	// Set as soon as a bind is requested, so onStart does not bind twice while a connection is
	// still in flight, and so onStop also unbinds a bind that never connected.
	private boolean serviceStartPending;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	// Same pairing as for the audio service, for the cache service connection.
	private boolean audioCacheBound;
	private boolean audioCacheStartPending;
	private AudioCacheService audioCache;
	private AudioCacheServiceReceiver audioCacheReceiver;

	// Flipped on each run of the progressTimer runnable; its value picks the next visibility of
	// the current-time text.
	private boolean statusVisible;

	// -1 means the resource id has not been looked up yet; onCreate resolves it once.
	int activityId = -1;
	// -1 means no track is shown; showTrack changes it only when the playlist has an item at the
	// new index, and onCreate restores it from saved state.
	private int trackIndex = -1;
	private int toolbarColor;
	// Private and never reassigned here, so onCreateOptionsMenu keeps the share item.
	private boolean shareEnabled = true;

	private LocalBroadcastManager localBroadcastManager;

	// Taken from the playlist manager; onServiceConnected may swap in the service's own instance
	// when both describe the same playlist.
	private Playlist playlist;

	private SeekBar seekBar;

	// These four menu item references are null until onCreateOptionsMenu runs, so every method
	// that changes their visibility checks for null first.
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private ProgressBar downloadProgress;

	// Replaced in onStart by the player type from the preferences; play button clicks and the
	// context menu Play entry use it.
	private PlayerType playMode = PlayerType.STREAM;

	// Created with the activity, so the delayed status refresh after a delete runs on the thread
	// that built it.
	private final Handler handler = new Handler();

	// Lazily finds the seek bar; onStop clears the field, so the first call after a restart looks
	// it up again. Callers test this result and then use the field directly.
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	// Prefers the cache's own state for the file and falls back when the cache is unbound or
	// reports NONE. Example: with fallback PLAYING, a cache state of DOWNLOADED is returned as
	// DOWNLOADED, while NONE is returned as PLAYING.
	private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState fallbackState)
	{
		CacheItem.CacheState status = fallbackState;

		if (audioCache != null)
		{
			status = audioCache.getStatus(fileName);
		}

		if (status == CacheItem.CacheState.NONE)
		{
			status = fallbackState;
		}

		return status;
	}

	// Current foreground color for the control bar icons and text; applyTint replaces it.
	private int tintColor = 0xDFFFFFFF;

	// A color of -1 means "take the toolbar theme's text color"; if the theme attribute resolves
	// to 0, the previous tintColor stays. Any other value is used as given. The color goes to the
	// play and pause icons and to five text views, and views missing from the layout are skipped.
	private void applyTint(int color)
	{
		if (color == -1)
		{
			// Tint using the tint color defined in the toolbar's theme
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			// See if we have a theme resource ID. If not, keep the default tint
			if (theme != 0)
			{
				color = ThemeUtils.getTextColor(this, theme);
				tintColor = color;
			}
		}
		else
		{
			tintColor = color;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1620301631_bc1c58ae66_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor)
	{
		// A primaryColor of -1 leaves the control bar and header backgrounds unchanged; the text
		// color is still passed on, and applyTint treats -1 as "use the theme".
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}

			linearLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyTint(primaryTextColor);
	}

	// Receives playback broadcasts from the audio service; it is registered in onStart and
	// unregistered in onStop, so it only acts while the activity is started.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
				int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");

				// Every one of these must hold for the broadcast to describe this screen. Example:
				// if the service's playlist is on index 3 while index 5 is shown,
				// getCurrentIndex() is 3, which differs from 5, so the controls are reset instead.
				if (playerType != 2 || playlist == null || audioItem == null || playlist.getCurrentIndex() != trackIndex || !audioItem.isSameAs(playlist.getCurrentItem()))
				{
					// The player was not launched to play this track. Reset the controls to
					// the default paused UI state.
					resetSeekBar();
					updateButtons(false);
					startProgressTimer();
					return;
				}

				// valueOf throws IllegalArgumentException for a name that matches no state and
				// NullPointerException when the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				// Swap the play and pause buttons
				updateButtons(state == AudioService.PlaybackState.Playing);

				String fileName;
				CacheItem.CacheState status;
				CacheItem.CacheState newStatus;

				// Each branch below mirrors the same branch in syncPlaybackState, but here it is
				// driven by the broadcast state instead of by a query to the service.
				if (state == AudioService.PlaybackState.Playing)
				{
					updateSeekBar();
					startProgressTimer();

					// Switch the download status to "playing"
					fileName = getCurrentFileUrl();
					status = CacheItem.CacheState.PLAYING;
					// The cache's state wins when it has one, for example DOWNLOADED; only a NONE
					// or unbound cache shows PLAYING.
					newStatus = resolveCacheState(fileName, status);

					showCacheStatus(newStatus);
				}
				else if (state == AudioService.PlaybackState.Paused)
				{
					stopProgressTimer();

					// Show paused status for this track
					showCacheStatus(CacheItem.CacheState.PAUSED);
				}
				else if (state == AudioService.PlaybackState.Stopped)
				{
					resetSeekBar();
					startProgressTimer();

					// Stopped, revert to the download status
					newStatus = CacheItem.CacheState.STOPPED;
					fileName = getCurrentFileUrl();
					// STOPPED is only the fallback here, and showCacheStatus clears the text for
					// STOPPED.
					status = resolveCacheState(fileName, newStatus);

					showCacheStatus(status);
				}
				else if (state == AudioService.PlaybackState.Preparing)
				{
					startProgressTimer();

					if (playlist != null)
					{
						// Looks up the shown track rather than the broadcast item; the guard above
						// has already tied the two together through the playlist's current index.
						AudioItem item = playlist.getItem(trackIndex);

						// Show the buffering status only for downloadable tracks that are not cached yet
						if (item != null && item.isRemote() &&
								(audioCache == null || !audioCache.isCached(item.uri)))
						{
							showStatusText(getString(R.string.buffering));
						}
					}
				}

				// The goto-current-track item is refreshed last, after the buttons, seek bar and
				// status reflect the new state.
				state = AudioService.PlaybackState.valueOf(stateName);
				if (state == AudioService.PlaybackState.Playing)
				{
					updateGotoCurrentItem();
				}
			}
			else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are keyed by file URI rather than by track index, so updates
				// for other files are ignored.
				String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");

				if (isCurrentFile(fileName))
				{
					int seekPosition = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						showCurrentTime(TimeFormatter.formatTime(seekPosition));
					}

					if (audioCache != null)
					{
						// Storing the position in the cache lets restoreSeekProgress put the bar
						// back at the same spot the next time this episode is shown.
						audioCache.setProgress(fileName, seekPosition);
					}
				}
			}
			else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Ignored
			}
			else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action))
			{
				// This local shadows the field; the qualified outer reference below compares it
				// with the index currently on screen.
				int trackIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);

				// Follows the service to its new track only when the service is playing this
				// activity's playlist and the index actually changed.
				if (trackIndex != Podcast_1620301631_bc1c58ae66_Episode.this.trackIndex && isServicePlayingPlaylist())
				{
					showTrack(trackIndex);
				}
			}
			else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while the service is bound, using the generic ERROR label.
				if (audioService != null)
				{
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	// Receives download progress, cancellation and error broadcasts from the file downloader and
	// applies only those whose source URI is the shown track.
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						long currentSize = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
						long totalSize = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);

						// With a known total size the text reads "x of y" and the progress bar is
						// shown. Both byte counts pass through the same conversion before becoming
						// max and progress, and the bar hides itself once progress reaches max.
						// Example: 5,000,000 of 10,000,000 bytes keeps it visible; 10,000,000 of
						// 10,000,000 hides it.
						if (totalSize > 0)
						{
							showStatusText(TimeFormatter.formatProgress(context, currentSize,
								totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));

							int currentProgress = TimeFormatter.toProgressValue(currentSize);
							int totalProgress = TimeFormatter.toProgressValue(totalSize);

							if (downloadProgress == null)
							{
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}

							if (downloadProgress != null)
							{
								downloadProgress.setMax(totalProgress);
								downloadProgress.setProgress(currentProgress);
								downloadProgress.setVisibility(currentProgress < totalProgress ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							// With no total size only the byte count so far is shown, and the
							// progress bar is left as it was.
							showStatusText(TimeFormatter.formatByteCount(context, currentSize,
								context.getString(R.string.downloading_x_bytesize)));
						}

						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
						// A non-empty message from the downloader is shown in place of the generic
						// error label.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							showStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showCacheStatus(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	// Receives download, delete and status broadcasts from the audio cache service and applies
	// them to the shown track's status, progress bar and menu items.
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");

				if (fileName != null)
				{
					// Refreshes the menu items when either of the two cache files that this
					// activity asks the cache to load reports as loaded.
					if (fileName.equals("audio_cache.dat") ||
						fileName.equals(FILENAME_PODCAST_CACHE))
					{
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					// A finished download and an item already in the cache are handled the same
					// way: progress bar hidden, menus refreshed and the DOWNLOADED label shown.
					if (fromUri.equals(getCurrentFileUrl()))
					{
						// Hide the progress bar
						hideDownloadProgress();

						// Disable the Download menu item and enable the Delete menu item
						updateDownloadMenuItems();

						// Show the downloaded status
						showCacheStatus(CacheItem.CacheState.DOWNLOADED);

						// Update the current position value, indicate that the track has been downloaded in full
						if (audioCache != null && playlist != null)
						{
							// -1 marks "service not on this track". In that case only the status is
							// set and the stored position is kept.
							int position = -1;

							// isCurrentTrackPlaying only checks that the service holds this
							// playlist at this index, so a paused or stopped track on the service
							// also supplies its position here.
							if (isCurrentTrackPlaying())
							{
								position = audioService.getPosition();
							}

							if (position != -1)
							{
								audioCache.setProgressAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
							}
							else
							{
								audioCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action))
			{
				// Final so the delayed runnable below can capture it.
				final String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						// Update the status
						showStatusText(context.getString(R.string.status_deleted));

						// Clear the status after a several seconds
						if (handler != null)
						{
							// Leaves the "deleted" text up for 4500 ms and then recomputes the
							// status from the service's live state first and the cache second. If
							// the activity was stopped in the meantime, both references are null
							// and only the menu refresh runs.
							handler.postDelayed(new Runnable()
								{
									public void run()
									{
										if (audioService != null)
										{
											if (audioService.isPlaying())
											{
												showCacheStatus(CacheItem.CacheState.PLAYING);
											}
											else if (audioService.isPaused())
											{
												showCacheStatus(CacheItem.CacheState.PAUSED);
											}
											else if (audioCache != null)
											{
												showCacheStatus(audioCache.getStatus(getCurrentFileUrl()));
											}
										}
										else if (audioCache != null)
										{
											showCacheStatus(audioCache.getStatus(getCurrentFileUrl()));
										}

										// Refresh the Download and Delete menu items
										updateDownloadMenuItems();
									}
								}, 4500);
						}

						// Show a toast message confirming the delete
						Toast.makeText(Podcast_1620301631_bc1c58ae66_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						// Update the status
						showCacheStatus(CacheItem.CacheState.CANCELLED);

						// Disable the Cancel Download menu item
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						// Update the status
						String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							showStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showCacheStatus(CacheItem.CacheState.ERROR);
						}

						// Disable the Cancel Download menu item
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// STATUS_CHANGE carries the file under the FILE extra, not FROM_URI like the other
				// cache broadcasts.
				String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");

				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentFileUrl()))
					{
						String statusText = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
						if (statusText != null)
						{
							// The STATUS extra must be the exact name of a cache state; any other
							// value makes valueOf throw.
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusText);
							showCacheStatus(status);

							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}

	// Null and empty names are rejected before being compared with the shown track's URI.
	private boolean isCurrentFile(String fileName)
	{
		return fileName != null && fileName.length() > 0 &&
			fileName.equals(getCurrentFileUrl());
	}

	// Does nothing while the cache is unbound, so the bar keeps whatever it showed before.
	private void restoreSeekProgress(final String fileName)
	{
		if (audioCache != null)
		{
			int progress = audioCache.getProgress(fileName);

			// Only a positive stored position is applied. Zero or a missing entry puts the bar
			// back to the start.
			if (progress > 0)
			{
				// Restore the play progress
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					showCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
			else
			{
				resetSeekBar();
			}
		}
	}

	// True when the service holds this playlist and is on the shown index, whatever its play
	// state; callers add isPlaying or isPaused when they need that.
	private boolean isCurrentTrackPlaying()
	{
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	private final View.OnClickListener playClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The mode comes from the preferences read in onStart; the context menu's Stream entry
			// passes STREAM explicitly instead.
			playTrack(playMode);

			getActivityTitleForAnalytics();	// Track the button click
		}
	};

	private final View.OnClickListener pauseClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			pausePlayback();
		}
	};

	// Acts only when the service is on this playlist and on the shown track. The cache is marked
	// PAUSED first, and the pause itself is sent to the service as an intent, not a direct call.
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (playingThisPlaylist && audioService.trackIndex == trackIndex)
			{
				// Indicate that the track has been paused
				if (audioCache != null)
				{
					audioCache.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
				}

				// Pause playback
				Intent pauseIntent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	// True for any track and any play state, as long as the service's playlist matches this one.
	private boolean isServicePlayingPlaylist()
	{
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isAvailableForDownload()
	{
		String url = getCurrentFileUrl();
		return canDownload(url);
	}

	// An unbound cache reports false, which hides every Download action. States such as NONE,
	// CANCELLED or ERROR allow a download.
	private boolean canDownload(String fileName)
	{
		if (audioCache == null)
		{
			return false;
		}

		CacheItem.CacheState status = audioCache.getStatus(fileName);

		// Enable Download if status is not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING
		return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING &&
				status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
	}

	// Used for the Cancel item in updateDownloadMenuItems; the context menu and
	// onPrepareOptionsMenu use isQueuedOrDownloading instead.
	private boolean isDownloading(String fileName)
	{
		if (audioCache == null)
		{
			return false;
		}

		CacheItem.CacheState status = audioCache.getStatus(fileName);
		return status == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String fileName)
	{
		if (audioCache == null)
		{
			return false;
		}

		CacheItem.CacheState status = audioCache.getStatus(fileName);
		return status == CacheItem.CacheState.QUEUED ||
			status == CacheItem.CacheState.DOWNLOADING;
	}

	// NONE while the cache is unbound, which showTrack treats as "not downloading".
	private CacheItem.CacheState getCacheStatus(String fileName)
	{
		if (audioCache != null)
		{
			return audioCache.getStatus(fileName);
		}

		return CacheItem.CacheState.NONE;
	}

	// Play requests send this value as the start position, so playback resumes where the bar
	// stands; 0 when there is no seek bar.
	private int getSeekProgress()
	{
		// Return the progress if available
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}

		return 0;
	}

	// Compares the playlist's own current index with the shown index; it does not ask the service.
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsContainer;

	// Swaps the visible button and retargets the container's click handler, so a tap anywhere on
	// the container does what the visible button would do.
	private void updateButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (buttonsContainer == null)
		{
			buttonsContainer = findViewById(R.id.buttons);
		}

		if (buttonsContainer != null)
		{
			buttonsContainer.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	// Shows the item when the service plays this playlist but the playlist's current track is not
	// the one on screen. The menu is invalidated only when the visibility actually changes.
	private void updateGotoCurrentItem()
	{
		if (gotoCurrentItem != null)
		{
			boolean itemVisible = gotoCurrentItem.isVisible();

			// Offer to go to the playing track when another track of this playlist is shown
			boolean showItem = audioService != null && trackIndex != -1 &&
				isServicePlayingPlaylist() && !isCurrentTrack();

			if (itemVisible != showItem)
			{
				gotoCurrentItem.setVisible(showItem);
				supportInvalidateOptionsMenu();
			}
		}
	}

	// Visibility rules: Download needs a remote, uncached item that canDownload allows; Cancel
	// needs a remote, uncached item whose state is DOWNLOADING; Delete needs a cached file.
	// Without a bound cache or a playlist all three are hidden. The menu is invalidated once at
	// the end, and only if something changed.
	private void updateDownloadMenuItems()
	{
		boolean menusChanged = false;

		if (audioCache != null && playlist != null)
		{
			String url = getCurrentFileUrl();
			AudioItem currentItem = playlist.getItem(trackIndex);

			boolean downloadable = (currentItem != null && currentItem.isRemote() && !audioCache.isCached(url));

			if (downloadItem != null)
			{
				boolean downloadEnabled = false;
				boolean itemVisible = downloadItem.isVisible();

				if (downloadable)
				{
					downloadEnabled = canDownload(url);
				}

				if (itemVisible != downloadEnabled)
				{
					downloadItem.setVisible(downloadEnabled);
					menusChanged = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean itemVisible = cancelDownloadItem.isVisible();
				if (itemVisible != (downloadable && isDownloading(url)))
				{
					cancelDownloadItem.setVisible(downloadable && isDownloading(url));
					menusChanged = true;
				}
			}

			if (deleteItem != null)
			{
				boolean itemVisible = deleteItem.isVisible();
				if (itemVisible != audioCache.isCached(getCurrentFileUrl()))
				{
					deleteItem.setVisible(audioCache.isCached(getCurrentFileUrl()));
					menusChanged = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menusChanged = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menusChanged = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				menusChanged = true;
			}
		}

		if (menusChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private void stopProgressTimer()
	{
		if (progressTimer != null)
		{
			progressTimer.start();
		}
	}

	private void startProgressTimer()
	{
		if (progressTimer != null && currentTimeText != null)
		{
			progressTimer.stop();

			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void updateSeekBar()
	{
		// The seek bar is looked up again on every call instead of going through getSeekBar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isPlayingThisList = this.playlist != null &&
					playlist.isSameAs(audioService.getPlaylist());

			// Live position and seeking apply only when the service is on this playlist and on the
			// shown index.
			boolean allowSeek = isPlayingThisList && audioService.trackIndex == trackIndex;

			// Prepared and on this track: duration and position come from the service, and a
			// playing service starts the one-second progressRunnable loop.
			if (audioService.isPrepared() && allowSeek)
			{
				// Initialize the seek bar
				seekBar.setMax(audioService.getDuration());

				int progress = audioService.getPosition();
				if (progress > 0)
				{
					seekBar.setProgress(progress);
					showCurrentTime(TimeFormatter.formatTime(progress));
				}
				else
				{
					seekBar.setProgress(0);
					showCurrentTime("0:00");	// NON-NLS
				}

				int duration = audioService.getDuration();
				if (duration > 0)
				{
					showTotalTime(TimeFormatter.formatTime(duration));
				}
				else
				{
					showTotalTime("0:00");		// NON-NLS
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				// Otherwise the position stored in the cache for the shown item is displayed, so a
				// partly heard episode shows where it stopped.
				AudioItem item = null;
				if (playlist != null)
				{
					item = playlist.getItem(trackIndex);
				}

				if (audioCache != null && item != null)
				{
					int cacheProgress = audioCache.getProgress(item.uri);
					if (cacheProgress > 0)
					{
						seekBar.setProgress(cacheProgress);
						showCurrentTime(TimeFormatter.formatTime(cacheProgress));
					}
					else
					{
						seekBar.setProgress(0);
						showCurrentTime("0:00");	// NON-NLS
					}
				}
				else
				{
					// With no cache or no item only the bar is reset; the time text keeps its last
					// value.
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only drags by the user are handled, so the programmatic setProgress calls
					// elsewhere do not seek or store positions.
					if (fromUser)
					{
						if (audioService != null)
						{
							boolean isPlayingThisList = playlist != null &&
								playlist.isSameAs(audioService.getPlaylist());

							// A drag on a track the service is not playing only updates the shown
							// time and the stored position, which playTrack later reads back from
							// the bar.
							if (isPlayingThisList && audioService.trackIndex == trackIndex)
							{
								audioService.seekTo(progress);
							}

							// Show the play position
							showCurrentTime(TimeFormatter.formatTime(progress));

							// Let the cache know what position we've set
							if (audioCache != null)
							{
								String fileName = getCurrentFileUrl();
								audioCache.setProgress(fileName, progress);
							}
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// Configure the Play and Pause buttons
			updateButtons(allowSeek && audioService.isPlaying());
		}
	}

	private TextView currentTimeText;
	private TextView totalTimeText;

	private void showCurrentTime(String currentTime)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null)
		{
			currentTimeText.setText(currentTime);
		}
	}

	private void showTotalTime(String totalTime)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null)
		{
			totalTimeText.setText(totalTime);
		}
	}

	private TextView statusText;

	// STOPPED and READY clear the text because the buttons already show the state; every other
	// state shows its own label.
	private void showCacheStatus(CacheItem.CacheState status)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			if (status == CacheItem.CacheState.STOPPED ||
				status == CacheItem.CacheState.READY)
			{
				// Clear the text. The buttons will tell you if it's playing or paused.
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}

	// Shows free text such as buffering or error messages in the same view that showCacheStatus
	// uses.
	private void showStatusText(String status)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(status);
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	// Ignores an index the playlist has no item for, leaving the current display and trackIndex
	// unchanged. Otherwise it fills in the episode details, then restores status, progress, menus
	// and playback state for the new track.
	private void showTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				// Store the current track index
				this.trackIndex = trackIndex;

				// Show the track title
				String strTitle = audioItem.title;

				// Show the track description
				String strDescription = audioItem.description;

				// Show the publish date as a relative time string
				String strPubDate = "";
				if (audioItem.date != null && audioItem.date.length() > 0)
				{
					// A parsable date becomes a relative, abbreviated span measured from now; an
					// unparsable one is shown as the raw string.
					Date date = DateParser.parse(audioItem.date);
					Date now = new Date();
					if (date != null)
					{
						CharSequence dateLabel = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
							DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);

						strPubDate = dateLabel.toString();
					}
					else
					{
						strPubDate = audioItem.date;
					}
				}

				// Show the track title
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(strTitle);
				}

				// Show the current track number out of the total number of tracks
				TextView trackText = (TextView) findViewById(R.id.track_text);

				if (this.trackIndex != -1 && playlist != null)
				{
					// Format is x/n
					String strTrackIndex = getString(R.string.x_of_y,
						this.trackIndex + 1, playlist.size());

					if (trackText != null)
					{
						trackText.setText(strTrackIndex);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackText != null)
					{
						trackText.setVisibility(View.GONE);
					}
				}

				// Show the track's publish date
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (strPubDate != null && strPubDate.length() > 0)
				{
					if (dateText != null)
					{
						dateText.setText(strPubDate);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateText != null)
					{
						dateText.setVisibility(View.GONE);
					}
				}

				TextView textView = null;
				// Only a null description gets the placeholder; an empty one is shown as empty.
				if (strDescription == null) strDescription = getString(R.string.no_description);

				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null)
				{
					textView.setText(strDescription);
				}

				// Show the artist name if available
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String artistName = "";
				if (artistName.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(artistName);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				// Refresh the cache status
				refreshCacheStatus(audioItem.uri);

				// Hide the download progress
				CacheItem.CacheState status = getCacheStatus(audioItem.uri);

				// The download bar stays visible only while this track is still downloading, so
				// progress broadcasts can keep updating it.
				if (status != CacheItem.CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				if (audioItem.duration > 0)
				{
					// Show the total time
					showTotalTime(TimeFormatter.formatDuration(audioItem.duration));

					// Set the total play time
					if (getSeekBar() != null)
					{
						// Multiplies the item's duration by 1000 to set the bar's range; for
						// example 240 gives a maximum of 240000.
						seekBar.setMax(audioItem.duration * 1000);
					}
				}

				// Show the current play position and total running time
				restoreSeekProgress(audioItem.uri);

				// Update menu items
				updateGotoCurrentItem();

				updateDownloadMenuItems();

				syncPlaybackState();

				getActivityTitleForAnalytics();

				new StringBuilder("Podcast (").append(ResourceHelper.getResourceName(this, activityId)).append(")");
			}
		}
	}

	// Pulls the current state from the service instead of waiting for a broadcast; does nothing
	// while unbound.
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			updateButtons(audioService.isPlaying());

			String fileName;
			CacheItem.CacheState newStatus;
			CacheItem.CacheState status;

			// Sync the playback state
			AudioService.PlaybackState state = audioService.getState();

			// Same state-to-status mapping as the STATE_CHANGED broadcast handler, without its
			// check that the service is on the shown track.
			if (state == AudioService.PlaybackState.Playing)
			{
				// Sync the seek bar
				updateSeekBar();

				startProgressTimer();

				// Update the cache status
				fileName = getCurrentFileUrl();
				newStatus = CacheItem.CacheState.PLAYING;
				status = resolveCacheState(fileName, newStatus);
				showCacheStatus(status);
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				stopProgressTimer();

				// Update the cache status
				newStatus = CacheItem.CacheState.PAUSED;
				showCacheStatus(newStatus);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				// Reset the seek bar
				resetSeekBar();

				startProgressTimer();

				// Update the cache status
				fileName = getCurrentFileUrl();
				newStatus = CacheItem.CacheState.STOPPED;
				status = resolveCacheState(fileName, newStatus);

				showCacheStatus(status);
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				startProgressTimer();

				// Show "Buffering..." status text if not downloaded
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null &&
						item.isRemote() && (audioCache == null || !audioCache.isCached(item.uri)))
					{
						showStatusText(getString(R.string.buffering));
						return;
					}
				}
			}
		}
	}

	// Returns the bar to 0 and shows 0:00; the maximum is left unchanged.
	private void resetSeekBar()
	{
		// Reset the play time on the seek bar
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		// Reset the current time display
		showCurrentTime("0:00");	// NON-NLS
	}

	// Returns an empty string when there is no playlist or no item at trackIndex. The result is
	// the cache key and the value matched against every broadcast's URI.
	private String getCurrentFileUrl()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}

		return "";
	}

	// Shows whatever the cache reports for the file, or leaves the text alone while the cache is
	// unbound.
	private void refreshCacheStatus(String fileName)
	{
		if (audioCache != null)
		{
			CacheItem.CacheState status = audioCache.getStatus(fileName);
			showCacheStatus(status);
		}
	}

	private final BlinkTimer progressTimer = new BlinkTimer(new Runnable()
		{
			// Each run toggles the current-time text between visible and invisible, using
			// statusVisible to remember which came last.
			public void run()
			{
				if (currentTimeText != null)
				{
					// Toggle the visibility for the time display
					if (statusVisible)
					{
						currentTimeText.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeText.setVisibility(View.INVISIBLE);
					}

					statusVisible = !statusVisible;
				}
			}
		});

	// Reposts itself every 1000 ms only while the service is playing; a pause, stop, unbind, or
	// the seek bar cleared in onStop ends the loop. The bar is updated only for the shown track.
	private Runnable progressRunnable = new Runnable()
	{
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean isPlayingThisList = playlist != null &&
						playlist.isSameAs(audioService.getPlaylist());

					boolean allowSeek = isPlayingThisList && audioService.trackIndex == trackIndex;

					if (allowSeek)
					{
						// Update the progress bar
						int progress = audioService.getPosition();
						if (progress > 0)
						{
							seekBar.setProgress(progress);
							showCurrentTime(TimeFormatter.formatTime(progress));
						}
						else
						{
							seekBar.setProgress(0);
							showCurrentTime("0:00");	// NON-NLS
						}
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private final ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className,
												  IBinder binder)
		{
			// The binder holds a reference to the service; if it is empty, the method returns
			// before anything is marked bound.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null)
			{
				return;
			}
			serviceBound = true;

			updateSeekBar();

			// With a playlist, the activity and the service are reconciled; without one, the
			// activity tries to adopt the service's playlist.
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Same playlist: the service's instance is adopted, so its current index
					// reflects what the service is actually playing.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
					}
					else if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
						servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
						servicePlaylist.playbackState == AudioService.PlaybackState.Paused)
					{
						// The service's current playlist is still playing or paused; leave it alone.
					}
					else
					{
						// The service is ready to play a new track. Set the playlist
						audioService.setPlaylist(playlist);

						audioService.playerType = 2;
					}
				}
				else
				{
					// Set the playlist
					audioService.setPlaylist(playlist);

					// Set the audio player type as a podcast
					audioService.playerType = 2;
				}

				// Service state has changed, so the options menu is rebuilt through
				// onPrepareOptionsMenu.
				supportInvalidateOptionsMenu();

				if (audioService != null)
				{
					// Is the item being played the same index as the item requested?
					if (playlist.getCurrentIndex() == trackIndex)
					{
						// Yes, so just make sure the controls show properly
						if (audioService.state == AudioService.PlaybackState.Paused)
						{
							AudioItem playingAudioItem = playlist.getCurrentItem();
							if (playingAudioItem != null)
							{
								if (playingAudioItem.isSameAs(audioService.getCurrentItem()))
								{
									stopProgressTimer();
								}
							}
						}
					}
				}
			}
			else
			{
				// No playlist -- get the current playlist from the service
				Playlist mediaPlaylist = audioService.getPlaylist();

				// Is the service playing a Podcast Episode playlist?
				if (mediaPlaylist != null && mediaPlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					// Yes, so check whether the playlist belongs to this activity
					String playableIntentName = getClass().getName();
					// The playlist records the class that created it, and this is used to decide
					// whether it belongs to this screen.
					String playlistIntentName = mediaPlaylist.className;

					boolean exactMatch = playableIntentName.equals(playlistIntentName);
					boolean intentNamesEqual = exactMatch;

					if (!intentNamesEqual)
					{
						// Without an exact match, it is enough for the recorded name fragment to
						// appear anywhere in this class's name.
						intentNamesEqual = playableIntentName.contains(mediaPlaylist.classNameFragment);
					}

					// Is the current playlist the requested playlist?
					if (intentNamesEqual)
					{
						// Yes, so set it and update the controls
						playlist = mediaPlaylist;
						// Shows the track the service's playlist is on.
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag and reference are cleared here; the pending flag stays set, so
			// onStop still unbinds.
			serviceBound = false;

			audioService = null;
		}
	};

	private final ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className,
												  IBinder binder)
		{
			// The bound flag is set even if the reference turns out to be empty.
			audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;

			if (audioCache != null)
			{
				// Loads the shared cache file and preloads this podcast's own file, which the
				// LOADED broadcast handler then recognizes.
				audioCache.loadCache("audio_cache.dat");
				audioCache.preload(FILENAME_PODCAST_CACHE);

				// Fill in the download status and restore the play position, if any
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						refreshCacheStatus(item.uri);

						// Restore the seek progress only if the current track is not playing,
						//  otherwise the timer will update the progress
						boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist())
							&& audioService.trackIndex == trackIndex;

						// When the service is on this track, updateSeekBar and the position
						// broadcasts supply the position instead of the cache.
						if (!isCurrentTrack)
						{
							restoreSeekProgress(item.uri);
						}
					}

					// Update the Download menu items
					updateDownloadMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			audioCacheBound = false;

			audioCache = null;
		}
	};

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared helper with a fixed "material" argument.
		return parentChecker.isReachable(this, "material");
	}

	/* package */ static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleId)
	{
		// Adds an entry only if its id is not in the menu yet, so one id never appears twice.
		if (menu.findItem(itemId) == null)
		{
			menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Reloads the banner into the same layout that onCreate fills.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The layout comes from setContentView() below.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1620301631_bc1c58ae66_activity_title);

		// Set the music controls bottom navigation view
		ViewStub toolbarView = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by the episode controls layout; if inflation yields no view, the
		// stub is hidden.
		if (toolbarView != null)
		{
			toolbarView.setLayoutResource(R.layout.episode_controls);
			// -1 equals View.NO_ID, so the inflated layout keeps its own root id rather than
			// taking the stub's.
			toolbarView.setInflatedId(-1);

			View appBarContents = toolbarView.inflate();
			if (appBarContents == null)
			{
				toolbarView.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);

			// Registering the buttons and their container for context menus lets a long press open
			// the audio options built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);

			registerForContextMenu(pauseButton);
		}

		if (buttonsContainer == null)
		{
			buttonsContainer = findViewById(R.id.buttons);
		}

		if (buttonsContainer != null)
		{
			registerForContextMenu(buttonsContainer);
		}

		if (activityId == -1)
		{
			// Looked up by class name only once per instance.
			activityId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301631_bc1c58ae66");
		}

		// Restore the player state, if any
		if (savedInstanceState != null)
		{
			// The index restored here is also displayed by onStart, which runs after onCreate and
			// shows any index other than -1.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast_1620301631_bc1c58ae66_PlaylistManager.getCurrentPlaylist();

				showTrack(trackIndex);
			}
		}

		AdManager.loadBanner(Podcast_1620301631_bc1c58ae66_Episode.this,
			((LinearLayout) findViewById(R.id.contentAdLayout)));

		// Enable adjusting the media stream's volume using the hardware volume buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Starts with the theme's toolbar text color; onToolbarSwatchReady can replace it later.
		applyTint(-1);
	}

	// Context menu item ids; each must be distinct because onContextItemSelected switches on them.
	private static final int CTX_MENU_PLAY = 0x0F;
	private static final int CTX_MENU_STOP = 0x11;
	private static final int CTX_MENU_REWIND = 0x12;
	private static final int CTX_MENU_DELETE = 0x13;
	private static final int CTX_MENU_DOWNLOAD_AND_PLAY = 0x0B;
	private static final int CTX_MENU_DOWNLOAD = 0x0C;
	private static final int CTX_MENU_CANCEL_DOWNLOAD = 0x0D;
	private static final int CTX_MENU_STREAM = 0x0E;
	private static final int CTX_MENU_PAUSE = 0x10;

	// Only the header is set while the cache or playlist is missing. A remote, uncached track gets
	// download, cancel and stream entries; any other track gets Play. Both kinds can get Pause and
	// Stop, and Rewind and Delete are added afterwards.
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
	{
		super.onCreateContextMenu(menu, view, contextMenuInfo);

		if (menu == null)
		{
			return;
		}

		// Set the context menu header text to "Audio Options"
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCache != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null && item.isRemote() && !audioCache.isCached(getCurrentFileUrl()))
			{
				if (downloadActionsEnabled)
				{
					// Enable the Download and play controls only if the file is available for download
					if (isAvailableForDownload())
					{
						addMenuItemIfAbsent(menu, CTX_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItemIfAbsent(menu, CTX_MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
				}

				if (isQueuedOrDownloading(getCurrentFileUrl()))
				{
					// Enable cancelling the Download
					addMenuItemIfAbsent(menu, CTX_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				// Check that the state is not streaming, downloading, downloaded, playing or paused
				String fileName = getCurrentFileUrl();
				CacheItem.CacheState status = CacheItem.CacheState.NONE;
				boolean streamEnabled = false;

				if (audioCache != null)
				{
					status = audioCache.getStatus(fileName);
					// Stream is offered only when the track is not already streaming, downloading,
					// downloaded, playing or paused; for example NONE or CANCELLED allow it.
					streamEnabled = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING &&
						status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING &&
						status != CacheItem.CacheState.PAUSED;
				}

				if (streamEnabled)
				{
					// Enable Stream
					addMenuItemIfAbsent(menu, CTX_MENU_STREAM, R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, CTX_MENU_PAUSE, R.string.audio_context_menu_pause);
				}

				// Enable Stop if currently playing or paused
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfAbsent(menu, CTX_MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if (audioService == null)
				{
					// Enable Play if not already playing
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItemIfAbsent(menu, CTX_MENU_PLAY, R.string.audio_context_menu_play);
					}
				}
				else
				{
					// Enable Play if not already playing
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItemIfAbsent(menu, CTX_MENU_PLAY, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackPlaying() && audioService.isPlaying())
					{
						addMenuItemIfAbsent(menu, CTX_MENU_PAUSE, R.string.audio_context_menu_pause);
					}

					// Enable Stop if currently playing or paused
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItemIfAbsent(menu, CTX_MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered only when the bar is past position 0.
			if (seekBar != null)
			{
				if (seekBar.getProgress() > 0)
				{
					// Enable Rewind
					addMenuItemIfAbsent(menu, CTX_MENU_REWIND, R.string.audio_context_menu_rewind);
				}
			}

			// Enable Delete
			if (audioCache.isCached(getCurrentFileUrl()))
			{
				addMenuItemIfAbsent(menu, CTX_MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Each action uses the bound cache or service object when available and otherwise sends
		// the equivalent intent to the service.
		int itemId = menuItem.getItemId();

		switch (itemId)
		{
			case CTX_MENU_DOWNLOAD_AND_PLAY:
			{
				// Download and play this file, if not already downloaded
				AudioItem item;

				if (playlist != null && (item = playlist.getItem(trackIndex)) != null)
				{
					// A fresh request code per download keeps this pending intent from matching
					// and replacing an earlier one with the same target.
					int requestCode = RequestCodes.next();
					PendingIntent startPlayerIntent = Podcast_1620301631_bc1c58ae66.buildPendingIntent(
						Podcast_1620301631_bc1c58ae66_Episode.this, playlist, trackIndex, item.title, requestCode);

					if (audioCache != null)
					{
						// The pending intent lets the cache open the player on this track when the
						// download ends; the fallback intent carries it as the AUTOPLAY_INTENT
						// extra.
						audioCache.enqueueDownload(getCurrentFileUrl(), false, true, startPlayerIntent);
					}
					else
					{
						Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
						intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
						intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", startPlayerIntent);
						startService(intent);
					}

					getActivityTitleForAnalytics();
				}
			}
			return true;

			case CTX_MENU_DOWNLOAD:
				if (audioCache != null)
				{
					audioCache.startDownload(getCurrentFileUrl(), false);
				}
				else
				{
					Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case CTX_MENU_CANCEL_DOWNLOAD:
				if (audioCache != null)
				{
					// With the cache unbound, Cancel has no fallback intent and does nothing.
					audioCache.cancelDownload(getCurrentFileUrl());
				}

				return true;

			case CTX_MENU_DELETE:
				if (audioCache != null)
				{
					audioCache.deleteCache(getCurrentFileUrl());
				}
				else
				{
					Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}

				return true;

			case CTX_MENU_PLAY:
				playTrack(playMode);

				getActivityTitleForAnalytics();	// Track the button click
				return true;

			case CTX_MENU_STREAM:
				playTrack(PlayerType.STREAM);

				getActivityTitleForAnalytics();	// Track the button click
				return true;

			case CTX_MENU_PAUSE:
			{
				if (isCurrentTrackPlaying())
				{
					// Indicate that the track has been paused
					pausePlayback();
				}
			}

			return true;

			case CTX_MENU_STOP:
			{
				// Attempt to stop the player
				if (isServicePlayingPlaylist())
				{
					Intent stopIntent = new Intent("com.LanmeRo.Best.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
			}
			return true;

			case CTX_MENU_REWIND:
				// Rewind to the beginning
				if (isServicePlayingPlaylist())
				{
					audioService.seekTo(0);

					if (audioCache != null && playlist != null)
					{
						AudioItem item = playlist.getCurrentItem();

						if (item != null)
						{
							audioCache.setProgress(item.uri, 0);
						}
					}

					// Reset the play time on the seek bar
					if (getSeekBar() != null)
					{
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							showCurrentTime("0:00");	// NON-NLS
						}
					}
				}
				return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Keeps a playlist that is already set and asks the manager only when none is held.
		if (playlist == null)
		{
			playlist = Podcast_1620301631_bc1c58ae66_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			// Shows the saved or previous index, or else the TRACK_INDEX extra of the launching
			// intent when it is not -1.
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						showTrack(trackIndex);
					}
				}
			}
		}

		// Get the player type from the preferences
		playMode = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed; the pending flag blocks
		// another bind until onStop clears it.
		if (!serviceBound && !serviceStartPending)
		{
			serviceStartPending = true;

			Intent startIntent = new Intent("com.LanmeRo.Best.audio.action.START", null,
				getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheStartPending)
		{
			audioCacheStartPending = true;

			Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after this
			// activity unbinds in onStop.
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound)
		{
			if (audioCache != null)
			{
				// Ensure our caches are loaded
				audioCache.loadCache("audio_cache.dat");
				audioCache.preload(FILENAME_PODCAST_CACHE);
			}
		}

		// Register the broadcast receiver for audio service updates
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}

		// Register a receiver to receive file downloader status updates
		if (fileDownloaderReceiver == null)
		{
			IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderIntentFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
			fileDownloaderIntentFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
			fileDownloaderIntentFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
			fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.fileDownloaderReceiver = new FileDownloaderReceiver();
			if (this.fileDownloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, fileDownloaderIntentFilter);
			}
		}

		// Register a receiver to receive audio cache updates
		if (audioCacheReceiver == null)
		{
			IntentFilter audioCacheIntentFilter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
			audioCacheIntentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheIntentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheIntentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
			audioCacheIntentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
			audioCacheIntentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
			audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(this.audioCacheReceiver, audioCacheIntentFilter);
			}
		}

		// Brings the seek bar and buttons up to date with whatever service is bound at this point.
		updateSeekBar();
	}

	// This podcast's own cache file; it is loaded next to the shared audio_cache.dat and matched
	// in the LOADED broadcast handler.
	private final static String FILENAME_PODCAST_CACHE = "Podcast_1620301631_bc1c58ae66_cache.dat";

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references are kept so the download and goto items can be shown or hidden later
		// without rebuilding the menu.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		boolean showAsAction = true;

		// With sharing enabled, the share item is pinned to the toolbar with its icon; otherwise
		// it is removed from the menu.
		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				if (showAsAction)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}

				if (item != null && showAsAction)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs on each menu invalidation and recomputes visibility from the current service and
		// cache state.
		boolean enableDownloadMenus = downloadActionsEnabled;

		boolean enableGotoCurrentItem = true;

		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isPlayingThisList = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();

				// Goto is shown when the service plays this playlist and the playlist's current
				// index is set but differs from the shown one.
				enableGotoCurrentItem = isPlayingThisList && currentTrackIndex != -1 &&
					currentTrackIndex != trackIndex;

				gotoCurrentItem.setVisible(enableGotoCurrentItem);
			}
			else
			{
				gotoCurrentItem.setVisible(false);
			}
		}

		if (enableDownloadMenus && audioCache != null && playlist != null)
		{
			String fileName = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);

			boolean downloadable = item != null && item.isRemote() && !audioCache.isCached(fileName);

			if (downloadItem != null)
			{
				downloadItem.setVisible(downloadable && canDownload(fileName));
			}

			if (cancelDownloadItem != null)
			{
				// Unlike updateDownloadMenuItems, Cancel here also appears for a QUEUED download.
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileName));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(audioCache.isCached(getCurrentFileUrl()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		Intent intent;

		int itemId = menuItem.getItemId();

		switch (itemId)
		{
			case R.id.preferences:
			{
				intent = new Intent(Podcast_1620301631_bc1c58ae66_Episode.this,
					PodcastPreferences.class);

				startActivity(intent);

				return true;
			}

			case R.id.rewind:
			{
				// Rewind to the beginning
				if (isServicePlayingPlaylist())
				{
					// Same rewind steps as the context menu's Rewind entry.
					audioService.seekTo(0);

					if (audioCache != null && playlist != null)
					{
						AudioItem item = playlist.getCurrentItem();

						if (item != null)
						{
							audioCache.setProgress(item.uri, 0);
						}
					}

					// Reset the play time on the seek bar
					if (getSeekBar() != null)
					{
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							showCurrentTime("0:00");    // NON-NLS
						}
					}
				}

				return true;
			}

			case R.id.download:
				if (audioCache != null)
				{
					audioCache.startDownload(getCurrentFileUrl(), false);
				}
				else
				{
					Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
					downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;

			case R.id.cancel_download:
				if (audioCache != null)
				{
					audioCache.cancelDownload(getCurrentFileUrl());
				}

				return true;

			case R.id.delete:
				if (audioCache != null)
				{
					audioCache.deleteCache(getCurrentFileUrl());
				}
				else
				{
					Intent deleteIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
					startService(deleteIntent);
				}
				return true;

			case R.id.share:
			{
				// Allow sharing,
				String shareText = getString(R.string.listening_to,
					getShareText());

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");

				// Add data to the intent, the receiving app will decide
				// what to do with it.
				intent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(intent);
			}

			return true;

			case R.id.stop:
			{
				// Stop the playback
				if (isServicePlayingPlaylist())
				{
					Intent stopIntent = new Intent("com.LanmeRo.Best.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
			}

			return true;

			case R.id.goto_current_track:
			{
				// If a playlist exists but its current index is -1, the "no current track" message
				// is used; with no playlist the error message is used instead.
				int messageId = R.string.no_current_track;

				if (playlist != null)
				{
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1)
					{
						showTrack(currentTrackIndex);
						return true;
					}
				}
				else
				{
					messageId = R.string.error_no_playlist;
				}

				Toast.makeText(this, messageId,
					Toast.LENGTH_LONG).show();

				return true;
			}
		}

		return super.onOptionsItemSelected(menuItem);
	}

	// When the service is not bound yet, the seek bar update is left to onServiceConnected, which
	// calls updateSeekBar once the bind completes.
	private void startPlayback(Intent intent)
	{
		startService(intent);

		if (!serviceBound)
		{
			serviceStartPending = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}

		updateSeekBar();
	}

	// Does nothing for an index the playlist rejects. A bound service first gets this playlist and
	// is marked active. Local and asset items play at once; remote non-live items play from the
	// cache if downloaded, stream in STREAM mode, or are downloaded with autoplay. Each play
	// request starts from the bar's position and stores it in the cache.
	private void playTrack(PlayerType playMode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (!item.isLocal() && !item.isAsset())
				{
					if (!item.isLiveStream() && item.isRemote())
					{
						if (audioCache != null)
						{
							if (audioCache.isCached(item.uri))
							{
								// Already downloaded, play the cached file
								Intent playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekProgress();
								playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
								audioCache.setProgress(item.uri, seekPosition);

								// STREAMING is shown only when the service is already on this file
								// and reports streaming; otherwise PLAYING is shown.
								showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
									? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								startPlayback(playIntent);
								return;
							}

							if (playMode == PlayerType.STREAM)
							{
								// Stream the track
								Intent playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekProgress();
								playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
								audioCache.setProgress(item.uri, seekPosition);

								// The reverse test: PLAYING is shown only when the service is on
								// this file and not streaming; otherwise STREAMING is shown.
								showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isStreaming()
									? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
								startPlayback(playIntent);
								return;
							}

							// Download the track and play it when done
							if (canDownload(item.uri))
							{
								String url = item.uri;
								if (url != null && url.length() > 0)
								{
									// Without external storage a toast is shown and nothing is
									// downloaded; the stored position is written only when storage
									// is available.
									if (StorageUtils.isExternalStorageAvailable())
									{
										audioCache.setProgress(item.uri, getSeekProgress());

										// startDownload returns false when the download cannot
										// start, which is reported with a toast.
										if (!audioCache.startDownload(url, true))
										{
											Toast.makeText(this, R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
										}
										return;
									}

									Toast.makeText(this, R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
								}
								return;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					// Local file, play it directly
					Intent playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekProgress();
					playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);

					if (audioCache != null)
					{
						audioCache.setProgress(item.uri, seekPosition);
					}

					showCacheStatus(CacheItem.CacheState.PLAYING);
					startPlayback(playIntent);
				}
			}
		}
	}

	@Override
	public void onNewIntent(Intent newIntent)
	{
		// Adopts the manager's current playlist only when it has one, and switches track only when
		// the new intent carries a TRACK_INDEX.
		if (newIntent != null)
		{
			setIntent(newIntent);

			Playlist intentPlaylist = Podcast_1620301631_bc1c58ae66_PlaylistManager.getCurrentPlaylist();
			if (intentPlaylist != null)
			{
				playlist = intentPlaylist;
			}

			int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
	}

	// Builds "title (artist, album, date) uri", leaving out missing parts and dates that do not
	// parse. Example: title "Ep 1" with artist "A", no album and a parsable date gives "Ep 1 (A,
	// <formatted date>) " followed by the URI. The activity title is returned only when there is
	// no playlist.
	private String getShareText()
	{
		String shareText = "";

		String activityTitle = getTitle().toString();

		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				String strTrack = item.title;
				String artist = item.artist;
				String album = item.album;
				String dateString = item.date;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = dateString != null && dateString.length() > 0;

				if (hasArtist || hasAlbum || hasDate)
				{
					strTrack += " (";	// NON-NLS

					if (hasArtist)
					{
						strTrack += artist;

						if (hasAlbum)
						{
							strTrack += ", ";
							strTrack += album;
						}

						if (hasDate)
						{
							Date date = DateParser.parse(dateString);
							if (date != null)
							{
								strTrack += ", ";
								strTrack += DateUtils.formatDateTime(this,
									date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					else if (hasAlbum)
					{
						strTrack += album;

						if (hasDate)
						{
							Date date = DateParser.parse(dateString);
							if (date != null)
							{
								strTrack += ", ";
								strTrack += DateUtils.formatDateTime(this,
									date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					else if (hasDate)
					{
						// Release date only
						Date dateValue = DateParser.parse(dateString);
						if (dateValue != null)
						{
							strTrack += DateUtils.formatDateTime(this,
								dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}

					strTrack += ")";	// NON-NLS
				}

				shareText += strTrack + " ";
				shareText += item.uri;
			}

			// With a playlist but no item at trackIndex, the empty text replaces the title.
			activityTitle = shareText;
		}

		return activityTitle;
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

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Read back under the same "Track" key in onCreate.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onBackPressed()
	{
		// The activity is finished first, then default back handling runs.
		finish();

		super.onBackPressed();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The cache is asked to save before its reference is dropped below.
		AudioCacheService.requestSave(Podcast_1620301631_bc1c58ae66_Episode.this, audioCache);

		// Unbinds when a bind was requested, even one that never connected, and resets both flags
		// so the next onStart binds again.
		if (serviceBound || serviceStartPending)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;

			serviceStartPending = false;

			audioService = null;
		}

		if (audioCacheBound || audioCacheStartPending)
		{
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;

			audioCacheStartPending = false;

			audioCache = null;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// The cached views are dropped so they are looked up again after a restart;
		// progressRunnable sees a null seekBar and stops reposting.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}

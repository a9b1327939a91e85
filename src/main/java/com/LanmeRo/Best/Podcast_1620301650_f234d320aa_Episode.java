/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, AudioService and AudioCacheService. The playlist and trackIndex pick
 * the episode; loadTrack fills the views, and getCurrentUri gives the item uri that every download
 * and cache broadcast is matched against. onStart loads the track, binds both services and
 * registers three local broadcast receivers, and onStop saves the cache, unbinds and unregisters
 * them. The receivers turn service events into seek bar, play/pause, status text and menu
 * visibility updates. User actions call a bound service directly, or otherwise send an intent with
 * startService.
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

import com.LanmeRo.Best.CacheItem.CacheState;

import java.util.Date;

public class Podcast_1620301650_f234d320aa_Episode extends AndromoActivity
{
	/**
	 * Attached to the pause button, and to the buttons container while playback shows;
	 * pausePlayback does nothing unless the service is on this episode.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Plays with playMode, the player type that onStart reads from PodcastPreferences each time
	 * the activity starts.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Registered in onStart for the five AudioService actions. Each branch checks that the
	 * broadcast concerns the shown episode before it touches any view.
	 */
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
				AudioItem item = intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");
				// A state change counts as this episode's only when the player type is 2, a
				// playlist exists, its current index equals the shown trackIndex and the broadcast
				// item matches the playlist's current item. For example, if the service moves to
				// track 3 while track 1 is shown, the controls drop back to Play at 0:00.
				if (playerType != 2 || playlist == null || item == null || playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem()))
				{
					// The broadcast is for a different track than the one shown; reset the controls
					resetSeekBar();
					setPlayPauseVisibility(false);
					stopStatusBlink();
					return;
				}

				// Enum valueOf throws if the STATE extra is missing or is not a PlaybackState
				// name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				showPlaybackState(state);
				// Only Playing refreshes the go-to-current-track item, because the service may
				// have just started on this playlist at another index.
				if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
				{
					updateGotoTrackItem();
				}
			}
			else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action))
			{
				String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				// Positions are matched by file uri, not by index. They share the seek bar's
				// scale, whose max loadTrack sets to item.duration * 1000.
				if (isCurrentFile(filename))
				{
					int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
					if (findSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}

					// Copying the live position into the cache service keeps the resume point that
					// restoreSeekProgress and updateSeekBar read back later.
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(filename, position);
					}
				}
			}
			else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action))
			{
				// This local shadows the trackIndex field. A missing extra reads as -1. The track
				// is reloaded only when the index differs from the one shown and the service plays
				// this playlist.
				int trackIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast_1620301650_f234d320aa_Episode.this.trackIndex && isPlaylistActive())
				{
					loadTrack(trackIndex);
				}
			}
			else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action))
			{
				// The error label is shown only while the audio service is bound.
				if (audioService != null)
				{
					showCacheState(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles progress, cancel and error broadcasts from the file downloader. Each is accepted
	 * only when its FROM_URI equals the shown episode's uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

				// The empty check matters because getCurrentUri returns an empty string when no
				// track is loaded, so an empty extra would otherwise match it.
				if (uri == null || uri.length() == 0 || !uri.equals(getCurrentUri()))
				{
					return;
				}
				long bytesRead = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
				long contentSize = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);

				// With a known total, both byte counts pass through toProgressValue, so the bar's
				// int max and progress use the same scale.
				if (contentSize > 0)
				{
					setStatusMessage(TimeFormatter.formatProgress(context, bytesRead, contentSize, context.getString(R.string.downloading_x_of_y_bytesize)));
					int progress = TimeFormatter.toProgressValue(bytesRead);
					int max = TimeFormatter.toProgressValue(contentSize);

					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setMax(max);
						downloadProgress.setProgress(progress);
						// The bar hides itself once progress reaches max, so a finished download
						// leaves no bar behind.
						downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
					}
				}
				else
				{
					// When TOTAL_BYTES is zero or missing, only the bytes read are shown and the
					// bar is left as it was.
					setStatusMessage(TimeFormatter.formatByteCount(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
				}

				// Refreshed on every progress tick so the download and cancel items follow the
				// cache state while a download runs.
				updateMenuItems();
			}
			else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						showCacheState(CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						// A message from the downloader is preferred; without one the generic
						// ERROR label is shown.
						String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showCacheState(CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts. Like the other receivers, it matches each one against the
	 * shown episode's uri before updating the status text or the menu.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action))
			{
				String cacheDataFile = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
				// Only the two cache files this activity preloads trigger a menu refresh.
				if (cacheDataFile != null && (cacheDataFile.equals("audio_cache.dat") ||
						cacheDataFile.equals("Podcast_1620301650_f234d320aa_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						hideDownloadProgress();
						updateMenuItems();
						showCacheState(CacheState.DOWNLOADED);

						if (audioCacheService != null && playlist != null)
						{
							// -1 marks that no player is on this track. The status is then saved
							// without touching the stored seek position.
							int seekPosition = (isPlayingCurrentTrack() ? audioService.getPosition() : -1);
							if (seekPosition != -1)
							{
								// For example, with the player at 65000 on this episode, the
								// stored progress becomes 65000 together with the DOWNLOADED
								// status.
								audioCacheService.setProgressAndStatus(fromUri, seekPosition, CacheState.DOWNLOADED);
							}
							else
							{
								audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						// The deleted message stays for 4.5 seconds, and then the posted task
						// below replaces it.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							// The task reads the service fields when it runs, not when the
							// broadcast arrived. If the activity stopped in between, both are
							// null, so only updateMenuItems runs, and it hides the cache items.
							handler.postDelayed(new Runnable()
							{
								public void run()
								{
									CacheState cacheState;
									// Playback state wins over cache state: playing or paused
									// shows that label, and otherwise the stored cache status is
									// shown.
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											showCacheState(CacheState.PLAYING);
										}
										else if (audioService.isPaused())
										{
											showCacheState(CacheState.PAUSED);
										}
										else if (audioCacheService != null)
										{
											cacheState = audioCacheService.getStatus(getCurrentUri());
											showCacheState(cacheState);
										}
									}
									else if (audioCacheService != null)
									{
										cacheState = audioCacheService.getStatus(getCurrentUri());
										showCacheState(cacheState);
									}

									updateMenuItems();
								}
							}, 4500L);
						}

						// The toast appears at once, whether or not the delayed status reset was
						// posted.
						Toast.makeText(Podcast_1620301650_f234d320aa_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						showCacheState(CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showCacheState(CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// STATUS_CHANGE carries its uri under FILE, not FROM_URI as the other cache
				// actions do.
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						String statusName = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
						if (statusName != null)
						{
							// valueOf throws if STATUS does not name a CacheState.
							CacheState status = CacheState.valueOf(statusName);
							showCacheState(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Static, so every instance shares it. When false, onCreateContextMenu hides the download
	 * entries and onPrepareOptionsMenu hides all three cache menu items.
	 */
	private static boolean downloadActionsEnabled = true;
	/**
	 * Static helper used only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new ActivityHelper();

	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// serviceReference.get() can return null. In that case playerBound stays false and nothing
		// else changes.
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null)
			{
				return;
			}
			playerBound = true;
			updateSeekBar();

			// When this activity has a playlist: if the service holds an equal one, the service's
			// instance is adopted so the current index is shared. If the service holds a different
			// playlist that is not preparing, playing or paused, or holds none, this playlist
			// replaces it. A different playlist that is in use is left alone.
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
					}
					else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Rebuilds the options menu so onPrepareOptionsMenu can recompute go-to-track with
				// the service now known.
				supportInvalidateOptionsMenu();

				if (audioService != null)
				{
					// Restarts the time blink when the service is paused on this exact item, for
					// example after the activity was recreated during a pause.
					if (playlist.getCurrentIndex() == trackIndex)
					{
						if (audioService.state == AudioService.PlaybackState.Paused)
						{
							AudioItem item = playlist.getCurrentItem();
							if (item != null && item.isSameAs(audioService.getCurrentItem()))
							{
								startStatusBlink();
							}
						}
					}
				}
			}
			else
			{
				// This local shadows the playlist field. The activity adopts the service's
				// playlist only for player type 2 and when its recorded class name equals this
				// class or contains its fragment, and then shows its current index.
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() > 0 && audioService.getPlayerType() == 2)
				{
					String className = Podcast_1620301650_f234d320aa_Episode.this.getClass().getName();
					if (className.equals(playlist.className) || className.contains(playlist.classNameFragment))
					{
						Podcast_1620301650_f234d320aa_Episode.this.playlist = playlist;
						loadTrack(Podcast_1620301650_f234d320aa_Episode.this.playlist.getCurrentIndex());
					}
				}
			}
		}

		// Called when the service connection is lost. Clearing the reference makes every
		// isPlaying-style check report false.
		public void onServiceDisconnected(ComponentName name)
		{
			playerBound = false;
			audioService = null;
		}
	};

	private AudioCacheService audioCacheService;
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		// audioCacheBound is set even when get() returns null, so onStop still unbinds.
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			audioCacheBound = true;

			if (audioCacheService != null)
			{
				// Preloads both cache files; the LOADED broadcast for either one refreshes the
				// menu.
				audioCacheService.preload("audio_cache.dat");
				audioCacheService.preload("Podcast_1620301650_f234d320aa_cache.dat");
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);
						// The saved position is restored only when the audio service is not
						// already on this track. Otherwise the live position from updateSeekBar
						// takes precedence.
						if (audioService == null || (!playlist.isSameAs(audioService.getPlaylist()) || audioService.trackIndex != trackIndex))
						{
							restoreSeekProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name)
		{
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	private LocalBroadcastManager localBroadcastManager;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * playerBound is true once connected. autoStarted is true once a bind was requested, even
	 * before it connects, so onStop also releases a pending bind.
	 */
	private boolean playerBound;
	private boolean autoStarted;
	private boolean audioCacheBound;
	/**
	 * The cache service counterpart of autoStarted, set when onStart starts and binds
	 * AudioCacheService.
	 */
	private boolean audioCacheStarted;

	private Playlist playlist;
	/**
	 * Stays -1 until onCreate resolves it from the podcast class name.
	 */
	int sourceId = -1;
	/**
	 * -1 means no episode shown. onSaveInstanceState stores it under "Track", and loadTrack
	 * changes it only for an index that has an item.
	 */
	private int trackIndex = -1;
	private int toolbarColor;
	private boolean showShareAction = true;
	/**
	 * Colour applied by applyTintColor to the control icons and texts; it keeps its value when the
	 * toolbar theme gives no tint.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * Flipped on each blink tick so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean statusBlinkVisible;

	/**
	 * The view fields below are looked up lazily on first use. onStop clears seekBar and
	 * statusText so the next start finds them again.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private TextView timeTotalText;
	private TextView timeCurrentText;
	private TextView statusText;

	/**
	 * STREAM until onStart reads the saved preference.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	// Blinks the current time while playback is paused
	private BlinkTimer statusBlinkTask = new BlinkTimer(new Runnable()
	{
		// Each tick applies the current flag and then flips it, so successive ticks show and hide
		// the time.
		public void run()
		{
			if (timeCurrentText != null)
			{
				timeCurrentText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});
	/**
	 * Created with the looper of the thread that builds the activity. It only runs the delayed
	 * status reset after a cache deletion.
	 */
	private final Handler handler = new Handler();

	/**
	 * Skips an id that is already in the menu, so building the context menu more than once never
	 * duplicates an entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int resourceId)
	{
		if (menu.findItem(itemId) == null)
		{
			menu.add(Menu.NONE, itemId, Menu.NONE, resourceId);
		}
	}

	/**
	 * Falls back to the given default when the cache has no entry or the service is unbound. For
	 * example, while playing, an uncached episode shows PLAYING but a downloaded one shows
	 * DOWNLOADED.
	 */
	private CacheState getCacheStateOr(String file, CacheState defaultStatus)
	{
		CacheState status = (audioCacheService != null ? audioCacheService.getStatus(file) : CacheState.NONE);
		return status == CacheState.NONE ? defaultStatus : status;
	}

	/**
	 * The value 0xffffffff makes the method take the text colour of the toolbar theme. If that
	 * attribute does not resolve (resId 0), the previous tintColor is kept. The colour is then set
	 * on the play and pause icons with SRC_IN, which recolours the icon shape, and on five text
	 * views.
	 */
	private void applyTintColor(int color)
	{
		if (color == 0xffffffff)
		{
			// Check if we have a tint set in the toolbar, otherwise don't change it
			int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				tintColor = ThemeUtils.getTextColor(this, resId);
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

	private SeekBar findSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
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

	/**
	 * Rejects null and empty names for the same reason as the receivers: getCurrentUri returns an
	 * empty string when nothing is loaded.
	 */
	private boolean isCurrentFile(String file)
	{
		return file != null && file.length() > 0 && file.equals(getCurrentUri());
	}

	/**
	 * True when the playlist's current index is the shown track. Once the service's playlist
	 * instance is adopted, that index follows the service.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Checks only that the service's playlist and track match the shown ones. It is true whether
	 * the player is playing, paused or stopped, so callers check isPlaying or isPaused themselves.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	/**
	 * True when the service holds a playlist equal to this one, whatever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING counts as downloadable, so
	 * NONE, ERROR, CANCELLED and PAUSED all qualify. It is false while the cache service is
	 * unbound.
	 */
	private boolean isDownloadable(String uri)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheState status = audioCacheService.getStatus(uri);
		return status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
	}

	private boolean isDownloading(String uri)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheState status = audioCacheService.getStatus(uri);
		return status == CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String uri)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheState status = audioCacheService.getStatus(uri);
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}

	/**
	 * An index with no playlist or no item leaves everything unchanged, including trackIndex.
	 * trackIndex is set before the views are filled, so getCurrentUri and the cache lookups below
	 * use the new item.
	 */
	private void loadTrack(int index)
	{
		if (playlist == null)
		{
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item == null)
		{
			return;
		}
		this.trackIndex = index;

		String name = item.title;
		String description = item.description;
		String date = "";

		// A parseable date becomes a relative span at minute resolution with abbreviations, such
		// as "2 days ago" in English. An unparseable date is shown as it is, and an empty one
		// hides the date view.
		if (item.date != null && item.date.length() > 0)
		{
			Date parsedDate = DateParser.parse(item.date);
			Date now = new Date();
			if (parsedDate != null)
			{
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				date = item.date;
			}
		}

		TextView textView;

		// Set the episode title
		textView = (TextView) findViewById(R.id.title_text);
		if (textView != null)
		{
			textView.setText(name);
		}

		// Set the track information
		textView = (TextView) findViewById(R.id.track_text);
		// The position is 1-based, so index 0 in a 12-item playlist is shown with 1 and 12.
		if (trackIndex != -1 && playlist != null)
		{
			String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (textView != null)
			{
				textView.setText(trackInfo);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else if (textView != null)
		{
			textView.setVisibility(View.GONE);
		}

		// Set the date information
		textView = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0)
		{
			if (textView != null)
			{
				textView.setText(date);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else if (textView != null)
		{
			textView.setVisibility(View.GONE);
		}

		// Set the description
		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null)
		{
			textView.setText(description == null ? getString(R.string.no_description) : description);
		}

		// Set the episode metadata
		TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
		View artistDivider = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);

		if ("".length() > 0)
		{
			if (artistLabel != null)
			{
				artistLabel.setVisibility(View.VISIBLE);
			}
			if (artistDivider != null)
			{
				artistDivider.setVisibility(View.VISIBLE);
			}
			if (artistText != null)
			{
				artistText.setText("");
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistLabel != null)
			{
				artistLabel.setVisibility(View.GONE);
			}
			if (artistDivider != null)
			{
				artistDivider.setVisibility(View.GONE);
			}
			if (artistText != null)
			{
				artistText.setVisibility(View.GONE);
			}
		}

		updateCacheStatus(item.uri);
		// The download bar stays only while this item is downloading, so a bar left from the
		// previous episode disappears.
		if (getCacheState(item.uri) != CacheState.DOWNLOADING)
		{
			hideDownloadProgress();
		}

		// With no positive duration, the previous seek bar max and total time text are kept.
		if (item.duration > 0)
		{
			setTotalTimeText(TimeFormatter.formatDuration(item.duration));
			if (findSeekBar() != null)
			{
				seekBar.setMax(item.duration * 1000);
			}
		}
		// Runs after the new max is set, because a progress above the old max would be clamped.
		restoreSeekProgress(item.uri);

		updateGotoTrackItem();
		updateMenuItems();

		// Runs last so live player state can override the cached status and position shown above.
		syncPlaybackState();
		getActivityTitleForAnalytics();

		new StringBuilder("Podcast (").append(ResourceHelper.getResourceName(Podcast_1620301650_f234d320aa_Episode.this, sourceId)).append(")");
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex, never null.
	 */
	private String getCurrentUri()
	{
		AudioItem item;
		return playlist != null && (item = playlist.getItem(trackIndex)) != null ? item.uri : "";
	}

	/**
	 * Falls back to 0 when the seek bar is not in the layout, so playback then starts from the
	 * beginning.
	 */
	private int getSeekPosition()
	{
		if (findSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}

	private CacheState getCacheState(String file)
	{
		return audioCacheService != null ? audioCacheService.getStatus(file) : CacheState.NONE;
	}

	/**
	 * Does nothing unless the service is on this playlist and track. The cache status is set to
	 * PAUSED before the PAUSE intent goes out.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
			if (isPlaying)
			{
				if (audioCacheService != null)
				{
					audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
				}
				Intent audioIntent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(audioIntent);
			}
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * A stored position above zero is shown. Zero or negative resets the bar to 0:00. Without the
	 * cache service nothing changes.
	 */
	private void restoreSeekProgress(String streamUriString)
	{
		if (audioCacheService != null)
		{
			int seekPosition = audioCacheService.getProgress(streamUriString);
			if (seekPosition > 0)
			{
				if (findSeekBar() != null)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				}
			}
			else if (findSeekBar() != null)
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (timeCurrentText == null)
		{
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null)
		{
			timeCurrentText.setText(timeText);
		}
	}

	/**
	 * Exactly one of play or pause is visible. The container's click listener switches with them,
	 * so tapping anywhere on the controls toggles playback.
	 */
	private void setPlayPauseVisibility(boolean showPause)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if (timeTotalText == null)
		{
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null)
		{
			timeTotalText.setText(timeText);
		}
	}

	/**
	 * STOPPED and READY clear the status text; every other state shows its label.
	 */
	private void showCacheState(CacheState status)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(status == CacheState.STOPPED || status == CacheState.READY ? "" : status.getLabel(this));
		}
	}

	/**
	 * Uses the playerType argument rather than playMode, so the Stream menu entry can force
	 * streaming. The service gets this playlist first, so the TRACK_INDEX sent with PLAY refers to
	 * it. Asset and local items play at once. Remote items that are not live streams play from the
	 * cache, stream in STREAM mode, or otherwise start a download. A live stream matches neither
	 * branch, so nothing starts here.
	 */
	private void startPlayback(PlayerType playerType)
	{
		if (playlist == null)
		{
			return;
		}

		if (!playlist.isValidIndex(trackIndex))
		{
			return;
		}

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
		{
			return;
		}

		if (item.isAsset() || item.isLocal())
		{
			// The item is available directly; launch the player
			Intent audioIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
			audioIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

			// Playback starts where the seek bar shows, and that position is also saved as the
			// cache resume point.
			int seekPosition = getSeekPosition();
			audioIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);

			if (audioCacheService != null)
			{
				audioCacheService.setProgress(item.uri, seekPosition);
			}
			showCacheState(CacheState.PLAYING);
			startPlayerService(audioIntent);
		}
		else if (!item.isLiveStream() && item.isRemote())
		{
			if (audioCacheService != null)
			{
				if (audioCacheService.isCached(item.uri))
				{
					// Use the cached file
					Intent audioIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					audioIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
					audioIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

					int seekPosition = getSeekPosition();
					audioIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);

					audioCacheService.setProgress(item.uri, seekPosition);
					// STREAMING is shown only when the service is already on this file and reports
					// streaming.
					showCacheState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
					startPlayerService(audioIntent);
				}
				else if (playerType == PlayerType.STREAM)
				{
					Intent audioIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					audioIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
					audioIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

					int seekPosition = getSeekPosition();
					audioIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);

					audioCacheService.setProgress(item.uri, seekPosition);
					// The reverse of the cached case: PLAYING only when the service is already on
					// this file and not streaming, STREAMING otherwise.
					showCacheState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isStreaming() ? CacheState.PLAYING : CacheState.STREAMING);
					startPlayerService(audioIntent);
				}
				else if (isDownloadable(item.uri))
				{
					String uri = item.uri;
					if (uri != null && uri.length() > 0)
					{
						if (StorageUtils.isExternalStorageAvailable())
						{
							// The position is stored before the download starts, so playback after
							// the download resumes where the bar was.
							audioCacheService.setProgress(item.uri, getSeekPosition());
							if (!audioCacheService.startDownload(uri, true))
							{
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * When already bound, only the seek bar is refreshed. Otherwise the same intent is used to
	 * bind, and autoStarted makes onStop release that binding.
	 */
	private void startPlayerService(Intent audioIntent)
	{
		startService(audioIntent);
		if (playerBound)
		{
			updateSeekBar();
		}
		else
		{
			autoStarted = true;
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Does nothing until the time text has been found. It leaves the text visible so a blink
	 * stopped mid-cycle never leaves it hidden.
	 */
	private void stopStatusBlink()
	{
		if (statusBlinkTask != null && timeCurrentText != null)
		{
			statusBlinkTask.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	private void startStatusBlink()
	{
		if (statusBlinkTask != null)
		{
			statusBlinkTask.start();
		}
	}

	private void updateCacheStatus(String path)
	{
		if (audioCacheService != null)
		{
			CacheState status = audioCacheService.getStatus(path);
			showCacheState(status);
		}
	}

	/**
	 * Shown when the service plays this playlist at a track other than the shown one. The menu is
	 * rebuilt only when the visibility actually changes.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean visibleState = gotoCurrentTrackItem.isVisible();
			boolean newState = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());

			if (visibleState != newState)
			{
				gotoCurrentTrackItem.setVisible(newState);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Download shows for a remote uncached item in a downloadable state. Cancel shows only while
	 * DOWNLOADING. Delete shows for a remote cached item. Without the cache service or a playlist
	 * all three hide. The menu is rebuilt only if one of them changed.
	 */
	private void updateMenuItems()
	{
		boolean menuChanged = false;

		if (audioCacheService != null && playlist != null)
		{
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isCacheableItem = (item != null && item.isRemote() && !audioCacheService.isCached(uri));

			if (downloadItem != null)
			{
				boolean visibleState = downloadItem.isVisible();
				boolean newState = (isCacheableItem && isDownloadable(uri));
				if (visibleState != newState)
				{
					downloadItem.setVisible(newState);
					menuChanged = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean visibleState = cancelDownloadItem.isVisible();
				boolean newState = (isCacheableItem && isDownloading(uri));
				if (visibleState != newState)
				{
					cancelDownloadItem.setVisible(newState);
					menuChanged = true;
				}
			}

			if (deleteItem != null)
			{
				boolean visibleState = deleteItem.isVisible();
				boolean newState = (item != null && item.isRemote() && audioCacheService.isCached(getCurrentUri()));
				if (visibleState != newState)
				{
					deleteItem.setVisible(newState);
					menuChanged = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuChanged = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}

		if (menuChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private void updateSeekBar()
	{
		// The view is looked up again on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isPlaylistPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
			boolean isCurrentTrackPlaying = (isPlaylistPlaying && audioService.trackIndex == trackIndex);
			// Live values come from the service only when it is prepared and on this track.
			// Otherwise the saved cache progress is shown, or 0 when there is none.
			if (audioService.isPrepared() && isCurrentTrackPlaying)
			{
				seekBar.setMax(audioService.getDuration());

				int currentTimeMillis = audioService.getPosition();
				if (currentTimeMillis > 0)
				{
					seekBar.setProgress(currentTimeMillis);
					setCurrentTimeText(TimeFormatter.formatTime(currentTimeMillis));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int totalTimeMillis = audioService.getDuration();
				setTotalTimeText(totalTimeMillis > 0 ? TimeFormatter.formatTime(totalTimeMillis) : "0:00");

				if (audioService.isPlaying())
				{
					// Starts the once-per-second refresh loop in seekBarUpdater while playing.
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
			else
			{
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null)
				{
					int position = audioCacheService.getProgress(item.uri);
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// The listener is replaced on each call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags act here, so setProgress calls from the code never feed
					// back. For example, dragging to 90000 seeks the player there if it is on this
					// track, shows formatTime(90000) and stores 90000 in the cache. If the player
					// is elsewhere, only the saved position changes, and startPlayback later reads
					// it from the bar.
					if (fromUser && audioService != null)
					{
						boolean isPlaylistPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
						boolean isCurrentTrackPlaying = (isPlaylistPlaying && audioService.trackIndex == trackIndex);
						if (isCurrentTrackPlaying)
						{
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.formatTime(progress));
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentUri(), progress);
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

			// Pause shows only when the service is playing this track; any other case shows Play.
			setPlayPauseVisibility(audioService.isPlaying() && isCurrentTrackPlaying);
		}
	}

	/**
	 * Maps a state received by broadcast onto the controls; syncPlaybackState does the same from
	 * the service's current state. Paused keeps the bar where it is and blinks the time. Stopped
	 * resets the bar. Preparing only stops the blink.
	 */
	private void showPlaybackState(AudioService.PlaybackState state)
	{
		setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);

		CacheState cacheState;
		if (state == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			stopStatusBlink();
			cacheState = getCacheStateOr(getCurrentUri(), CacheState.PLAYING);
			showCacheState(cacheState);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			startStatusBlink();
			cacheState = CacheState.PAUSED;
			showCacheState(cacheState);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			stopStatusBlink();
			cacheState = getCacheStateOr(getCurrentUri(), CacheState.STOPPED);
			showCacheState(cacheState);
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			stopStatusBlink();

			if (playlist != null)
			{
				// Only remote items that aren't cached need buffering
				AudioItem item = playlist.getItem(trackIndex);
				// Local items and cached remote items need no buffering, so only uncached remote
				// items show the buffering message.
				if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
				{
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Called from loadTrack to match the controls to whatever the already bound service is doing.
	 * It does nothing before the service connects.
	 */
	private void syncPlaybackState()
	{
		if (audioService == null)
		{
			return;
		}

		setPlayPauseVisibility(audioService.isPlaying());

		AudioService.PlaybackState state = audioService.getState();
		CacheState cacheState;
		if (state == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			stopStatusBlink();
			cacheState = getCacheStateOr(getCurrentUri(), CacheState.PLAYING);
			showCacheState(cacheState);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			startStatusBlink();
			cacheState = CacheState.PAUSED;
			showCacheState(cacheState);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			stopStatusBlink();
			cacheState = getCacheStateOr(getCurrentUri(), CacheState.STOPPED);
			showCacheState(cacheState);
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			stopStatusBlink();

			if (playlist != null)
			{
				// Only remote items that aren't cached need buffering
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
				{
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Reschedules itself every 1000 ms while playing. A pause gets one last update and no
	 * reschedule, and the loop ends once onStop clears seekBar.
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		public void run()
		{
			if (seekBar == null)
			{
				return;
			}

			if (audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				// The bar moves only when the service is on this playlist and track, but the loop
				// keeps running while another track plays.
				boolean isCurrentFile = isPlaylistActive() && (audioService.trackIndex == trackIndex);
				if (isCurrentFile)
				{
					int position = audioService.getPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1620301650_f234d320aa_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static helper with the "material" argument.
		return Podcast_1620301650_f234d320aa_Episode.navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Reads the candidate parent class names from a string array resource.
		return Podcast_1620301650_f234d320aa_Episode.this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	public void onBackPressed()
	{
		// The activity is finished before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent audioIntent;

		// These ids are the ones onCreateContextMenu adds, and the comments on each case name the
		// action.
		switch (item.getItemId())
		{
			case 11: // Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Each request gets a new request code from RequestCodes.next().
						// PendingIntents that differ only in extras are told apart by request
						// code, so each download keeps its own play action.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast_1620301650_f234d320aa.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

						// A bound service is called directly. Otherwise an equivalent DOWNLOAD
						// intent carries the uri, the autoplay flag and the pending play intent.
						if (audioCacheService != null)
						{
							audioCacheService.enqueueDownload(getCurrentUri(), false, true, playIntent);
						}
						else
						{
							audioIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							audioIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
							audioIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
							audioIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", playIntent);

							startService(audioIntent);
						}
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12: // Download but don't play
				if (audioCacheService != null)
				{
					// The second argument is false here, while startPlayback passes true.
					audioCacheService.startDownload(getCurrentUri(), false);
				}
				else
				{
					audioIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					audioIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
					audioIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);

					startService(audioIntent);
				}
				break;

			case 13: // Cancel download
				if (audioCacheService != null)
				{
					// Unlike delete and download, cancel sends no intent when the service is
					// unbound.
					audioCacheService.cancelDownload(getCurrentUri());
				}
				break;

			case 14: // Stream
				startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				break;

			case 15: // Play
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				break;

			case 16: // Pause
				if (isPlayingCurrentTrack())
				{
					pausePlayback();
				}
				break;

			case 17: // Stop
				if (isPlaylistActive())
				{
					audioIntent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(audioIntent);
				}
				break;

			case 18: // Rewind
				if (isPlaylistActive())
				{
					// Seeks the player to 0 and saves 0 for the playlist's current item. The seek
					// bar is reset only when that item is the shown track.
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					if (findSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;

			case 19: // Delete
				if (audioCacheService != null)
				{
					audioCacheService.deleteCache(getCurrentUri());
				}
				else
				{
					audioIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					audioIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());

					startService(audioIntent);
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the controls, listeners and context menu registration, and resolves sourceId.
	 * Playlist and track loading mostly happen in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1620301650_f234d320aa_activity_title);

		// Set up the audio UI
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// A NO_ID inflated id keeps the inflated layout's own id; if inflation yields no view,
			// the stub is hidden.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);

			View inflatedView = stub.inflate();
			if (inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons and their container lets a long press open the playback and
			// download context menu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if (sourceId == -1)
		{
			sourceId = ResourceHelper.getResourceId(Podcast_1620301650_f234d320aa_Episode.this, "com.LanmeRo.Best.Podcast_1620301650_f234d320aa");
		}

		// The restored index is loaded here only if a playlist is already present; otherwise
		// onStart loads it from the field.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1620301650_f234d320aa_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Makes the volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing 0xffffffff makes applyTintColor use the toolbar theme's text colour.
		applyTintColor(0xffffffff);
	}

	/**
	 * Needs both the cache service and a playlist; without them only the header is set. A remote
	 * uncached item offers download, cancel, stream, pause and stop. Any other item offers play,
	 * pause and stop. Rewind and delete are decided for both.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentUri()))
			{
				if (downloadActionsEnabled && isDownloadable(getCurrentUri()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentUri()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				boolean showStreamOption = true;

				CacheState cacheState = getCacheState(getCurrentUri());
				// Streaming is not offered once the item is streaming, downloading, downloaded,
				// playing or paused.
				if (cacheState == CacheState.STREAMING || cacheState == CacheState.DOWNLOADING ||
						cacheState == CacheState.DOWNLOADED || cacheState == CacheState.PLAYING || cacheState == CacheState.PAUSED)
				{
					showStreamOption = false;
				}

				if (showStreamOption)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// With no audio service bound, isPlayingCurrentTrack is false, so Play is always
				// offered here.
				if (audioService == null)
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isPlayingCurrentTrack() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind appears only when the bar shows progress above zero.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isCached(getCurrentUri()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The menu items are kept in fields so updateMenuItems, updateGotoTrackItem and
		// onPrepareOptionsMenu can toggle them later.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is enabled the share item always shows as an action with its share icon;
		// otherwise it is removed from the menu.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// Keeps the current playlist if the manager has none. An index of -1 leaves the shown
		// episode unchanged.
		if (intent != null)
		{
			setIntent(intent);

			Playlist newList = Podcast_1620301650_f234d320aa_PlaylistManager.getCurrentPlaylist();
			if (newList != null)
			{
				playlist = newList;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
			{
				loadTrack(index);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			case R.id.cancel_download:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				break;

			case R.id.delete:
				if (audioCacheService != null)
				{
					audioCacheService.deleteCache(getCurrentUri());
				}
				else
				{
					Intent audioIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					audioIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
					startService(audioIntent);
				}
				break;

			case R.id.download:
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentUri(), false);
				}
				else
				{
					Intent audioIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					audioIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
					audioIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
					startService(audioIntent);
				}
				break;

			case R.id.goto_current_track:
				if (playlist != null)
				{
					// Jumps to the playlist's current index. A toast explains when there is no
					// current track or no playlist.
					int playlistTrackIndex = playlist.getCurrentIndex();
					if (playlistTrackIndex != -1)
					{
						loadTrack(playlistTrackIndex);
						return true;
					}
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;

			case R.id.rewind:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}

					if (findSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;

			// Builds "title (artist, album, date) uri", leaving out the parts that are missing.
			// For example, title "Ep 5", artist "Host" and album "Show" give "Ep 5 (Host, Show)
			// uri". A date that cannot be parsed adds nothing, so a date-only item gives "Ep 5 ()
			// uri". With a playlist but no item the message is empty; without a playlist it is the
			// activity title.
			case R.id.share:
				String title = "";
				String message = getTitle().toString();

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						title = audioItem.title;
						String artist = audioItem.artist, album = audioItem.album, date = audioItem.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						if (hasArtist || hasAlbum || hasDate)
						{
							title += " (";
							if (hasArtist)
							{
								title += artist;
								if (hasAlbum)
								{
									title += ", " + album;
								}
								if (hasDate)
								{
									Date episodeDate = DateParser.parse(date);
									if (episodeDate != null)
									{
										title += ", " + DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								title += album;
								if (hasDate)
								{
									Date episodeDate = DateParser.parse(date);
									if (episodeDate != null)
									{
										title += ", " + DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								Date episodeDate = DateParser.parse(date);
								if (episodeDate != null)
								{
									title += DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}

						title = title + " " + audioItem.uri;
					}
					message = title;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The message is wrapped in the listening_to string and offered to any plain-text
				// share target.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
				startActivity(intent);
				break;

			case R.id.stop:
				if (isPlaylistActive())
				{
					intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Recomputes all item visibility each time the menu is invalidated. Go-to-track shows when the
	 * service holds this playlist and its current index is a valid track other than the shown one.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(playlistActive && currentTrack != -1 && currentTrack != trackIndex);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadActionsEnabled && audioCacheService != null && playlist != null)
		{
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);

			boolean isCacheableItem = (item != null && item.isRemote() && !audioCacheService.isCached(uri));
			if (downloadItem != null)
			{
				downloadItem.setVisible(isCacheableItem && isDownloadable(uri));
			}
			if (cancelDownloadItem != null)
			{
				// Here cancel also shows for a QUEUED item, because it uses isQueuedOrDownloading.
				cancelDownloadItem.setVisible(isCacheableItem && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentUri()));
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same "Track" key.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * The order matters: the playlist and track load first, then the play mode, the service
	 * bindings and the receivers. Bindings connect later, and their callbacks refresh the views
	 * again.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast_1620301650_f234d320aa_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			int trackIndex;
			// A track already shown, or restored in onCreate, wins over the launching intent's
			// TRACK_INDEX.
			if (this.trackIndex != -1)
			{
				trackIndex = this.trackIndex;
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						loadTrack(trackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayerType(this);
		// The audio service is only bound, not started, using the START action intent. The flags
		// stop repeated bind requests before the connection arrives.
		if (!playerBound && !autoStarted)
		{
			autoStarted = true;
			Intent audioIntent = new Intent("com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheStarted)
		{
			audioCacheStarted = true;
			Intent audioCacheIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(audioCacheIntent);
			// startService keeps the cache service running after onStop unbinds. BIND_IMPORTANT
			// raises its priority while bound.
			bindService(audioCacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null)
		{
			audioCacheService.preload("audio_cache.dat");
			audioCacheService.preload("Podcast_1620301650_f234d320aa_cache.dat");
		}

		// The null checks skip registration when a receiver already exists; onStop unregisters
		// each receiver and clears its field.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Before the audio service connects this only finds the bar again; onServiceConnected
		// calls it once more.
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saving runs first, while audioCacheService still refers to the bound service.
		AudioCacheService.requestSave(this, audioCacheService);
		// Unbinds when either flag is set, so a bind that has not connected yet is released too.
		if (playerBound || autoStarted)
		{
			unbindService(audioServiceConnection);
			playerBound = false;
			autoStarted = false;
			audioService = null;
		}

		if (audioCacheBound || audioCacheStarted)
		{
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		// Clearing seekBar also ends the seekBarUpdater loop, which returns when the field is
		// null.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int fallbackColor)
	{
		// A swatch of 0xffffffff leaves the control and header backgrounds unchanged. Any other
		// swatch becomes toolbarColor and colours both.
		if (swatchColor != 0xffffffff)
		{
			toolbarColor = swatchColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}

			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// fallbackColor goes through applyTintColor, where 0xffffffff means the toolbar theme's
		// text colour is used.
		applyTintColor(fallbackColor);
	}

	@Override
	protected void setContentView()
	{
		// Supplies the layout that holds the music_controls stub inflated in onCreate.
		setContentView(R.layout.audio_episode_main);
	}
}

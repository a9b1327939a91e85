/*
 * Runs a detail screen for one audio item of a playlist, selected by trackIndex. The screen has
 * play and pause buttons, a seek bar, a status line, a download progress bar, and options and
 * context menus for playing, streaming, downloading, cancelling and deleting a cached copy. Each
 * onStart binds an AudioService for playback and an AudioCacheService for downloads and saved
 * positions, and registers three local broadcast receivers; onStop saves the cache, unbinds both
 * services and unregisters the receivers. Commands go out as service calls while bound, or
 * otherwise as action intents through startService. Replies come back as broadcasts that are
 * matched against getCurrentUri before any view changes, so the loaded item's uri is the key for
 * every status, position and menu decision.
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

public class Podcast_1620301624_2288e1a6ac_Episode extends AndromoActivity {
	/**
	 * Static, so it is shared by every instance of this screen. It gates the download entries in
	 * the context menu and in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Stays -1 until onCreate resolves it from a resource name, and is resolved only once per
	 * instance.
	 */
	int activityId = -1;
	/**
	 * Static helper shared by all instances and used only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper reachabilityHelper = new AndromoActivity.ActivityHelper();

	//*********************
	//Playback
	//*********************
	private Playlist playlist;
	/**
	 * A value of -1 means no item is loaded. Only loadTrack changes it, and only when the playlist
	 * has an item at the requested index. onSaveInstanceState saves it under "Track" so it
	 * survives recreation.
	 */
	private int trackIndex = -1;
	private AudioService audioService;
	/**
	 * Set in onServiceConnected once the binder yields a non-null service. onStop clears it
	 * together with audioServiceBinding, and onStart and startAudioService test both flags so
	 * bindService is not called a second time.
	 */
	private boolean audioServiceConnected;
	private boolean audioServiceBinding;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean showShareItem = true;
	//*********************
	//Buttons
	//*********************
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Container view whose click listener setPlayPauseVisibility swaps: it pauses while playing
	 * and plays otherwise.
	 */
	private View buttonsView;
	/**
	 * Defaults to STREAM, but onStart replaces it on every start with the value from
	 * PodcastPreferences. It decides whether an uncached remote item is streamed or downloaded
	 * first.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Main-thread handler created with the activity. The deleted-file branch uses it to restore
	 * the status line after a delay.
	 */
	private final Handler handler = new Handler();

	/**
	 * Mirror the audio-service flags for the cache service: bound after its connection callback,
	 * binding while a bindService call is pending. onStop clears both.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioCacheService audioCacheService;

	//*********************
	//Color
	//*********************
	private int toolbarColor;
	/**
	 * Default accent until applyAccentColor replaces it from the theme or from the toolbar swatch.
	 */
	private int accentColor = 0xdfffffff;

	private FileDownloaderReceiver fileDownloaderReceiver;

	//*********************
	// Blink
	//*********************
	private boolean statusTextVisible;

	//*********************
	// Menu
	//*********************
	private MenuItem gotoCurrentTrackItem;
	/**
	 * These stay null until onCreateOptionsMenu runs, so updateMenuItems and onPrepareOptionsMenu
	 * null-check each one before toggling visibility.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Set in onCreate, which always runs before onStart uses it to register the receivers and
	 * onStop uses it to unregister them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * View caches are filled lazily by findViewById. onStop clears statusText and seekBar, so they
	 * are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView statusText;
	private TextView timeCurrentText;
	private TextView timeTotalText;

	/**
	 * Returns null when the layout has no seek bar. Callers check the result and then use the
	 * seekBar field directly.
	 */
	private SeekBar getSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache service's status for the uri unless the service is unbound or reports
	 * NONE, in which case the fallback is used. Example: a cached file reports DOWNLOADED, so the
	 * status line shows DOWNLOADED while it plays; an unknown uri reports NONE, so PLAYING is
	 * shown.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState serviceFallbackState) {
		CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
		if(cacheState != CacheItem.CacheState.NONE) return cacheState;
		return serviceFallbackState;
	}

	/**
	 * A color of -1 means "take the text color of the toolbar theme attribute". Any other value is
	 * used as it is. Both paths then tint the play and pause icons and the five text views with
	 * accentColor.
	 */
	private void applyAccentColor(int color) {
		if(color == -1) {
			int colorAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			// If the theme attribute resolves to 0, accentColor keeps its previous value, which is
			// the field default on first use.
			if(colorAttr != 0) {
				color = ThemeUtils.getTextColor(this, colorAttr);
				accentColor = color;
			}
		} else {
			accentColor = color;
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		// SRC_IN keeps the icon's shape and alpha but replaces its color with the accent.
		if(imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) textView.setTextColor(accentColor);

		textView = (TextView)findViewById(R.id.status_text);
		if(textView != null) textView.setTextColor(accentColor);

		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null) textView.setTextColor(accentColor);

		textView = (TextView)findViewById(R.id.track_text);
		if(textView != null) textView.setTextColor(accentColor);

		textView = (TextView)findViewById(R.id.date_text);
		if(textView != null) textView.setTextColor(accentColor);
	}

	/**
	 * Handles the file downloader's PROGRESS, CANCELLED and ERROR broadcasts. Each branch ignores
	 * an empty FROM_URI, and any uri other than the one loaded on this screen, so downloads of
	 * other items never touch these views. Every handled case ends by refreshing the menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(Podcast_1620301624_2288e1a6ac_Episode.this.getCurrentUri())) {
						long progressBytes = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);
						// A positive total means the length is known, so "x of y" text and a bar
						// are shown. Otherwise only the byte count so far is shown. Both counts
						// pass through the same conversion, so the bar hides once progress reaches
						// max: 5 of 10 units stays visible, and 10 of 10 sets it GONE.
						if (totalBytes > 0) {
							String progress = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
							Podcast_1620301624_2288e1a6ac_Episode.this.setStatusMessage(progress);
							int progressValue = TimeFormatter.toProgressValue(progressBytes);
							int maxValue = TimeFormatter.toProgressValue(totalBytes);
							if (downloadProgress == null)
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							if (downloadProgress != null) {
								downloadProgress.setMax(maxValue);
								downloadProgress.setProgress(progressValue);
								downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
							}
						} else {
							// Unknown total length: the progress bar is left unchanged and only
							// the text reports how many bytes have arrived.
							String progress = TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
							Podcast_1620301624_2288e1a6ac_Episode.this.setStatusMessage(progress);
						}
						Podcast_1620301624_2288e1a6ac_Episode.this.updateMenuItems();
					}
				}
			} else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(Podcast_1620301624_2288e1a6ac_Episode.this.getCurrentUri())) {
						Podcast_1620301624_2288e1a6ac_Episode.this.setStatusText(CacheItem.CacheState.CANCELLED);
						Podcast_1620301624_2288e1a6ac_Episode.this.hideDownloadProgress();
						Podcast_1620301624_2288e1a6ac_Episode.this.updateMenuItems();
					}
				}
			} else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(Podcast_1620301624_2288e1a6ac_Episode.this.getCurrentUri())) {
						String errMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
						// A non-empty ERROR_MESSAGE is wrapped in the error_message format. A
						// missing or empty one falls back to the generic ERROR label of
						// setStatusText.
						if(errMessage != null && errMessage.length() > 0) {
							Podcast_1620301624_2288e1a6ac_Episode.this.setStatusMessage(context.getString(R.string.error_message, errMessage));
						} else {
							Podcast_1620301624_2288e1a6ac_Episode.this.setStatusText(CacheItem.CacheState.ERROR);
						}
						Podcast_1620301624_2288e1a6ac_Episode.this.hideDownloadProgress();
						Podcast_1620301624_2288e1a6ac_Episode.this.updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to AudioCacheService broadcasts. Every branch except LOADED acts only when the
	 * broadcast's uri equals getCurrentUri, then refreshes the status line, the download bar and
	 * the menu items for the loaded item.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
				// These two names are the files this screen passes to setCurrentFile and preload,
				// so only loads of those files refresh the menu.
				if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1620301624_2288e1a6ac_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(Podcast_1620301624_2288e1a6ac_Episode.this.getCurrentUri())) {
						updateMenuItems();
					}
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(Podcast_1620301624_2288e1a6ac_Episode.this.getCurrentUri())) {
						Podcast_1620301624_2288e1a6ac_Episode.this.hideDownloadProgress();
						Podcast_1620301624_2288e1a6ac_Episode.this.updateMenuItems();
						Podcast_1620301624_2288e1a6ac_Episode.this.setStatusText(CacheItem.CacheState.DOWNLOADED);
						// When a download finishes, the status is stored together with the live
						// playback position so a later resume starts there. The position is -1
						// unless the service is on this track, and then only the status is stored.
						if(Podcast_1620301624_2288e1a6ac_Episode.this.audioCacheService != null && Podcast_1620301624_2288e1a6ac_Episode.this.playlist != null) {
							// isActiveTrack checks that audioService is non-null before
							// getPosition is called, and requires the service to be on this
							// playlist and this track.
							int current = isActiveTrack() ? audioService.getPosition() : -1;
							if(current != -1) {
								Podcast_1620301624_2288e1a6ac_Episode.this.audioCacheService.setProgressAndStatus(fromUri, current, CacheItem.CacheState.DOWNLOADED);
							} else {
								Podcast_1620301624_2288e1a6ac_Episode.this.audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(Podcast_1620301624_2288e1a6ac_Episode.this.getCurrentUri())) {
						Podcast_1620301624_2288e1a6ac_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
						if(Podcast_1620301624_2288e1a6ac_Episode.this.handler != null) {
							// The "deleted" message stays for 4500 ms. After that the status is
							// rebuilt from the live service state (PLAYING, then PAUSED),
							// otherwise from the cache status. If neither service is bound by
							// then, the message is left as it is, but the menu is still refreshed.
							Podcast_1620301624_2288e1a6ac_Episode.this.handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (Podcast_1620301624_2288e1a6ac_Episode.this.audioService != null) {
										if (Podcast_1620301624_2288e1a6ac_Episode.this.audioService.isPlaying()) {
											Podcast_1620301624_2288e1a6ac_Episode.this.setStatusText(CacheItem.CacheState.PLAYING);
										} else if (Podcast_1620301624_2288e1a6ac_Episode.this.audioService.isPaused()) {
											Podcast_1620301624_2288e1a6ac_Episode.this.setStatusText(CacheItem.CacheState.PAUSED);
										} else {
											if(Podcast_1620301624_2288e1a6ac_Episode.this.audioCacheService != null) {
												Podcast_1620301624_2288e1a6ac_Episode.this.setStatusText(Podcast_1620301624_2288e1a6ac_Episode.this.audioCacheService.getStatus(Podcast_1620301624_2288e1a6ac_Episode.this.getCurrentUri()));
											}
										}
									} else {
										if(Podcast_1620301624_2288e1a6ac_Episode.this.audioCacheService != null) {
											Podcast_1620301624_2288e1a6ac_Episode.this.setStatusText(Podcast_1620301624_2288e1a6ac_Episode.this.audioCacheService.getStatus(Podcast_1620301624_2288e1a6ac_Episode.this.getCurrentUri()));
										}
									}
									Podcast_1620301624_2288e1a6ac_Episode.this.updateMenuItems();
								}
							}, 4500);
						}
						// The toast is shown at once, independent of the delayed status restore
						// above.
						Toast.makeText(Podcast_1620301624_2288e1a6ac_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(Podcast_1620301624_2288e1a6ac_Episode.this.getCurrentUri())) {
						Podcast_1620301624_2288e1a6ac_Episode.this.setStatusText(CacheItem.CacheState.CANCELLED);
						Podcast_1620301624_2288e1a6ac_Episode.this.updateMenuItems();
					}
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(Podcast_1620301624_2288e1a6ac_Episode.this.getCurrentUri())) {
						String errMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
						if(errMessage != null && errMessage.length() > 0) {
							Podcast_1620301624_2288e1a6ac_Episode.this.setStatusMessage(context.getString(R.string.error_message, errMessage));
						} else {
							Podcast_1620301624_2288e1a6ac_Episode.this.setStatusText(CacheItem.CacheState.ERROR);
						}
						Podcast_1620301624_2288e1a6ac_Episode.this.updateMenuItems();
					}
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE carries the uri in the FILE extra rather than FROM_URI, and the
				// new state as an enum name in STATUS.
				String file = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				if(file != null && file.length() > 0) {
					if(file.equals(Podcast_1620301624_2288e1a6ac_Episode.this.getCurrentUri())) {
						String status = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
						if(status != null) {
							// STATUS must be the exact name of a CacheState constant, because
							// valueOf throws IllegalArgumentException for any other string.
							CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
							Podcast_1620301624_2288e1a6ac_Episode.this.setStatusText(state);
							Podcast_1620301624_2288e1a6ac_Episode.this.updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Starts playback in the current playMode, so a tap follows the preference read in the last
	 * onStart.
	 */
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			startTrackPlayback(playMode);
			Podcast_1620301624_2288e1a6ac_Episode.this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Single listener instances let setPlayPauseVisibility swap the buttons container between play
	 * and pause without allocating a new listener.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Receives AudioService broadcasts for state, position, track and error changes, and mirrors
	 * them onto the buttons, seek bar, blink timer and status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
				//Handle player state change
				String stateName = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
				int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);

				AudioItem currentItem = intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");
				// The state is shown as this item's state only when the player type extra is 2,
				// the playlist's current index equals trackIndex, and the broadcast item matches
				// the playlist's current item. Any other STATE_CHANGED means the service is busy
				// elsewhere, so the else branch resets the bar, shows play and stops blinking.
				if (playerType == 2 && Podcast_1620301624_2288e1a6ac_Episode.this.playlist != null && currentItem != null &&
						Podcast_1620301624_2288e1a6ac_Episode.this.playlist.getCurrentIndex() == Podcast_1620301624_2288e1a6ac_Episode.this.trackIndex &&
						currentItem.isSameAs(Podcast_1620301624_2288e1a6ac_Episode.this.playlist.getCurrentItem())) {
					// stateName must be a PlaybackState constant name for valueOf to succeed.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					Podcast_1620301624_2288e1a6ac_Episode.this.setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);

					CacheItem.CacheState newState = CacheItem.CacheState.NONE;
					// Playing refreshes the seek bar (which also starts the one-second updater),
					// stops blinking and prefers the cache status over PLAYING.
					if (state == AudioService.PlaybackState.Playing) {
						/*UPDATE SEEKBAR*/
						Podcast_1620301624_2288e1a6ac_Episode.this.updateSeekBar();
						stopStatusBlink();
						newState = resolveCacheState(Podcast_1620301624_2288e1a6ac_Episode.this.getCurrentUri(), CacheItem.CacheState.PLAYING);
					} else if (state == AudioService.PlaybackState.Paused) {
						// Paused blinks the current-time text instead of showing a changing
						// position.
						Podcast_1620301624_2288e1a6ac_Episode.this.startStatusBlink();
						newState = CacheItem.CacheState.PAUSED;
					} else if (state == AudioService.PlaybackState.Stopped) {
						Podcast_1620301624_2288e1a6ac_Episode.this.resetProgress();

						Podcast_1620301624_2288e1a6ac_Episode.this.stopStatusBlink();
						newState = resolveCacheState(Podcast_1620301624_2288e1a6ac_Episode.this.getCurrentUri(), CacheItem.CacheState.STOPPED);
					}  else if (state == AudioService.PlaybackState.Preparing) {
						// In Preparing, a remote item that is not in the cache shows "buffering".
						// Every Preparing path returns, as does any unlisted state, so
						// setStatusText below never overwrites that message.
						Podcast_1620301624_2288e1a6ac_Episode.this.stopStatusBlink();

						if(Podcast_1620301624_2288e1a6ac_Episode.this.playlist != null) {
							AudioItem newItem = Podcast_1620301624_2288e1a6ac_Episode.this.playlist.getItem(Podcast_1620301624_2288e1a6ac_Episode.this.trackIndex);
							if(newItem != null && newItem.isRemote() && (Podcast_1620301624_2288e1a6ac_Episode.this.audioCacheService == null || !Podcast_1620301624_2288e1a6ac_Episode.this.audioCacheService.isAvailable(newItem.uri))) {
								Podcast_1620301624_2288e1a6ac_Episode.this.setStatusMessage(getString(R.string.buffering));
								return;
							}
						}
						return;
					} else {
						return;
					}
					Podcast_1620301624_2288e1a6ac_Episode.this.setStatusText(newState);

					// Parses the same name as state. The go-to-current item is refreshed only on
					// Playing.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
					if (playbackState == AudioService.PlaybackState.Playing) {
						Podcast_1620301624_2288e1a6ac_Episode.this.updateGotoCurrentItem();
					}
				} else {
					Podcast_1620301624_2288e1a6ac_Episode.this.resetProgress();
					Podcast_1620301624_2288e1a6ac_Episode.this.setPlayPauseVisibility(false);

					Podcast_1620301624_2288e1a6ac_Episode.this.stopStatusBlink();
				}
			}
			else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are matched by uri rather than index. The position moves the
				// seek bar and is also stored in the cache service, so a later start or restore
				// resumes from it.
				String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				if(Podcast_1620301624_2288e1a6ac_Episode.this.isCurrentTrackUri(filename)) {
					// Positions use the seek bar's scale, whose max is set from duration times
					// 1000 or from the service's duration. A missing extra reads as 0.
					int pos = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
					if (Podcast_1620301624_2288e1a6ac_Episode.this.getSeekBar() != null) {
						Podcast_1620301624_2288e1a6ac_Episode.this.seekBar.setProgress(pos);
						Podcast_1620301624_2288e1a6ac_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(pos));
					}

					if(Podcast_1620301624_2288e1a6ac_Episode.this.audioCacheService != null) {
						Podcast_1620301624_2288e1a6ac_Episode.this.audioCacheService.setProgress(filename, pos);
					}
				}
			} else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
				// The local trackIndex shadows the field. A new index is loaded only when it
				// differs from the shown one and the service is on this screen's playlist, so the
				// screen follows the service through the playlist.
				int trackIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
				if(trackIndex != Podcast_1620301624_2288e1a6ac_Episode.this.trackIndex && Podcast_1620301624_2288e1a6ac_Episode.this.isServiceOnPlaylist()) {
					Podcast_1620301624_2288e1a6ac_Episode.this.loadTrack(trackIndex);
				}
			}
			else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
				// Marks ERROR only while bound. The message carries no uri, so no item check is
				// made.
				if(Podcast_1620301624_2288e1a6ac_Episode.this.audioService != null) {
					Podcast_1620301624_2288e1a6ac_Episode.this.setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Compares only the playlist's current index with trackIndex, without consulting the service.
	 */
	private boolean isOnCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex, for example while it is -1.
	 * The non-empty checks on incoming uris keep "" from ever matching.
	 */
	private String getCurrentUri() {
		if(playlist != null) {
			AudioItem document = playlist.getItem(trackIndex);
			if(document != null) {
				return document.uri;
			}
		}
		return "";
	}

	/**
	 * Null and empty uris never match, even though getCurrentUri itself may return "".
	 */
	private boolean isCurrentTrackUri(String uri) {
		if(uri != null && uri.length() > 0)
			return uri.equals(getCurrentUri());
		else
			return false;
	}

	/**
	 * isServiceOnPlaylist checks only that the service holds this playlist. isActiveTrack also
	 * requires the service's trackIndex to equal the one shown here.
	 */
	private boolean isServiceOnPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isActiveTrack() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	private void startStatusBlink() {
		if(statusTextToggler != null)
			statusTextToggler.start();
	}

	/**
	 * Stops the blink and forces the time text visible, so stopping between two ticks never leaves
	 * it hidden. Both steps are skipped while timeCurrentText has not yet been looked up.
	 */
	private void stopStatusBlink() {
		if(statusTextToggler != null && timeCurrentText != null) {
			statusTextToggler.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick applies statusTextVisible and then flips it, so the time text alternates between
	 * shown and hidden. INVISIBLE keeps its layout space, so the row does not shift while
	 * blinking.
	 */
	private BlinkTimer statusTextToggler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(timeCurrentText == null) return;

			timeCurrentText.setVisibility(Podcast_1620301624_2288e1a6ac_Episode.this.statusTextVisible ? View.VISIBLE : View.INVISIBLE);
			Podcast_1620301624_2288e1a6ac_Episode.this.statusTextVisible = !Podcast_1620301624_2288e1a6ac_Episode.this.statusTextVisible;
		}
	});

	/**
	 * Exactly one of play and pause is visible at a time, and the container's click is routed to
	 * match: pause while playing, play otherwise. The views are looked up lazily, and any that are
	 * missing are skipped.
	 */
	private void setPlayPauseVisibility(boolean playing) {
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if(playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Each of these status tests returns false while the cache service is unbound, which hides or
	 * withholds download actions until the connection arrives.
	 */
	private boolean isDownloading(String fromUri) {
		if(audioCacheService == null) return false;
		CacheItem.CacheState cacheState = audioCacheService.getStatus(fromUri);
		return cacheState == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String fromUri) {
		if(audioCacheService == null) return false;
		CacheItem.CacheState cacheState = audioCacheService.getStatus(fromUri);
		return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Only QUEUED, DOWNLOADING, DOWNLOADED and PLAYING block a download. NONE, CANCELLED and ERROR
	 * allow it, so a failed or cancelled download can be retried.
	 */
	private boolean isDownloadable(String fromUri) {
		if(audioCacheService == null) return false;
		CacheItem.CacheState cacheState = audioCacheService.getStatus(fromUri);
		return cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Reports NONE when the cache service is unbound, the same value the service uses for an
	 * unknown uri.
	 */
	private CacheItem.CacheState getCacheState(String fromUri) {
		if(audioCacheService != null) {
			return audioCacheService.getStatus(fromUri);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Does nothing when there is no playlist or no item at the index. Otherwise it sets trackIndex
	 * first, because every later step reads the item through getCurrentUri. It then fills the
	 * header texts, status, seek range and saved position, refreshes the menus, and syncs with the
	 * service.
	 */
	private void loadTrack(int trackIndex) {
		if(playlist != null) {
			AudioItem document = playlist.getItem(trackIndex);
			if(document != null) {
				this.trackIndex = trackIndex;

				String title = document.title;
				String summary = document.description;
				String date = "";
				// A date DateParser can read is shown relative to now, with minute resolution and
				// abbreviated month and relative words. A date it cannot read is shown as the raw
				// string, and a missing date hides the field.
				if(document.date != null && document.date.length() > 0) {
					String pubDate = document.date;
					java.util.Date dateTime = DateParser.parse(pubDate);
					java.util.Date now = new java.util.Date();
					if(dateTime != null) {
						long millis = dateTime.getTime();
						long nowMillis = now.getTime();
						date = android.text.format.DateUtils.getRelativeTimeSpanString(millis, nowMillis, android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_MONTH | android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						date = pubDate;
					}
				}

				TextView titleTextView = (TextView)findViewById(R.id.title_text);
				if(titleTextView != null) titleTextView.setText(title);

				TextView textView = (TextView)findViewById(R.id.track_text);
				if(Podcast_1620301624_2288e1a6ac_Episode.this.trackIndex != -1 && playlist != null) {
					// The index is 0-based, so it is passed plus one: index 0 in a 12-item
					// playlist passes 1 and 12 to the x_of_y format.
					String trackText = getString(R.string.x_of_y, Podcast_1620301624_2288e1a6ac_Episode.this.trackIndex + 1, playlist.size());
					if(textView != null) {
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(textView != null) textView.setVisibility(View.GONE);
				}

				textView = (TextView)findViewById(R.id.date_text);
				if(date != null && date.length() > 0) {
					if(textView != null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(textView != null) textView.setVisibility(View.GONE);
				}

				textView = (TextView)findViewById(R.id.description_text);
				// A null description shows the no_description text. An empty string is shown as it
				// is.
				if(textView != null) textView.setText(summary == null ? getString(R.string.no_description) : summary);

				// artistInfo starts empty here, so the branch below hides the artist heading,
				// separator line and text.
				String artistInfo = "";
				textView = (TextView)findViewById(R.id.artist_heading);
				View vw = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				if(artistInfo.length() > 0) {
					if (textView != null) {
						textView.setVisibility(View.VISIBLE);
					}
					if (vw != null) {
						vw.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artistInfo);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(textView != null) textView.setVisibility(View.GONE);
					if(vw != null) vw.setVisibility(View.GONE);
					if(artistText != null) artistText.setVisibility(View.GONE);
				}

				updateStatusFor(document.uri);
				// The download bar stays up only while this track is downloading. The saved seek
				// position is restored for the new track once its range is set.
				if(getCacheState(document.uri) != CacheItem.CacheState.DOWNLOADING) hideDownloadProgress();

				// The item's duration is multiplied by 1000 to match the seek bar's position
				// scale: 1800 gives a max of 1,800,000. A duration of 0 or less leaves the
				// previous max and total-time text in place.
				int trackDuration = document.duration;
				if (trackDuration > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(trackDuration));
					if (getSeekBar() != null)
						seekBar.setMax(trackDuration * 1000);
				}
				restoreDownloadProgress(document.uri);

				updateGotoCurrentItem();
				updateMenuItems();

				// Aligns the buttons and status with the live service state, if the service is
				// bound, because a new item may or may not be the one the service is playing.
				syncWithService();

				String featureName = getActivityTitleForAnalytics();
				String featureArgs = "Podcast (" + ResourceHelper.getResourceName(Podcast_1620301624_2288e1a6ac_Episode.this, activityId) + ")";
			}
		}
	}

	/**
	 * The context menu is rebuilt on every long press. Checking by id prevents a second entry when
	 * the base class or an earlier step already added that id. Group and order are Menu.NONE.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemID, int titleId) {
		MenuItem item = menu.findItem(itemID);
		if(item == null) {
			menu.add(Menu.NONE, itemID, Menu.NONE, titleId);
		}
	}

	/**
	 * STOPPED and READY clear the status line. Every other state shows its own label.
	 */
	private void setStatusText(CacheItem.CacheState state) {
		if(statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if(statusText != null) {
			if(state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	private void setStatusMessage(String message) {
		if(statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if(statusText != null) {
			statusText.setText(message);
		}
	}

	private void setCurrentTimeText(String time) {
		if(timeCurrentText == null) timeCurrentText = (TextView)findViewById(R.id.time_current);
		if(timeCurrentText != null) timeCurrentText.setText(time);
	}

	/**
	 * Sets the bar to the start and the time to "0:00", but leaves the max and total time
	 * untouched.
	 */
	private void resetProgress() {
		if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void setTotalTimeText(String time) {
		if(timeTotalText == null) timeTotalText = (TextView)findViewById(R.id.time_total);
		if(timeTotalText != null) timeTotalText.setText(time);
	}

	/**
	 * Without the cache service the status line keeps whatever it showed before.
	 */
	private void updateStatusFor(String uri) {
		if(audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(uri));
		}
	}

	/**
	 * The go-to-current item is shown only when the service is bound, an item is loaded, the
	 * service holds this playlist, and the playlist's current index differs from the one shown.
	 * The menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoCurrentItem() {
		if(gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean currentVisible = true;
			if(audioService == null) {
				currentVisible = false;
			} else {
				if(trackIndex == -1) {
					currentVisible = false;
				} else if(!isServiceOnPlaylist()) {
					currentVisible = false;
				} else if(isOnCurrentTrack()) {
					currentVisible = false;
				}
			}
			if(visible != currentVisible) {
				gotoCurrentTrackItem.setVisible(currentVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * With the cache service and playlist, three rules apply. Download shows for a remote,
	 * uncached item whose status allows it; cancel shows while it is downloading; delete shows
	 * while a cached copy exists. Without them, all three are hidden. Invalidation happens only on
	 * a change, because broadcasts call this often.
	 */
	private void updateMenuItems() {
		if(audioCacheService != null && playlist != null) {
			String fromUri = getCurrentUri();
			boolean visibleChanged = false;
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isAvailable(fromUri);
			if(downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean currentVisible = isDownloadable && isDownloadable(fromUri);
				if(visible != currentVisible) {
					downloadItem.setVisible(currentVisible);
					visibleChanged = true;
				}
			}
			if(cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean currentVisible = isDownloadable && isDownloading(fromUri);
				if(visible != currentVisible) {
					cancelDownloadItem.setVisible(currentVisible);
					visibleChanged = true;
				}
			}
			if(deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean currentVisible = audioCacheService.isAvailable(getCurrentUri());
				if(visible != currentVisible) {
					deleteItem.setVisible(currentVisible);
					visibleChanged = true;
				}
			}

			if(visibleChanged) supportInvalidateOptionsMenu();
		} else {
			boolean visibleChanged = false;
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				visibleChanged = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				visibleChanged = true;
			}
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				visibleChanged = true;
			}
			if(visibleChanged) supportInvalidateOptionsMenu();
		}
	}
    
    /**
     * Loads the banner into the content ad layout after the base class has done its own
     * delayed-load work.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }
    
    @Override
    protected boolean isDetailActivity() { return true; }
    
    @Override
    protected boolean isToolbarEnabled() {
   	    return true;
    }

    @Override
	protected boolean getHandleCustomWindowColor() { return false; }

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1620301624_2288e1a6ac_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Parent class names come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Parent reachability is decided by the shared static helper for the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return reachabilityHelper.isReachable(Podcast_1620301624_2288e1a6ac_Episode.this, "material");
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
    
    /**
     * Inflates the control row into the ViewStub, wires the buttons and their context menus,
     * resolves activityId and restores the saved index. It also loads a banner, routes volume keys
     * to the music stream and applies the theme accent. Services and the playlist are attached
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1620301624_2288e1a6ac_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			int layoutResource = R.layout.episode_controls;
			stub.setLayoutResource(layoutResource);
			// NO_ID leaves the inflated root with the id from its own layout. If inflation yields
			// nothing, the stub is hidden.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if(inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);

			// A long press on play, pause or their container opens onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);

			registerForContextMenu(pauseButton);
		}

		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The id is looked up from its resource name once. It is used in loadTrack when building
		// an analytics label.
		if(activityId == -1) activityId = ResourceHelper.getResourceId(Podcast_1620301624_2288e1a6ac_Episode.this, "com.LanmeRo.Best.Podcast_1620301624_2288e1a6ac");

		// The saved index is loaded here only if a playlist already exists. Otherwise the restored
		// trackIndex is loaded by onStart after it fetches the playlist.
		if(savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && trackIndex != -1) loadTrack(trackIndex);
		}

		if(playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if(intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1620301624_2288e1a6ac_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// Volume keys adjust the music stream while this screen is in front, even when nothing is
		// playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/*APPLY COLOR*/
		applyAccentColor(-1);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
    
    /**
     * Keeps references to the go-to, download, cancel and delete items so later state changes can
     * toggle them without rebuilding the menu. The share item is either pinned to the toolbar with
     * a share icon or removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if(showShareItem) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

        return super.onCreateOptionsMenu(inflater, menu, true);
    }
	
	/**
	 * Built on each long press from the current item's state. The numeric ids added here are
	 * handled in onContextItemSelected. The header is set before the early return, so with no
	 * cache service or playlist the menu holds only the header and any base-class items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if(menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if(audioCacheService == null || playlist == null) return;
		
		AudioItem item = playlist.getItem(trackIndex);
		// A remote item with no cached copy offers up to four kinds of entry: download, when
		// downloads are enabled and the status allows it; cancel, while queued or downloading;
		// stream; and pause or stop, when the service is on this track.
		boolean remoteNotCached = item != null && item.isRemote() && !audioCacheService.isAvailable(getCurrentUri());
		if(remoteNotCached) {
			if(downloadsEnabled) {
				if (isDownloadable(getCurrentUri())) {
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}
			}

			if (isQueuedOrDownloading(getCurrentUri())) {
				addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			String fromUri = getCurrentUri();
			boolean cacheAvailable = audioCacheService != null;
			boolean isDownloadable = cacheAvailable;
			if(cacheAvailable) {
				CacheItem.CacheState cacheState = audioCacheService.getStatus(fromUri);
				// The stream entry uses its own status test. It excludes STREAMING, DOWNLOADING,
				// DOWNLOADED, PLAYING and PAUSED, but allows QUEUED: a queued item offers both
				// stream and cancel.
				isDownloadable = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING && cacheState != CacheItem.CacheState.PAUSED;
			}
			if(isDownloadable) {
				addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
			}

			if (isActiveTrack() && audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isActiveTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			}
		} else {
			// A local or cached item offers play unless this track is already playing, plus pause
			// and stop when the service is on it.
			if(audioService == null) {
				// With no service, isActiveTrack is false, so the test short-circuits before
				// isPlaying is reached and play is always added.
				if (!isActiveTrack() || !audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isActiveTrack() || !audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}
				if (isActiveTrack() && audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isActiveTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind is offered only when the bar is past the start, whether or not the service is on
		// this track.
		if(seekBar != null && seekBar.getProgress() > 0) {
			addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
		}

		// audioCacheService cannot be null here, because of the early return above. Delete appears
		// whenever a cached copy exists, for local and remote items alike.
		if(audioCacheService.isAvailable(getCurrentUri())) {
			addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
		}
    }

	/**
	 * Recomputes item visibility on every invalidate. Download entries also respect
	 * downloadsEnabled here, and cancel shows for QUEUED as well as DOWNLOADING. Go-to-current
	 * needs the service on this playlist, a current index other than -1, and an index different
	 * from the one shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(gotoCurrentTrackItem != null) {
			if(playlist == null || audioService == null) {
				gotoCurrentTrackItem.setVisible(false);
			} else {
				boolean onPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(onPlaylist && currentTrack != -1 && currentTrack != trackIndex);
			}
		}

		if(downloadsEnabled && audioCacheService != null && playlist != null) {
			String fromUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isAvailable(fromUri);
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && isDownloadable(fromUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fromUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isAvailable(getCurrentUri()));
			}
		} else {
			if(downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if(deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
			// Loads the playlist's current item into this screen. A toast explains a missing
			// current item or a missing playlist.
			case R.id.goto_current_track: {
				if(playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if(currentIndex != -1) {
						loadTrack(currentIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}

			// While the cache service is unbound, the download is requested by a DOWNLOAD intent
			// with AUTOPLAY false, so the tap still works before the binding completes.
			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUri(), false);
				} else {
					Intent serviceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
					serviceIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;
			}

			// Cancel has no intent fallback, so it does nothing until the cache service is bound.
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}

			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentUri());
				} else {
					Intent serviceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
					startService(serviceIntent);
				}
				return true;
			}

        	// Builds share text as the title, then "(artist, album, date)" using only the parts
        	// present, then a space and the item uri. Example: artist "A" with a parseable date
        	// gives "T (A, <date>) uri". Without a playlist, the activity title is shared instead.
        	case R.id.share:
        		{
        			String url = "";
        			String title = "";
        			title = getTitle().toString();
					if(playlist != null) {
						AudioItem document = playlist.getItem(trackIndex);
						if(document != null) {
							String trackTitle = document.title;
							Date pubDate = null;
							String authorTitle = document.artist;
							String albumTitle = document.album;
							String publishDate = document.date;
							boolean haveArtist = authorTitle != null && authorTitle.length() > 0;
							boolean haveAlbum = albumTitle != null && albumTitle.length() > 0;
							boolean havePubDate = publishDate != null && publishDate.length() > 0;
							if(haveArtist || haveAlbum || havePubDate) {
								trackTitle += " (";
								if(haveArtist) {
									trackTitle += authorTitle;
									if(haveAlbum) {
										trackTitle += ", " + albumTitle;
									}
									if(havePubDate) {
										pubDate = DateParser.parse(publishDate);
										if(pubDate != null) {
											trackTitle += ", " + android.text.format.DateUtils.formatDateTime(Podcast_1620301624_2288e1a6ac_Episode.this, pubDate.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if(haveAlbum) {
									trackTitle += albumTitle;
									if(havePubDate) {
										pubDate = DateParser.parse(publishDate);
										if(pubDate != null) {
											trackTitle += ", " + android.text.format.DateUtils.formatDateTime(Podcast_1620301624_2288e1a6ac_Episode.this, pubDate.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if(havePubDate) {
									pubDate = DateParser.parse(publishDate);
									if(pubDate != null) {
										trackTitle += android.text.format.DateUtils.formatDateTime(Podcast_1620301624_2288e1a6ac_Episode.this, pubDate.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								trackTitle += ")";
							}
							trackTitle += " ";
							url = trackTitle + document.uri;
						}
						title = url;
					}
           			
           			Intent sendIntent = new Intent(Intent.ACTION_SEND);
        			sendIntent.setType("text/plain");
        			// The assembled text is wrapped in the listening_to format and sent as plain
        			// text to any app that accepts ACTION_SEND.
        			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
        			startActivity(sendIntent);
        		}
        		return true;

			// Stop goes to the service as an intent, and only when the service holds this
			// playlist.
			case R.id.stop:
				{
					if(isServiceOnPlaylist()) {
						Intent serviceIntent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
						startService(serviceIntent);
					}
				}
				return true;

			// Seeks the service to 0 and clears the saved position of the playlist's current item.
			// The bar and time text are reset only when the service is on the item shown here.
			case R.id.rewind:
				{
					if(isServiceOnPlaylist()) {
						audioService.seekTo(0);
						if(audioCacheService != null && playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if(currentItem != null) {
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
						if(getSeekBar() != null && isActiveTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;

			// Opens the preferences screen. A changed player type takes effect at the next
			// onStart, which rereads playMode.
			case R.id.preferences:
				{
					Intent i = new Intent(this, PodcastPreferences.class);
					startActivity(i);
				}
				return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Handles the numeric ids added in onCreateContextMenu and returns true for each one. Any
	 * other id is passed to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu ids: 11 download and play, 12 download, 13 cancel download, 14 stream,
		// 15 play, 16 pause, 17 stop, 18 rewind, 19 delete
		switch (item.getItemId()) {
			case 19:
				{
					if(audioCacheService != null) {
						audioCacheService.deleteCache(getCurrentUri());
					} else {
						Intent serviceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
						startService(serviceIntent);
					}
				}
				break;
			case 14:
				startTrackPlayback(PlayerType.STREAM);
				String featureName = getActivityTitleForAnalytics();
				break;
			// Download-and-play builds a PendingIntent that plays this item when the download
			// finishes, and hands it to the cache service. The intent fallback carries AUTOPLAY
			// true and the same PendingIntent.
			case 11:
				{
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null) {
							// A fresh request code for each call keeps pending intents for
							// different items from matching and replacing each other.
							int requestCode = RequestCodes.next();
							String title = audioItem.title;
							PendingIntent pendingIntent = null;
							pendingIntent = Podcast_1620301624_2288e1a6ac.buildPlayPendingIntent(this, playlist, trackIndex, title, requestCode);
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(getCurrentUri(), false, true, pendingIntent);
							} else {
								Intent serviceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
								serviceIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(serviceIntent);
							}
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12:
				{
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentUri(), false);
					} else {
						Intent serviceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
						serviceIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}
				}
				break;
			case 13:
				{
					if (audioCacheService != null) {
						audioCacheService.cancelDownload(getCurrentUri());
					}
				}
				break;
			// Play follows playMode, like the play button.
			case 15:
				startTrackPlayback(playMode);
				featureName = getActivityTitleForAnalytics();
				break;
			// Pause is sent only when the service is on this track, which pausePlayback checks
			// again.
			case 16:
				{
					if(isActiveTrack()) {
						pausePlayback();
					}
				}
				break;

			case 17:
				{
					if(isServiceOnPlaylist()) {
						Intent serviceIntent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
						startService(serviceIntent);
					}
				}
				break;
			// Same rewind steps as the rewind option in the options menu.
			case 18:
				{
					if(isServiceOnPlaylist()) {
						audioService.seekTo(0);
						if(audioCacheService != null && playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if(currentItem != null) {
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
						if(getSeekBar() != null && isActiveTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					break;
				}

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Does nothing unless the service holds this playlist and this track. It records PAUSED in the
	 * cache first, so the status survives if the screen is rebuilt before the service's broadcast
	 * arrives, and then sends PAUSE.
	 */
	private void pausePlayback() {
		if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
			if(audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}
			Intent serviceIntent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(serviceIntent);
		}
	}

	/**
	 * Returns 0 when the layout has no seek bar, so playback starts from the beginning.
	 */
	private int getSeekProgress() {
		if(getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Requires a valid trackIndex. A local or asset item always plays. A remote item that is not
	 * restricted plays from the cache if it is cached; otherwise it streams in STREAM mode, or
	 * else starts a download if the status allows it. A restricted remote item starts nothing. A
	 * remote item with no cache service only shows a toast.
	 */
	private void startTrackPlayback(PlayerType playerType) {
		if(playlist != null && playlist.isValidIndex(trackIndex)) {
			// While bound, the service is given this playlist and player type 2 before PLAY
			// arrives, so the TRACK_INDEX extra refers to this playlist.
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				if (item.isLocal() || item.isAsset()) {
					Intent serviceIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
					int seekPos = 0;
					// Playback starts where the bar shows, and that position is stored in the
					// cache too. Dragging the bar on a stopped item therefore sets where the next
					// play begins.
					seekPos = getSeekProgress();
					serviceIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPos);
					if(audioCacheService != null) audioCacheService.setProgress(item.uri, seekPos);

					setStatusText(CacheItem.CacheState.PLAYING);

					startAudioService(serviceIntent);
				} else if(!item.isRestricted() && item.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isAvailable(item.uri)) {
							Intent serviceIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekProgress();
							serviceIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPos);
							audioCacheService.setProgress(item.uri, seekPos);

							CacheItem.CacheState newState = CacheItem.CacheState.NONE;
							// The label is STREAMING only if the service is already streaming this
							// same uri. Otherwise it is PLAYING.
							newState = audioService != null && isCurrentTrackUri(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							setStatusText(newState);

							startAudioService(serviceIntent);
						} else {
							if(playerType == PlayerType.STREAM) {
								Intent serviceIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
								serviceIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
								int seekPos = 0;
								seekPos = getSeekProgress();
								serviceIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPos);
								audioCacheService.setProgress(item.uri, seekPos);

								CacheItem.CacheState newState = CacheItem.CacheState.NONE;
								// The reverse of the cached case: PLAYING only if the service
								// already plays this uri without streaming. Otherwise it is
								// STREAMING.
								newState = audioService != null && isCurrentTrackUri(audioService.getCurrentItem().uri) && !audioService.isStreaming() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
								setStatusText(newState);

								startAudioService(serviceIntent);
							} else {
								// The download path runs only when the status allows a download.
								// The current position is saved first, so playback resumes there
								// once startDownload's autoplay request is served.
								if(isDownloadable(item.uri)) {
									String uri = item.uri;
									if(uri == null || uri.length() == 0)
										return;

									boolean isAvailable = StorageUtils.isExternalStorageAvailable();
									if(isAvailable) {
										audioCacheService.setProgress(item.uri, getSeekProgress());
										boolean started = audioCacheService.startDownload(uri, true);
										// If the service refuses to start the download, a toast
										// reports it and the status line is left unchanged.
										if (!started) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						// A remote item cannot be played without the cache service, because the
						// cached and streamed paths both need it.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Always looks the bar up again, then returns early while the service is unbound. If the
	 * service is prepared on this track, the bar takes the service's duration and position, and a
	 * one-second updater starts while playing. Otherwise it shows the cached position for this
	 * item. The drag listener and the buttons are set last.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar == null || audioService == null) return;
		boolean isServiceOnPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
		boolean isSameTrack = isServiceOnPlaylist && audioService.trackIndex == trackIndex;
		if(audioService.isPrepared() && isSameTrack) {
			seekBar.setMax(audioService.getDuration());
			int seekPos = audioService.getPosition();
			// A position of 0 or less is shown as "0:00" at the bar's start.
			if(seekPos > 0) {
				seekBar.setProgress(seekPos);
				setCurrentTimeText(TimeFormatter.formatTime(seekPos));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int durationInMS = audioService.getDuration();
			setTotalTimeText(durationInMS > 0 ? TimeFormatter.formatTime(durationInMS) : "0:00");

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
        } else {
        	// Not the active track: the bar keeps the max set in loadTrack and shows the saved
        	// position for this item. If the cache service or item is missing, only the progress
        	// is cleared.
        	AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        	if(audioCacheService != null && item != null) {
				int progress = audioCacheService.getProgress(item.uri);
				if(progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}

		// Only user drags are acted on. The service is seeked only when it is on this track, but
		// the time text and the saved position are always updated, so a drag on a stopped item
		// sets its resume point.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser && audioService != null) {
					boolean isServiceOnPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
					boolean isSameTrack = isServiceOnPlaylist && audioService.trackIndex == trackIndex;
					if(isSameTrack) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.formatTime(progress));
					if(audioCacheService != null) {
						audioCacheService.setProgress(getCurrentUri(), progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Shows pause only when the service is playing this very track.
		setPlayPauseVisibility(audioService.isPlaying() && isSameTrack);
	}
	
	/**
	 * Refreshes the bar from the service every 1000 ms and posts itself again only while playing.
	 * A pause leaves the bar at its last value, and onStop ends the loop by clearing seekBar.
	 * Another item playing leaves this bar unchanged.
	 */
	private Runnable progressUpdater = new Runnable() {
	    
	    @Override
	    public void run() {
			if(seekBar == null || audioService == null ||  !(audioService.isPlaying() || audioService.isPaused())) return;
			boolean isServiceOnPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
			boolean isSameTrack = isServiceOnPlaylist && audioService.trackIndex == trackIndex;
			if(isSameTrack) {
				int seekPos = audioService.getPosition();
				if(seekPos > 0) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.formatTime(seekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}

			if(audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
	    }
	};

	@Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
	    // A swatch of -1 means none is available, so the background colors stay. The accent still
	    // follows the title color, and applyAccentColor treats -1 as a theme lookup.
	    if(swatchColor != -1) {
		    toolbarColor = swatchColor;

		    LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
		    if(controlLayout != null) {
			    controlLayout.setBackgroundColor(toolbarColor);
		    }

		    LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
		    if(headerLayout != null) {
			    headerLayout.setBackgroundColor(toolbarColor);
		    }
	    }

	    applyAccentColor(swatchTitleColor);
    }

	@Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
		
		// Saved so onCreate and onStart can reload the same item after recreation.
		saveInstanceState.putInt("Track", trackIndex);
    }
 
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }
	
 	/**
 	 * Starting the service first keeps playback running beyond this binding. The first call binds
 	 * and sets the binding flag so onStart will not bind again. Once connected, only the bar is
 	 * refreshed.
 	 */
 	private void startAudioService(Intent serviceIntent) {
		startService(serviceIntent);
		if(!audioServiceConnected) {
			audioServiceBinding = true;
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	/**
	 * Applies the same state-to-status mapping as the STATE_CHANGED receiver, but reads the
	 * service's state directly, without checking which playlist or track it is on. It does nothing
	 * while unbound.
	 */
	private void syncWithService() {
		if(audioService == null) return;

		boolean playing = audioService.isPlaying();
		setPlayPauseVisibility(playing);
		CacheItem.CacheState newState = CacheItem.CacheState.NONE;

		AudioService.PlaybackState state = audioService.getState();

		if(state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopStatusBlink();
			newState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
		} else if(state == AudioService.PlaybackState.Stopped) {
			resetProgress();

			stopStatusBlink();
			newState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
		} else if(state == AudioService.PlaybackState.Paused) {
			startStatusBlink();
			newState = CacheItem.CacheState.PAUSED;
		} else if(state == AudioService.PlaybackState.Preparing) {
			// Preparing shows "buffering" only for a remote item that is not cached, then returns
			// so the status line is not overwritten. Unlisted states also return.
			stopStatusBlink();

			if(Podcast_1620301624_2288e1a6ac_Episode.this.playlist != null) {
				AudioItem newItem = Podcast_1620301624_2288e1a6ac_Episode.this.playlist.getItem(Podcast_1620301624_2288e1a6ac_Episode.this.trackIndex);
				if(newItem != null && newItem.isRemote() && (Podcast_1620301624_2288e1a6ac_Episode.this.audioCacheService == null || !Podcast_1620301624_2288e1a6ac_Episode.this.audioCacheService.isAvailable(newItem.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
			return;
		} else {
			return;
		}

		setStatusText(newState);
	}
		
 	/**
 	 * Connects to the playback service and reconciles its playlist with the one shown here before
 	 * refreshing the bar and menus.
 	 */
 	private ServiceConnection audioServiceConnection = new ServiceConnection() {
 		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			// If the binder's reference is empty, the connected flag stays false, so a later
			// startAudioService binds again.
			if(audioService == null) return;
			
			audioServiceConnected = true;
			
			updateSeekBar();
			
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this playlist. An equal one replaces the local instance,
				// so both share the service's current index. A different playlist is replaced only
				// if it is not preparing, playing or paused, so an item playing elsewhere is not
				// interrupted.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if(playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
				} else {
					final AudioService.PlaybackState state = servicePlaylist.playbackState;
					if(state != AudioService.PlaybackState.Preparing && state != AudioService.PlaybackState.Playing && state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				supportInvalidateOptionsMenu();

				// If the service is paused on the item this screen shows, the time text starts
				// blinking as it would after a Paused broadcast.
				if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem current = playlist.getCurrentItem();
					AudioItem serviceItem = audioService.getCurrentItem();
					if(current != null && current.isSameAs(serviceItem)) {
						startStatusBlink();
					}
				}
			} else {
				// With no local playlist, the service's playlist is adopted only for player type 2
				// when its class name equals this activity or contains its fragment. The screen
				// then shows the service's current item.
				final Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String contextName = Podcast_1620301624_2288e1a6ac_Episode.this.getClass().getName();
						if ((contextName.equals(servicePlaylist.className) || contextName.contains(servicePlaylist.classNameFragment))) {
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
 
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the connection state so later calls skip service methods and
			// startAudioService binds again.
			audioServiceConnected = false;
			audioService = null;
		}
	};
	
 	/**
 	 * Connects to the cache service, selects its files and then shows the loaded item's status,
 	 * saved position and menu entries.
 	 */
 	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
 		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();

			cacheServiceBound = true;

			if(audioCacheService != null) {
				// These two names are the ones the LOADED branch of AudioCacheServiceReceiver
				// accepts.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preload("Podcast_1620301624_2288e1a6ac_cache.dat");
				if(playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null) {
						updateStatusFor(item.uri);
						boolean isSameTrack = false;
						// When the service is on this track, the bar is owned by live positions,
						// so the saved position is restored only for an item that is not playing.
						isSameTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
						if(!isSameTrack) restoreDownloadProgress(item.uri);
					}

					updateMenuItems();
				}
			}
		}
 
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the cache state so status and menu code fall back to their unbound behavior,
			// which hides the download items.
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * A saved position greater than 0 is shown on the bar and in the time text. Zero resets the
	 * bar, but only while the cache service is bound; when unbound, the bar is left as it was.
	 */
	private void restoreDownloadProgress(String fromUri) {
		int progress = 0;
		if(audioCacheService != null) {
			progress = audioCacheService.getProgress(fromUri);
		}
		if(progress > 0) {
			if(getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatTime(progress));
			}
		} else if(audioCacheService != null) resetProgress();
	}

	private void hideDownloadProgress() {
		if(downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if(downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Fetches the playlist if needed and loads the saved index or the intent's TRACK_INDEX, and
	 * rereads playMode. It then binds both services, registers the receivers and refreshes the
	 * bar. The bindings complete asynchronously, and the connection callbacks finish the work that
	 * needs a service.
	 */
	@Override
	public void onStart() {
		super.onStart();

		Intent serviceIntent = null;
		if(playlist == null) {
			playlist = Podcast_1620301624_2288e1a6ac_PlaylistManager.getCurrentPlaylist();
		}
		if(playlist != null) {
			// A saved or previously loaded index takes priority over the intent's TRACK_INDEX, and
			// an intent value of -1 loads nothing.
			if(trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if(intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if(index != -1) {
						loadTrack(index);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayerType(this);

		// The binding flags stop onStart from binding twice before the connection callback runs.
		// onStop clears them, bound or not.
		if(!audioServiceConnected && !audioServiceBinding) {
			audioServiceBinding = true;

			// The START action and player type 2 travel with the bind intent. BIND_AUTO_CREATE
			// creates the service if it is not running.
			serviceIntent = new Intent("com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if(!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;

			serviceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			// The cache service is started before binding so it keeps running after unbind.
			// BIND_IMPORTANT raises its priority while this screen is bound.
			bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if(cacheServiceBound) {
			// When still bound, the same cache files are selected again, as the connection
			// callback would do.
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preload("Podcast_1620301624_2288e1a6ac_cache.dat");
			}
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so every start registers exactly one of each.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// While the playback service is still unbound this returns early, and onServiceConnected
		// calls it again once connected.
		updateSeekBar();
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
	public void onStop() {
		super.onStop();

		// Asks the cache service to persist its state before the binding is dropped below.
		AudioCacheService.requestSave(this, Podcast_1620301624_2288e1a6ac_Episode.this.audioCacheService);

		// Pending bindings are unbound too, so a bind that has not yet connected is not left open.
		// All flags and references are cleared so onStart binds fresh.
		if(audioServiceConnected || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if(cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if(audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Clearing the cached views forces new lookups after restart, and a null seekBar also
		// stops progressUpdater from reposting.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Replaces the stored intent so a later onStart reads the new TRACK_INDEX. It adopts the
	 * manager's current playlist if there is one, and loads the requested item if an index was
	 * given.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if(intent != null) {
			setIntent(intent);

			Playlist serviceCurrentPlaylist = Podcast_1620301624_2288e1a6ac_PlaylistManager.getCurrentPlaylist();
			if(serviceCurrentPlaylist != null) {
				playlist = serviceCurrentPlaylist;
			}

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
	}
 }

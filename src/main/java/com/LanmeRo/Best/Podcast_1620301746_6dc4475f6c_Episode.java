/*
 * Shows one podcast episode from a playlist and drives its playback, streaming, download and cache
 * state through two bound services. onStart binds the audio service and the cache service and
 * onStop unbinds both, so most methods first check whether a service reference is null. showTrack
 * draws the item at trackIndex, then pulls its status, saved progress, menus and playback state
 * from whichever services are connected. Three local broadcast receivers, registered in onStart
 * and removed in onStop, push later state, position and download changes into the same views.
 * Clicks, the context menu and the options menu all lead to playTrack, pausePlayback or direct
 * cache-service calls.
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

import com.LanmeRo.Best.AudioService.PlaybackState;
import com.LanmeRo.Best.CacheItem.CacheState;

import java.util.Date;

public class Podcast_1620301746_6dc4475f6c_Episode extends AndromoActivity {
	/**
	 * Static, so every instance shares it. When it is false, onCreateContextMenu leaves out the
	 * two download entries and onPrepareOptionsMenu hides the download, cancel and delete items.
	 */
	private static boolean				downloadsAllowed	= true;
	
	/**
	 * Resource id resolved once in onCreate while it is still -1; it is used only in the string
	 * built at the end of showTrack.
	 */
	int									themeId				= -1;
	/**
	 * Index of the shown item in playlist, -1 while nothing is shown. showTrack sets it only after
	 * it finds an item, and onSaveInstanceState stores it under "Track" so that onCreate can read
	 * it back.
	 */
	private int							trackIndex			= -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean						showShareOption		= true;
	/**
	 * Taken from the playlist manager in onStart or onNewIntent, or adopted from the audio service
	 * in audioConnection when the activity has none. It is compared with the service's playlist
	 * through isSameAs throughout.
	 */
	private Playlist					playlist;
	
	/**
	 * Static helper that isParentReachable asks whether the parent screen can be reached.
	 */
	private static ActivityHelper		navigationHelper	= new ActivityHelper();
	
	private LocalBroadcastManager		broadcastManager;
	/**
	 * Each receiver field is non-null only while that receiver is registered; onStart creates and
	 * registers it once, and onStop unregisters it and clears it.
	 */
	private AudioServiceReceiver		audioReceiver;
	private FileDownloaderReceiver		downloaderReceiver;
	private AudioCacheServiceReceiver	cacheReceiver;
	/**
	 * Next visibility the blink runnable will apply to the current-time text; it flips on every
	 * tick.
	 */
	private boolean						timeVisible;
	private int							toolbarColor;
	private TextView					currentTimeText;
	private MenuItem					downloadItem;
	private MenuItem					cancelDownloadItem;
	private MenuItem					deleteItem;
	private ProgressBar					downloadProgress;
	private TextView					statusText;
	private MenuItem					goToCurrentItem;
	/**
	 * Default until onStart replaces it with the preference read from PodcastPreferences.
	 * playTrack downloads a remote, uncached item only when this mode is not STREAM.
	 */
	private PlayerType					playbackMode		= PlayerType.STREAM;
	private SeekBar						seekBar;
	private TextView					totalTimeText;
	/**
	 * Set as soon as bindService is called, before the connection arrives. This keeps onStart from
	 * binding twice and lets onStop unbind a binding that is still pending. serviceBound becomes
	 * true only once the connection delivers a live service.
	 */
	private boolean						audioBindRequested;
	private AudioService				audioService;
	private boolean						serviceBound;
	/**
	 * Posts the delayed status refresh after a cached file is deleted.
	 */
	private final Handler				handler				= new Handler();
	private boolean						cacheBound;
	/**
	 * Cache-service counterpart of audioBindRequested, with the same pending-bind meaning.
	 */
	private boolean						cacheBindRequested;
	private AudioCacheService			cacheService;
	/**
	 * Tint for the control icons and status texts. applyStatusColor replaces it, except when the
	 * theme lookup returns 0; then this value stays in use.
	 */
	private int							statusColor			= 0xDFFFFFFF;
	
	/**
	 * One instance of each listener is kept, so updateControls can swap which one the button area
	 * uses.
	 */
	private PlayClickListener			playClickListener	= new PlayClickListener();
	private PauseClickListener			pauseClickListener	= new PauseClickListener();
	private ImageButton					playButton;
	private ImageButton					pauseButton;
	private View						buttonsView;
	
	/**
	 * On connect it resolves the service and reconciles playlists. If the activity's playlist
	 * isSameAs the service's, the service copy is adopted. If they differ, the activity's playlist
	 * replaces the service's only while the service is not preparing, playing or paused, so an
	 * active playback is not swapped here. With no activity playlist, the service's playlist is
	 * adopted when the class names match.
	 */
	private ServiceConnection			audioConnection		= new ServiceConnection()
															{
																@Override
																public final void onServiceConnected(ComponentName className, IBinder binder) {
																	// The binder holds a reference whose get() can
																	// return null. In that case the method returns early
																	// and serviceBound stays false.
																	audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
																	if (audioService == null) { return; }
																	
																	serviceBound = true;
																	
																	// Find the seek bar and set it up, so that it will display the current position of the audio,
																	// if it is playing.
																	setupSeekBar();
																	
																	// If we have the latest playlist, then make sure that the Audio Service has it too.
																	if (playlist != null) {
																		Playlist servicePlaylist = audioService.getPlaylist();
																		if (servicePlaylist != null && servicePlaylist.size() != 0) {
																			// The audio service has a playlist. If the playlist is the same, use it for
																			// PlaylistManager. Otherwise, replace the audio service's playlist with
																			// PlaylistManager's playlist, unless it is playing.
																			if (playlist.isSameAs(servicePlaylist)) {
																				// Both playlists are the same. Make sure that we're using the latest one.
																				playlist = servicePlaylist;
																			} else if (servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused) {
																				// Use the newer playlist, unless the audio service is playing it.
																				audioService.setPlaylist(playlist);
																				// Player type 2 is the same value this activity puts
																				// in its PLAY and START intents and requires in
																				// STATE_CHANGED broadcasts.
																				audioService.playerType = 2;
																			}
																		} else {
																			// The audio service doesn't have a playlist. Use PlaylistManager's playlist.
																			audioService.setPlaylist(playlist);
																			audioService.playerType = 2;
																		}
																		// Menu visibility depends on audioService being
																		// non-null, so the options menu is rebuilt now that
																		// it is set.
																		supportInvalidateOptionsMenu();
																		
																		// If the current track in both PlaylistManager and audio service is the same,
																		// and current track is the one being shown in the activity, and the audio service
																		// is paused, then blink the current time.
																		if (audioService != null) {
																			// The time blinks only when the playlist's current
																			// index is the shown track, the service is paused
																			// and both sides hold the same item, for example
																			// when reopening an episode that was paused part way
																			// through.
																			if ((playlist.getCurrentIndex() == trackIndex) && (audioService.state == PlaybackState.Paused)) {
																				AudioItem item = playlist.getCurrentItem();
																				if (item != null) {
																					if (item.isSameAs(audioService.getCurrentItem())) {
																						startTimeBlink();
																					}
																				}
																			}
																		}
																		
																	} else {
																		// If PlaylistManager doesn't have a playlist, check whether the audio service has the
																		// last one used for this activity, and if it does, show that.
																		Playlist servicePlaylist = audioService.getPlaylist();
																		if (servicePlaylist != null && servicePlaylist.size() > 0) {
																			// Adopted only for player type 2, and only when the
																			// playlist's class name equals this class name
																			// exactly or this class name contains the playlist's
																			// class-name fragment; adopting it also shows its
																			// current track.
																			if (audioService.getPlayerType() == 2) {
																				String activityClassName = Podcast_1620301746_6dc4475f6c_Episode.this.getClass().getName();
																				if (activityClassName.equals(servicePlaylist.className) || activityClassName.contains(servicePlaylist.classNameFragment)) {
																					playlist = servicePlaylist;
																					showTrack(playlist.getCurrentIndex());
																				}
																			}
																		}
																	}
																}
																
																@Override
																public final void onServiceDisconnected(ComponentName arg0) {
																	// Clears only the reference and flag;
																	// audioBindRequested stays set, so onStop still
																	// unbinds.
																	serviceBound = false;
																	audioService = null;
																}
															};
	
	/**
	 * On connect it selects and preloads the two cache data files, then shows the shown item's
	 * cache status and refreshes the menus. The saved position is applied only when the audio
	 * service is not on this track, because setupSeekBar and progressUpdater set the bar from the
	 * live player then.
	 */
	private ServiceConnection			cacheConnection		= new ServiceConnection()
															{
																@Override
																public final void onServiceConnected(ComponentName className, IBinder binder) {
																	cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
																	// Set before the null check, so a connection whose
																	// reference is gone still counts as bound and onStop
																	// unbinds it.
																	cacheBound = true;
																	if (cacheService != null) {
																		cacheService.setCurrentFile("audio_cache.dat");
																		cacheService.preload("Podcast_1620301746_6dc4475f6c_cache.dat");
																		if (playlist != null) {
																			AudioItem item = playlist.getItem(trackIndex);
																			if (item != null) {
																				updateStatus(item.uri);
																				// The saved position is shown unless the audio service is playing this track.
																				if (!isCurrentTrackActive()) {
																					restoreSeekProgress(item.uri);
																				}
																			}
																			updateMenuItems();
																		}
																	}
																}
																
																@Override
																public final void onServiceDisconnected(ComponentName arg0) {
																	cacheBound = false;
																	cacheService = null;
																}
															};
	
	/**
	 * Each tick flips the current-time text. timeVisible starts false, so the first tick hides the
	 * text and the next tick shows it again; stopTimeBlink forces it back to visible.
	 */
	private BlinkTimer					blinker				= new BlinkTimer(new Runnable()
															{
																@Override
																public final void run() {
																	if (currentTimeText != null) {
																		currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
																		timeVisible = !timeVisible;
																	}
																}
															});

	/**
	 * Polls the audio service once a second. The bar moves only when the service is on the shown
	 * track, and a position of 0 or less shows 0:00. Once the service is merely paused, the
	 * runnable updates a last time and does not repost, which ends the loop until setupSeekBar
	 * posts it again.
	 */
	private Runnable					progressUpdater		= new Runnable()
															{
																@Override
																public final void run() {
																	if (seekBar != null) {
																		if (audioService != null) {
																			if (audioService.isPlaying() || audioService.isPaused()) {
																				if (isCurrentTrackActive()) {
																					int position = audioService.getPosition();
																					if (position > 0) {
																						seekBar.setProgress(position);
																						setCurrentTime(TimeFormatter.formatTime(position));
																					} else {
																						seekBar.setProgress(0);
																						setCurrentTime("0:00");
																					}
																				}
																				
																				// Reposting only while playing is what keeps exactly
																				// this loop alive; a stopped service ends it on the
																				// next tick.
																				if (audioService.isPlaying()) {
																					seekBar.postDelayed(this, 1000);
																				}
																			}
																		}
																	}
																}
															};
	
	/**
	 * Lazy lookup. onStop clears seekBar, so after a restart the next call finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * The cache service's status wins unless it is NONE or the service is unbound. For example, a
	 * DOWNLOADED file that starts playing keeps showing DOWNLOADED, while an uncached one shows
	 * the passed fallback PLAYING.
	 */
	private CacheState resolveCacheStatus(String uri, CacheState currentStatus) {
		CacheState status = CacheState.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(uri);
		}
		if (status != CacheState.NONE) return status;
		return currentStatus;
	}
	
	/**
	 * Passing 0xFFFFFFFF asks for the toolbar theme's text color; any other value is used as
	 * given. The chosen color then tints both buttons and five text views, each skipped when it is
	 * absent from the layout.
	 */
	private void applyStatusColor(int color) {
		if (color == 0xFFFFFFFF) {
			// If the theme attribute resolves to 0, statusColor is left unchanged and the previous
			// color is applied.
			int idToUse = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (idToUse != 0) {
				color = ThemeUtils.getTextColor(this, idToUse);
				statusColor = color;
			}
		} else {
			statusColor = color;
		}
		
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(statusColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(statusColor);
		}
		timeText = (TextView) findViewById(R.id.time_total);
		if (timeText != null) {
			timeText.setTextColor(statusColor);
		}
		timeText = (TextView) findViewById(R.id.track_text);
		if (timeText != null) {
			timeText.setTextColor(statusColor);
		}
		timeText = (TextView) findViewById(R.id.date_text);
		if (timeText != null) {
			timeText.setTextColor(statusColor);
		}
	}
	
	/**
	 * The service is started before binding, so it keeps running on its own after this activity
	 * unbinds. Binding happens only when not already bound; an existing binding just refreshes the
	 * seek bar.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}
	
	/**
	 * Ids already in the menu are skipped, so no entry appears twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int textId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, textId);
		}
	}
	
	/**
	 * STOPPED and READY clear the status text; every other state shows the label from
	 * CacheState.getLabel.
	 */
	private void showCacheStatus(CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if ((status == CacheState.STOPPED) || (status == CacheState.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * Chooses how to play the shown item. Local and asset items go straight to the audio service,
	 * and restricted or non-remote items do nothing. Remote items need the cache service: cached
	 * ones play, uncached ones stream in STREAM mode or are downloaded in any other mode.
	 * Beforehand the service gets this playlist, player type 2 and setActive(true).
	 */
	private void playTrack(PlayerType playerType) {
		// Returns when there is no playlist or trackIndex is out of range, for example still -1.
		if ((playlist == null) || !playlist.isValidIndex(trackIndex)) { return; }
		
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		AudioItem current = playlist.getItem(trackIndex);
		if (current == null) return;
		Intent playIntent = null;
		// Local and asset items need neither the cache nor a download, so only the seek position
		// is stored and the PLAY intent is sent.
		if (current.isLocal() || current.isAsset()) {
			// Play the item directly.
			playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			// The bar's current progress becomes the start point, so playback resumes where the
			// bar stands, 0 for an untouched track. The same value is stored as the item's cache
			// progress.
			int seekTo = getSeekPosition();
			playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekTo);
			
			if (cacheService != null) {
				cacheService.setProgress(current.uri, seekTo);
			}
			showCacheStatus(CacheState.PLAYING);
			
			startAudioService(playIntent);
			
		} else if (current.isRestricted() || !current.isRemote()) {
			// Invalid playlist item. Nothing we can do.
			
		} else {
			// Online (i.e. non-local) file.
			if (cacheService == null) {
				// Cache service is not available
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				
			} else if (cacheService.isCached(current.uri)) {
				// The resource is in cache.
				playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				// The item is already cached, so it plays through the same PLAY intent with the
				// bar's position.
				playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
				int seekTo = getSeekPosition();
				playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekTo);
				
				cacheService.setProgress(current.uri, seekTo);
				CacheState state = CacheState.PLAYING;
				// Shows STREAMING instead of PLAYING when the audio service's current item has
				// this URI and the service reports that it is streaming.
				if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)) {
					if (audioService != null) {
						if (audioService.isStreaming()) {
							state = CacheState.STREAMING;
						}
					}
				}
				showCacheStatus(state);

				startAudioService(playIntent);
				
			} else if (playerType == PlayerType.STREAM) {
				// Stream the file from the audio file's original location
				playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				// Streams from the source when the preferred mode is STREAM and nothing is cached.
				playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
				int seekTo = getSeekPosition();
				playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekTo);
				
				cacheService.setProgress(current.uri, seekTo);
				// Starts as STREAMING and changes to PLAYING only when the service is already on
				// this URI without streaming.
				CacheState state = CacheState.STREAMING;
				if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)) {
					if (audioService != null) {
						if (!audioService.isStreaming()) {
							state = CacheState.PLAYING;
						}
					}
				}
				showCacheStatus(state);

				startAudioService(playIntent);
				
			} else {
				// Download the file.
				if (canDownload(current.uri)) {
					// Downloads only when canDownload allows it, the URI is non-empty and external
					// storage is available. The seek position is stored with the item first. A
					// failed start, or missing storage, is reported with a toast.
					String fromUri = current.uri;
					if ((fromUri != null) && (fromUri.length() > 0)) {
						if (StorageUtils.isExternalStorageAvailable()) {
							cacheService.setProgress(current.uri, getSeekPosition());
							if (!cacheService.startDownload(fromUri, true)) {
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
							
						} else {
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}
	
	/**
	 * While playing, the pause button is shown and clicks on the whole button area pause;
	 * otherwise the play button is shown and clicks start playTrack. The three views are looked up
	 * once and kept.
	 */
	private void updateControls(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * False without the cache service. Otherwise true for any status except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new download.
	 */
	private boolean canDownload(String uri) {
		if (cacheService == null) { return false; }
		CacheState status = cacheService.getStatus(uri);
		return (status != CacheState.QUEUED) && (status != CacheState.DOWNLOADING) && (status != CacheState.DOWNLOADED) && (status != CacheState.PLAYING);
	}
	
	/**
	 * Does nothing when there is no playlist or no item at the index, and trackIndex then stays
	 * unchanged. Otherwise it fills the title, position, date, description and artist views, then
	 * refreshes status, download progress, duration, saved position, menus and controls in that
	 * order. Because syncPlaybackState runs last, it can replace the saved position with the live
	 * one.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;
				String title = item.title;
				String description = item.description;
				String date = item.date;
				int duration = item.duration;
				
				String dateString = "";
				// A date that DateParser understands becomes an abbreviated relative span at
				// minute resolution; a date it cannot parse is shown as it stands.
				if ((date != null) && (date.length() > 0)) {
					Date dateValue = DateParser.parse(date);
					Date currentDate = new Date();
					if (dateValue != null) {
						dateString = DateUtils.getRelativeTimeSpanString(dateValue.getTime(), currentDate.getTime(),
								DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						// Show the date as it is. It is in some unknown format.
						dateString = date;
					}
				}
				
				// Only fill in the data if it exists.
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if ((this.trackIndex != -1) && (playlist != null)) {
					// Position is one-based: index 0 in a 12-item playlist gives x_of_y with 1 and
					// 12.
					String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackString);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if ((dateString != null) && (dateString.length() > 0)) {
					if (dateText != null) {
						dateText.setText(dateString);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					descriptionText.setText(description == null ? getString(R.string.no_description) : description);
				}
				
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				// Podcast episodes show no artist.
				String artistString = "";
				// artistString is always empty here, so the else branch runs and the three artist
				// views are hidden.
				if (artistString.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artistString);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				updateStatus(item.uri);
				// The download bar stays visible only for an item whose cache state is
				// DOWNLOADING. With no cache service the state is NONE, so the bar is hidden.
				if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				
				// The duration is multiplied by 1000 for the bar's maximum, so 90 gives 90000. A
				// duration of 0 or less leaves the previous total time and maximum in place.
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(duration));
					if (getSeekBar() != null) {
						seekBar.setMax(duration * 1000);
					}
				}
				restoreSeekProgress(item.uri);
				updateGoToCurrentItem();
				updateMenuItems();
				syncPlaybackState();
				
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ResourceHelper.getResourceName(this, themeId)).append(")");
			}
		}
	}
	
	/**
	 * True when the bound service holds a playlist that isSameAs this one, whatever track it is
	 * on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean isDownloading(String uri) {
		if (cacheService == null) { return false; }
		return cacheService.getStatus(uri) == CacheState.DOWNLOADING;
	}
	
	/**
	 * Compares the playlist's own current index with the shown one, without consulting the
	 * service.
	 */
	private boolean isAtCurrentTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}
	
	/**
	 * Used by the cancel entries; unlike isDownloading it also counts QUEUED.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null) { return false; }
		CacheState status = cacheService.getStatus(uri);
		return (status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING);
	}
	
	/**
	 * Stricter than isPlaylistActive: the service's trackIndex must also equal the shown index.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
	}
	
	/**
	 * Null or empty URIs never match, so broadcasts without a file extra are ignored.
	 */
	private boolean isCurrentFile(String uri) {
		return ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri()));
	}
	
	private CacheState getCacheState(String uri) {
		if (cacheService == null) { return CacheState.NONE; }
		return cacheService.getStatus(uri);
	}
	
	/**
	 * Pauses only when the service is on the shown track of this playlist. The cache marks the URI
	 * PAUSED before the PAUSE intent goes out.
	 */
	private void pausePlayback() {
		if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex))) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
			}
			startService(new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}
	
	/**
	 * Returns 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}
	
	private void showStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	/**
	 * Returns an empty string instead of null when there is no playlist or item, so callers always
	 * get a non-null String to compare or pass on.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	/**
	 * Without the cache service the status text keeps its old value.
	 */
	private void updateStatus(String uri) {
		if (cacheService != null) {
			CacheState state = cacheService.getStatus(uri);
			showCacheStatus(state);
		}
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only a positive saved position moves the bar to it. Otherwise the bar returns to 0:00.
	 */
	private void restoreSeekProgress(String uri) {
		// Without the cache service the bar and time are left untouched.
		if (cacheService != null) {
			int position = cacheService.getProgress(uri);
			if ((position > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			} else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
	}
	
	/**
	 * The item is visible when the service plays this playlist and its current track differs from
	 * the shown one. The menu is invalidated only when the visibility actually changes.
	 */
	private void updateGoToCurrentItem() {
		if (goToCurrentItem != null) {
			boolean isVisible = goToCurrentItem.isVisible();
			boolean visible = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isAtCurrentTrack();
			if (isVisible != visible) {
				goToCurrentItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTime(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}
	
	/**
	 * An item counts as a service item when it is remote and not yet cached. Download also needs
	 * canDownload, cancel needs DOWNLOADING, and delete needs a remote item that is already
	 * cached. Each MenuItem changes only if its visibility differs, and the menu is invalidated
	 * once at the end if anything changed. Without a cache service or playlist, all three are
	 * hidden.
	 */
	private void updateMenuItems() {
		AudioCacheService cache = cacheService;
		boolean needsInvalidate = false;
		if ((cache != null) && (playlist != null)) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isServiceItem = ((item != null) && item.isRemote() && !cacheService.isCached(uri));
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newVisible = (isServiceItem && canDownload(uri));
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					needsInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = (isServiceItem) && isDownloading(uri);
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					needsInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newVisible = (item != null) && item.isRemote() && cacheService.isCached(getCurrentUri());
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					needsInvalidate = true;
				}
			}
			
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					needsInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					needsInvalidate = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					needsInvalidate = true;
				}
			}
		}
		if (needsInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}
	
	private void setCurrentTime(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}
	
	/**
	 * Reads the service state directly instead of waiting for a broadcast. Playing refreshes the
	 * bar and stops the blink; Paused starts it; Stopped resets the bar to 0:00; Preparing shows a
	 * buffering message for remote items not in cache. It uses the same branches as
	 * AudioServiceReceiver and does nothing while unbound.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			updateControls(audioService.isPlaying());
			
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				setupSeekBar();
				stopTimeBlink();
				
				showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheState.PLAYING));
			} else if (state == PlaybackState.Paused) {
				startTimeBlink();
				showCacheStatus(CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				stopTimeBlink();
				
				showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheState.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				stopTimeBlink();
				
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if ((item != null) && item.isRemote()) {
						boolean inCache = (cacheService != null) && cacheService.isCached(item.uri);
						if (!inCache) {
							showStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Resets to 0:00 whether or not the bar view exists.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Looks the bar up again every time and needs a bound audio service. If the service is
	 * prepared on the shown track, the bar takes the live duration and position and the one-second
	 * updater starts while playing. Otherwise it shows the cache's saved position for the item, or
	 * 0. A new change listener is installed on every call.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			boolean samePlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
			boolean sameTrack = samePlaylist && (audioService.trackIndex == trackIndex);
			if (audioService.isPrepared() && sameTrack) {
				seekBar.setMax(audioService.getDuration());
				int playerPosition = audioService.getPosition();
				if (playerPosition > 0) {
					seekBar.setProgress(playerPosition);
					setCurrentTime(TimeFormatter.formatTime(playerPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				// A duration of 0 or less displays 0:00.
				String totalTimeString = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
				setTotalTime(totalTimeString);
				
				if (audioService.isPlaying()) {
					// Starts progressUpdater, which reposts itself each second only while the
					// service plays.
					seekBar.postDelayed(progressUpdater, 1000);
				}
				
			} else {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if ((cacheService != null) && (item != null)) {
					int lastPosition = cacheService.getProgress(item.uri);
					if (lastPosition > 0) {
						seekBar.setProgress(lastPosition);
						setCurrentTime(TimeFormatter.formatTime(lastPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act, and only while the audio service is bound. The service
					// seeks only when it is on this track; otherwise the drag just sets the
					// position playTrack will start from. The cache stores the position in both
					// cases.
					if (fromUser) {
						if (audioService != null) {
							if (isCurrentTrackActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));
							if (cacheService != null) {
								cacheService.setProgress(getCurrentUri(), progress);
							}
						}
					}
				}
				
				@Override
				public final void onStartTrackingTouch(SeekBar arg0) {
				}
				
				@Override
				public final void onStopTrackingTouch(SeekBar arg0) {
				}
			});
			
			// Shows pause only when the service is playing this very track of this playlist.
			updateControls(audioService.isPlaying() && sameTrack);
		}
	}
	
	private void startTimeBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	/**
	 * Acts only once the current-time view has been found, and then forces the text visible so a
	 * stopped blink cannot leave it hidden.
	 */
	private void stopTimeBlink() {
		if ((blinker != null) && (currentTimeText != null)) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1620301746_6dc4475f6c_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Handles the ids added in onCreateContextMenu: 14 streams, 15 plays in the preferred mode, 11
	 * and 12 download with or without autoplay, 13 cancels, 16 pauses, 17 stops, 18 rewinds and 19
	 * deletes. When the cache service is not bound, download and delete fall back to intents sent
	 * to AudioCacheService.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Start streaming the item
			case 14: {
				playTrack(PlayerType.STREAM);
			}
				break;
			
			// Start downloading the item
			case 12: {
				// The false flag matches the AUTOPLAY false used in the fallback intent.
				if (cacheService != null) {
					cacheService.startDownload(getCurrentUri(), false);
				} else {
					Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			}
			
			// Start downloading and playing the item
			case 11: {
				if (playlist != null) {
					AudioItem audio = playlist.getItem(trackIndex);
					if (audio != null) {
						int requestCode = RequestCodes.next();
						// Builds a PendingIntent for this playlist at trackIndex and passes it
						// with autoplay set, either to enqueueDownload or as the AUTOPLAY_INTENT
						// extra of the DOWNLOAD intent.
						PendingIntent autoPlayIntent = Podcast_1620301746_6dc4475f6c.createPendingPlayIntent(this, playlist, trackIndex,
								audio.title, requestCode);
						if (cacheService != null) {
							cacheService.enqueueDownload(getCurrentUri(), false, true, autoPlayIntent);
						} else {
							Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
							downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						}
						break;
					}
				}
			}
				return true;
			
			// Pause and stop the currently playing item
			case 16: {
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
			}
				return true;
			
			case 17: {
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
			}
				return true;
			
			// Start playing the item from the beginning
			case 15: {
				playTrack(playbackMode);
			}
				break;
			
			// Cancel downloading the item
			case 13: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
			}
				return true;
			
			// Delete downloaded file
			case 19: {
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentUri());
				} else {
					Intent deleteIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
			}
				return true;
			
			// Rewinds the service to 0 and clears the saved progress of the playlist's current
			// item. The shown bar resets only when the service is on the shown track.
			case 18: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if ((cacheService != null) && (playlist != null)) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
			}
				return true;
			
			default: {
				return super.onContextItemSelected(item);
			}
		}
		
		getActivityTitleForAnalytics();
		return true;
	}
	
	/**
	 * Clicks play in the preferred playback mode read in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			playTrack(playbackMode);
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * pausePlayback ignores the click unless the service is on the shown track.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}
	
	/**
	 * Inflates the controls layout into the ViewStub and registers the play, pause and button-area
	 * views for the context menu. It resolves themeId once and reads back the saved track index.
	 * It then loads the banner, routes volume keys to the music stream and colors the controls
	 * from the theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1620301746_6dc4475f6c_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID lets the inflated layout keep its own id, so later lookups by the layout's
			// view ids still work.
			stub.setInflatedId(View.NO_ID);
			View stubChild = stub.inflate();
			if (stubChild == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A view registered for the context menu opens onCreateContextMenu on a long press.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (themeId == -1) {
			themeId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301746_6dc4475f6c");
		}
		
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}
		
		if (playlist != null) {
			if (trackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast_1620301746_6dc4475f6c_PlaylistManager.getLastPlaylist();
					
					showTrack(track);
				}
			}
		}
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// 0xFFFFFFFF makes applyStatusColor use the toolbar theme's text color.
		applyStatusColor(0xFFFFFFFF);
	}
	
	/**
	 * Builds the entries from the current state. Remote, uncached items get download,
	 * download-and-play, cancel, stream, pause and stop as their states allow; other items get
	 * play, pause and stop from the audio service's state. Rewind needs the bar past 0 and delete
	 * needs a cached file. Without a cache service or playlist, only the header title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) { return; }
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if ((cacheService == null) || (playlist == null)) { return; }
		
		AudioItem current = playlist.getItem(trackIndex);
		if ((current != null) && current.isRemote() && !cacheService.isCached(getCurrentUri())) {
			// Stream from the server or download files
			
			if (downloadsAllowed && canDownload(getCurrentUri())) {
				// Both download entries share the canDownload rule used by updateMenuItems.
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			
			if (isQueuedOrDownloading(getCurrentUri())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			
			// If it isn't streaming, or downloading, streaming is possible.
			String uri = getCurrentUri();
			boolean canStream = false;
			if (cacheService != null) {
				CacheState status = cacheService.getStatus(uri);
				// Streaming is offered only when the status is none of STREAMING, DOWNLOADING,
				// DOWNLOADED, PLAYING or PAUSED, so a QUEUED or CANCELLED item can still stream.
				canStream = (status != CacheState.STREAMING) && (status != CacheState.DOWNLOADING) && (status != CacheState.DOWNLOADED)
						&& (status != CacheState.PLAYING) && (status != CacheState.PAUSED);
			}
			if (canStream) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			
			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			
		} else {
			// Play audio service items
			
			if (audioService == null) {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}
		
		// Rewind is offered only when the bar is past 0.
		if ((seekBar != null) && (seekBar.getProgress() > 0)) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		
		// Delete is offered for any cached file, local branch included.
		if (cacheService.isCached(getCurrentUri())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}
	
	/**
	 * Keeps references to four menu items so that updateMenuItems, updateGoToCurrentItem and
	 * onPrepareOptionsMenu can toggle them later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		goToCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// Share is pinned to the toolbar with its icon, or removed entirely.
		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The new intent replaces getIntent, so later lookups of TRACK_INDEX see it. The playlist is
	 * replaced only when the manager has one.
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			// We have a new intent that we need to process. This is a new Intent, so replace the current
			// one.
			setIntent(newIntent);
			
			Playlist newPlaylist = Podcast_1620301746_6dc4475f6c_PlaylistManager.getLastPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			// A missing extra gives -1 and keeps the track that is already shown.
			int track = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				showTrack(track);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// A current index of -1 means the playlist has no current track, and a toast says so.
			case R.id.goto_current_track: {
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
						return true;
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						return true;
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			
			case R.id.preferences: {
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				return true;
			}
			
			case R.id.delete: {
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentUri());
					
				} else {
					Intent deleteIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				return true;
			}
			
			case R.id.cancel_download: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			
			case R.id.download: {
				if (cacheService != null) {
					cacheService.startDownload(getCurrentUri(), false);
				} else {
					Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			}
			
			// Same steps as context id 18.
			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if ((cacheService != null) && (playlist != null)) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
			}
				return true;
			
			case R.id.stop: {
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
			}
				return true;
			
			// Builds "title (artist, album, date) uri" from whichever of artist, album and date
			// are non-empty. For example, title T with no artist, album B and a parseable date
			// gives "T (B, date) uri"; a date alone gives "T (date) uri". Without a playlist the
			// window title is shared; with a playlist but no item at trackIndex the shared title
			// is empty.
			case R.id.share: {
				String trackMoniker = "";
				String trackTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem audio = playlist.getItem(trackIndex);
					if (audio != null) {
						String title = audio.title;
						String artist = audio.artist;
						String album = audio.album;
						String date = audio.date;
						
						boolean showArtist = ((artist != null) && (artist.length() > 0));
						boolean showAlbum = ((album != null) && (album.length() > 0));
						boolean showDate = ((date != null) && (date.length() > 0));
						
						// Prepare the moniker for the track - we'll need it in share. We're showing only those fields that contain some text.
						String moniker = title;
						// The parentheses appear only when at least one of artist, album or date
						// has text; an unparseable date adds nothing inside them.
						if (showArtist || showAlbum || showDate) {
							moniker += " (";
							if (showArtist) {
								moniker += artist;
								if (showAlbum) {
									moniker += ", " + album;
								}
								if (showDate) {
									Date dateValue = DateParser.parse(date);
									if (dateValue != null) {
										moniker += ", " + DateUtils.formatDateTime(this, dateValue.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (showAlbum) {
								moniker += album;
								if (showDate) {
									Date dateValue = DateParser.parse(date);
									if (dateValue != null) {
										moniker += ", " + DateUtils.formatDateTime(this, dateValue.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							// The date alone, when there is neither artist nor album.
							if (showDate && !showArtist && !showAlbum) {
								Date dateValue = DateParser.parse(date);
								if (dateValue != null) {
									moniker += DateUtils.formatDateTime(this,
											dateValue.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							moniker += ")";
						}
						moniker += " ";
						moniker += audio.uri;
						trackMoniker = moniker;
					}
					trackTitle = trackMoniker;
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, trackTitle));
				startActivity(shareIntent);
			}
				return true;
			
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Recomputes visibility every time the menu is prepared. Go-to-current shows when the service
	 * holds this playlist and its current index is set and differs from the shown one. The
	 * download items follow the rules of updateMenuItems, but also require downloadsAllowed, and
	 * cancel also counts queued downloads.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean isActive = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				goToCurrentItem.setVisible(isActive && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
			} else {
				goToCurrentItem.setVisible(false);
			}
		}
		
		if (downloadsAllowed && (cacheService != null) && (playlist != null)) {
			// Show or hide the download items based on whether the cache or service handles this file.
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Remote and not yet cached, as in updateMenuItems.
			boolean isServiceItem = ((item != null) && item.isRemote() && !cacheService.isCached(uri));
			if (downloadItem != null) {
				downloadItem.setVisible(isServiceItem && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isServiceItem && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible((item != null) && item.isRemote() && cacheService.isCached(getCurrentUri()));
			}
		} else {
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
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	/**
	 * Loads the playlist if it is missing and shows either the saved track or the intent's
	 * TRACK_INDEX, then refreshes the playback mode preference. It binds the audio service, and
	 * starts and binds the cache service or reuses its binding. It registers the three receivers
	 * once each and finally sets up the seek bar. The request flags keep onStart from binding a
	 * service again while a binding is pending.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast_1620301746_6dc4475f6c_PlaylistManager.getLastPlaylist();
		}
		
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						showTrack(track);
					}
				}
			}
		}
		playbackMode = PodcastPreferences.getPlayerType(this);
		
		// Request audio service
		if (!serviceBound && !audioBindRequested) {
			audioBindRequested = true;
			// Bound with the START action but not started here; startAudioService starts the
			// service when a track plays.
			Intent audioIntent = new Intent("com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
		}
		
		// Request cache service
		boolean requestPreload = !cacheBound && !cacheBindRequested;
		if (requestPreload) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			// BIND_IMPORTANT is added to BIND_AUTO_CREATE for the cache binding only.
			bindService(cacheIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
			
		} else if (cacheBound && cacheService != null) {
			// A binding that survived keeps its service, so only the cache files are selected and
			// preloaded again.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preload("Podcast_1620301746_6dc4475f6c_cache.dat");
		}
		
		// Register audio service broadcast receiver
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		// Register file downloader broadcast receiver
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		
		// Register audio cache broadcast receiver
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		
		// Called last so the bar reflects a service that is already connected. After a new bind
		// audioService is still null here, and the connection callback calls setupSeekBar later.
		setupSeekBar();
	}
	
	/**
	 * Asks the cache service to save, then unbinds whatever was bound or requested and clears the
	 * flags so the next onStart binds again. It unregisters all receivers and drops the kept
	 * statusText and seekBar views, so the next calls look them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Runs before the unbind below, while cacheService can still be set.
		AudioCacheService.requestSave(this, cacheService);
		
		// Unbind any service connections, so that they don't leak
		if (serviceBound || audioBindRequested) {
			// Also unbinds a binding that was requested but never connected, since bindService
			// registered audioConnection either way.
			unbindService(audioConnection);
			serviceBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		// Unregister broadcast receivers, so they don't leak
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		statusText = null;
		seekBar = null;
	}
	
	/**
	 * A background of -1 leaves both layouts uncolored. The text color is still applied, and
	 * 0xFFFFFFFF falls back to the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int toolbarTextColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyStatusColor(toolbarTextColor);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Reacts to cache broadcasts only when their URI equals the shown item's URI. Downloaded or
	 * already-cached files hide the progress bar and store DOWNLOADED, with the live position when
	 * the service is on this track. Deletion shows a message and restores the status 4500 ms
	 * later. Cancel, error and status-change update the text and the menus.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
				// Update the status of the file
				String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
				// Only the two file names this activity selects and preloads trigger a refresh.
				if ((filename != null) && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast_1620301746_6dc4475f6c_cache.dat"))) {
					updateMenuItems();
				}
				
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Update the status of the file
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Update status text if updated item is the one that is being displayed
					// (and thus updated) at the moment.
					if (fromUri.equals(getCurrentUri())) {
						updateMenuItems();
					}
				}
					
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Update the status of the file
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Update status text if updated item is the one that is being displayed
					// (and thus updated) at the moment.
					if (fromUri.equals(getCurrentUri())) {
						hideDownloadProgress();
						updateMenuItems();
						showCacheStatus(CacheState.DOWNLOADED);
						
						// Save the current position for downloaded items
						if ((cacheService != null) && (playlist != null)) {
							// A value of -1 marks that the audio service is not playing or paused
							// on this track. In that case only the status is saved, not a position.
							int playbackPosition = -1;
							// isCurrentTrackActive has already checked that audioService is
							// non-null before isPlaying and getPosition are called.
							if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
								playbackPosition = audioService.getPosition();
							}
							if (playbackPosition != -1) {
								cacheService.setProgressAndStatus(fromUri, playbackPosition, CacheState.DOWNLOADED);
							} else {
								cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
				
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
				// Update the status of the file
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Update status text if updated item is the one that is being displayed
					// (and thus updated) at the moment.
					if (fromUri.equals(getCurrentUri())) {
						showStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							// After 4.5 seconds the deleted message gives way to PLAYING or PAUSED
							// from the audio service, or to the cache status when the player is
							// idle or unbound; the menus are refreshed at the same time.
							handler.postDelayed(new Runnable() {
								@Override
								public final void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											showCacheStatus(CacheState.PLAYING);
											
										} else if (audioService.isPaused()) {
											showCacheStatus(CacheState.PAUSED);
											
										} else if (cacheService != null) {
											showCacheStatus(cacheService.getStatus(getCurrentUri()));
										}
									} else {
										if (cacheService != null) {
											showCacheStatus(cacheService.getStatus(getCurrentUri()));
										}
									}
									updateMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast_1620301746_6dc4475f6c_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
				
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Update the status of the file
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Update status text if updated item is the one that is being displayed
					// (and thus updated) at the moment.
					if (fromUri.equals(getCurrentUri())) {
						showCacheStatus(CacheState.CANCELLED);
						updateMenuItems();
					}
				}
				
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
				// Update the status of the file
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Update status text if updated item is the one that is being displayed
					// (and thus updated) at the moment.
					if (fromUri.equals(getCurrentUri())) {
						String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							showStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							showCacheStatus(CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
				
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Update the status of the file
				String fileGuid = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				if ((fileGuid != null) && (fileGuid.length() > 0)) {
					// Update status text if updated item is the one that is being displayed
					// (and thus updated) at the moment.
					if (fileGuid.equals(getCurrentUri())) {
						String statusString = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
						if (statusString != null) {
							// valueOf throws IllegalArgumentException for a name that matches no
							// CacheState constant.
							CacheState cacheState = CacheState.valueOf(statusString);
							showCacheStatus(cacheState);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
	
	/**
	 * State changes count only for player type 2 on the shown current track. Position changes for
	 * the shown file move the bar and the saved progress. Track changes make the activity follow
	 * the service when it plays this playlist. Errors show ERROR only while the service is bound.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
				int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");
				
				// The state applies to this activity only if the broadcast item is the current track
				// of our playlist and that track is the one being shown.
				boolean match = (playerType == 2) && (playlist != null) && (currentItem != null)
						&& (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem());
				if (match) {
					// A state name that matches no PlaybackState constant makes valueOf throw.
					PlaybackState playbackState = PlaybackState.valueOf(state);
					updateControls(playbackState == PlaybackState.Playing);
					if (playbackState == PlaybackState.Playing) {
						setupSeekBar();
						stopTimeBlink();
						
						showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheState.PLAYING));
					} else if (playbackState == PlaybackState.Paused) {
						startTimeBlink();
						showCacheStatus(CacheState.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						stopTimeBlink();
						
						showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheState.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						stopTimeBlink();
						
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								if (item.isRemote()) {
									boolean inCache = (cacheService != null) && cacheService.isCached(item.uri);
									if (!inCache) {
										showStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
					
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGoToCurrentItem();
					}
					
				} else {
					// Another track or player is active
					
					resetSeekBar();
					// Any broadcast that does not match, including one for another player type or
					// track, resets the bar to 0:00, shows play and stops the blink.
					updateControls(false);
					stopTimeBlink();
				}
				
			} else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the UI, but only if this activity is showing the same file.
				String file = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				if (isCurrentFile(file)) {
					// The position defaults to 0 when the extra is missing; it is also stored as
					// the file's cache progress.
					int seekPosition = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (cacheService != null) {
						cacheService.setProgress(file, seekPosition);
					}
				}
				
			} else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
				// Follows the service to a new track only when it plays this playlist and the track
				// differs from the shown index.
				if (index != trackIndex && isPlaylistActive()) {
					showTrack(index);
				}
				
			} else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action) && audioService != null) {
				showCacheStatus(CacheState.ERROR);
			}
		}
	}
	
	/**
	 * Reacts to file-downloader broadcasts only when their URI equals the shown item's URI.
	 * Progress updates the text and the download bar, while cancel and error hide the bar, and
	 * every case refreshes the menus.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Update the status of the file
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Update status text if updated item is the one that is being displayed
					// (and thus updated) at the moment.
					if (fromUri.equals(getCurrentUri())) {
						long progress = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);
						// With a known total, the text shows progress out of total and the bar
						// fills; progress equal to total makes progressInt not less than totalInt,
						// so the bar hides. With a total of 0 or less, only the byte count is
						// shown.
						if (total > 0) {
							showStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
							
							// ProgressBar takes int values, so both byte counts go through the
							// same toProgressValue conversion and stay on one scale.
							int progressInt = TimeFormatter.toProgressValue(progress);
							int totalInt = TimeFormatter.toProgressValue(total);
							
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalInt);
								downloadProgress.setProgress(progressInt);
								downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
							}
							
						} else {
							showStatusMessage(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
				
			} else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Update the status of the file
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Update status text if updated item is the one that is being displayed
					// (and thus updated) at the moment.
					if (fromUri.equals(getCurrentUri())) {
						showCacheStatus(CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
				
			} else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action)) {
				// Update the status of the file
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Update status text if updated item is the one that is being displayed
					// (and thus updated) at the moment.
					if (fromUri.equals(getCurrentUri())) {
						String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							showStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							showCacheStatus(CacheState.ERROR);
						}
						// The bar is hidden after an error whether or not a message was sent.
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
}

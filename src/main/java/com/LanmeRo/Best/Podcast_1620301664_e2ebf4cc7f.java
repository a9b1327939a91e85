/*
 * Runs the list screen of one podcast: it shows the episodes in a RecyclerView through
 * EpisodeListAdapter and drives playback and downloads through two bound services, AudioService
 * and AudioCacheService. onStart binds both services and registers four local broadcast receivers;
 * onStop unbinds and unregisters them all, and each ServiceConnection fills in its service field
 * on connect. The playlist comes either straight from resource arrays or from the playlist manager
 * service, which answers LOAD and EXPAND requests with broadcasts that PlaylistManagerReceiver
 * turns into a new playlist field. Whether the list is "the one playing" is always decided by
 * comparing that field with the service's playlist through isSameAs. Context-menu actions,
 * track-info dialogs fed by background tasks, and a two-step permission flow for setting ringtones
 * build on this shared state.
 */
package com.LanmeRo.Best;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the click and context-menu listener for its own EpisodeListAdapter; the adapter is
 * created in setupAdapter with this activity passed in for both listener roles.
 */
public class Podcast_1620301664_e2ebf4cc7f extends AndromoActivity
	implements View.OnClickListener,
			EpisodeListAdapter.TrackClickListener,
			EpisodeListAdapter.ContextMenuListener {
	/**
	 * Gates the download and download-and-play items that populateContextMenu offers for remote
	 * episodes not yet in the cache.
	 */
	private static boolean downloadMenuEnabled = true;
	/**
	 * Used only by isParentReachable, which asks it about the "material" navigation target.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper =
			new AndromoActivity.ActivityHelper();

	/**
	 * Minus one means not yet resolved; onCreate fills it from the theme, and the share actions
	 * pass it to ResourceHelper.getAppName for their fallback text.
	 */
	int themeColor = -1;
	/**
	 * Last text given to setStatusText; it is saved under "StatusText" and reapplied in onCreate,
	 * so an error message survives a rotation.
	 */
	private String statusText;

	/**
	 * Episode list on screen; it is replaced whenever the playlist manager reports a loaded or
	 * expanded playlist, and after binding it can be the very object the audio service holds.
	 */
	private Playlist playlist;
	private CacheSnapshot nowPlayingState;
	/**
	 * Ringtone request kind (1 to 3) and episode index waiting on a permission answer; minus one
	 * in both means nothing is pending. They must outlive the system dialogs, because the results
	 * arrive in separate callbacks.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Reused by setRepeatMode so that quick repeated taps replace the shown text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Binding is set when bindService is called and bound when the connection arrives; onStop
	 * unbinds when either is true, so a bind still in flight is released as well.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	/**
	 * These flags gate the ringtone, notification and alarm actions (groups 1, 2 and 3) in
	 * onContextItemSelected; shareEnabled also decides whether populateContextMenu offers the
	 * share item.
	 */
	private boolean allowRingtoneSet = false;
	private boolean allowNotificationSet = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share action is kept and pinned or
	 * removed.
	 */
	private boolean allowShareMenu = true;
	/**
	 * Its runnable toggles the current-time view between visible and invisible on each run, so
	 * that repeated runs make the time blink.
	 */
	private BlinkTimer activityRetainedBlinker;
	private boolean timeVisible = false;
	/**
	 * Same bound and binding pair as for the cache service, but for the audio service connection.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheServiceReceiver cacheReceiver;
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private TextView titleView;
	private SeekBar seekBar;
	private Runnable progressUpdater;
	private TextView currentTimeView;
	private View trackInfoView;
	/**
	 * Text and scroll offset of the track-info dialog (id 2); onSaveInstanceState stores them and
	 * onCreate restores them so the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Episode whose info is being fetched while the progress dialog (id 3) is up; saved as
	 * "GettingTrackInfo", and a non-null value after restore makes onCreate request a playlist
	 * load with a zero max age.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Running info task; cancelling the progress dialog or destroying the activity cancels it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URI of the live stream whose last info request reported an error; isNewHtml compares against
	 * it so that stream is not asked again. It is volatile, so a write from any thread is seen by
	 * later reads.
	 */
	volatile String lastBad7Html;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True when the resource arrays say the playlist must be expanded by the playlist manager
	 * rather than built in place; it drives refresh, onRestart reloads and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played as soon as both the playlist and the audio service are
	 * present; onCreate starts it as false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action from the options menu; null until the menu is built, or when the menu has no
	 * refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh animation was asked for before the menu existed, so
	 * onCreateOptionsMenu can start it once the item is there.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh action; set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be showing; both of its buttons and cancelling
	 * clear it.
	 */
	boolean showingTrackInfo;
	private int toolbarColor;
	private int defaultSentinel = -536870913;
	private int defaultSentinelAlt = -536870913;
	/**
	 * Created with the activity, so its runnables run on the main thread; task callbacks post
	 * through it before touching dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display as read in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Index from the launching intent's "AutoPlayTrack" extra, or minus one; it is consumed once
	 * the playlist and audio service are both ready, in whichever of setupAdapter or
	 * onServiceConnected gets there first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Handles the audio service connection; it reconciles the screen's playlist with whatever the
	 * service already holds, then runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service through a reference, and get() gives back the
			// AudioService instance.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An idle service with no tracks simply takes this screen's playlist.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Refreshes each cached entry's state now that the service's current track is
				// known.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// Plays the requested track only if the service is stopped, or paused on a
				// different playlist; a track already playing from this list is left alone.
				// Example: AutoPlayTrack 2 while the service is paused on this playlist loads
				// nothing.
				if (autoPlayTrack >= 0) {
					boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
						loadTrack(autoPlayTrack);
					// RecyclerView.NO_POSITION is minus one, the same "none" value as the intent
					// default.
					autoPlayTrack = RecyclerView.NO_POSITION;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					loadTrack(0);
					autoPlayPending = false;
				}
			}

			// Rebuilds the menu, because the visibility of "go to current track" depends on the
			// bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * Handles the cache service connection; it points the cache at its data files, gives it to the
	 * adapter and resyncs the cache states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			// Sets "audio_cache.dat" as the current cache file and preloads this screen's own
			// cache file; onStart repeats this when the service is already bound.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Podcast_1620301664_e2ebf4cc7f_cache.dat");
			// Marks the audio service active again when it is playing this very playlist.
			if ((audioService != null) && (playlist != null) &&
					playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			// Each connect starts a new sync task; onStop cancels the latest one.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// Clears the snapshot and takes the cache away from the adapter so rows stop reading
			// from a service that is gone.
			nowPlayingState = null;
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Builds the two runnables here because both capture this activity's fields.
	 */
	public Podcast_1620301664_e2ebf4cc7f() {
		activityRetainedBlinker = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility((timeVisible ? View.VISIBLE :
							View.INVISIBLE));
					timeVisible = !timeVisible;
				}
			}
		});

		// Moves the seek bar and the elapsed-time label to the service's position, then
		// reschedules itself every 1000 ms for as long as the service is playing.
		progressUpdater = new Runnable() {
			@Override
			public void run() {
				if (audioService == null) {
					return;
				}
				if (seekBar == null) {
					return;
				}

				int position = audioService.getPosition();
				// A position of minus one means the service has none, so the label falls back to
				// "0:00" while the bar still receives the minus one.
				if (position != -1) {
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						// The view is looked up lazily because onStop nulls other cached views and
						// the layout may not be ready when the runnable is built.
						currentTimeView =
								(TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(
								position));
					}
				} else {
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView =
								(TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				// Once playback stops or pauses the loop ends; whoever starts playback again must
				// post the runnable anew.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		};
	}

	/**
	 * Wraps the play intent as a service PendingIntent; the caller gives a fresh request code,
	 * because Android treats PendingIntents that differ only in extras as one, and a shared code
	 * would make downloads reuse an earlier play request.
	 */
	static PendingIntent createPlayPendingIntent(final Context context,
	                                             final Playlist playlist,
	                                             final int trackIndex,
	                                             final String title,
	                                             final int requestCode) {
		Intent intent = createPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService that carries the track index, player type 2, the
	 * playlist id and the manager's action prefix, plus a way to reload the saved playlist file.
	 */
	private static Intent createPlayIntent(final Context context,
		                                   final Playlist playlist,
		                                   final int trackIndex,
		                                   final String title) {
		Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra(
				"com.LanmeRo.Best.extra.TRACK_INDEX",
				trackIndex);
		// Type 2 matches the playerType value this screen sets on the service everywhere else.
		intent.putExtra(
				"com.LanmeRo.Best.extra.PLAYER_TYPE",
				2);
		if (playlist != null) {
			intent.putExtra(
					"com.LanmeRo.Best.extra.PLAYLIST_ID",
					playlist.id);
		}
		intent.putExtra(
				"com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast_1620301664_e2ebf4cc7f_PlaylistManager.getActionPrefix());
		// The title extra is added only when non-empty, so the service sees either a real title or
		// no title extra at all.
		if ((title != null) && !(title.isEmpty())) {
			intent.putExtra("com.LanmeRo.Best.extra.TITLE", title);
		}
		// Embeds a PendingIntent that starts the playlist manager loading this screen's JSON
		// playlist file, with its own request code from RequestCodes.next().
		Intent loadIntent = Podcast_1620301664_e2ebf4cc7f_PlaylistManager.
				createLoadIntent(context, "Podcast_1620301664_e2ebf4cc7f_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context,
				RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT",
				loadPendingIntent);
		return intent;
	}

	/**
	 * Builds share text for an episode. Example: title "Ep 1", artist "A", album "B" and no date
	 * give "Ep 1 (A, B) " plus the URI, wrapped in the listening_to string; a blank title yields
	 * just the URI, and a null item an empty text.
	 */
	private String describeItem(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasDate = (date != null) && (date.length() > 0);
				// The bracketed part appears only when at least one of artist, album or date is
				// present; the first present field has no leading comma.
				if (hasArtist || hasAlbum || hasDate) {
					Date trackDate;
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasDate) {
							// The date is parsed and shown as an abbreviated, date-only text in
							// the device locale.
							trackDate = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this,
									trackDate.getTime(),
									DateUtils.FORMAT_ABBREV_ALL |
									DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasDate) {
							trackDate = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this,
									trackDate.getTime(),
									DateUtils.FORMAT_ABBREV_ALL |
									DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasDate) {
						// With neither artist nor album, the date stands alone in the brackets
						// with no comma before it.
						trackDate = DateParser.parse(date);
						title += DateUtils.formatDateTime(this,
								trackDate.getTime(),
								DateUtils.FORMAT_ABBREV_ALL |
								DateUtils.FORMAT_SHOW_DATE);
					}
					title += ")";
				}
				// The space separates the title part from the URI that is always appended after
				// it.
				if (title.length() > 0) {
					result = title + " ";
				}
				result += item.uri;
			} else {
				if ((item.uri != null) && (item.uri.length() > 0)) {
					result = item.uri;
				}
			}
		}
		// Every path ends in the listening_to format, including the empty result from a null item.
		result = getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * First step of setting a ringtone; it records the pending kind and index, then either asks
	 * for storage permission or, when it is already granted, applies the sound at once.
	 */
	private void requestRingtonePermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		// Write access to external storage is required because applyRingtone hands the item to
		// SetRingtoneService along with its folder.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.
				PERMISSION_GRANTED) {
			// When Android asks for a rationale, the explanation dialog comes first and the real
			// request is only made on OK; cancel and back both drop the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int btn) {
								switch (btn) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Uses the stored pendingRequestCode so
										// onRequestPermissionsResult can tell the three sound
										// types apart.
										ActivityCompat.requestPermissions(
												Podcast_1620301664_e2ebf4cc7f.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dlg) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// The answer arrives in onRequestPermissionsResult, which reads the index from
				// pendingItemIndex because the result carries only the request code.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// request codes 1..3 stand for ringtone, notification and alarm sound
			switch (requestCode) {
				case 1: {
					applyRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					applyRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					applyRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			// The pending pair is cleared right away, since no permission callback will follow on
			// this path.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing a maximum age in
	 * milliseconds; PlaylistManagerReceiver handles the loaded and not-loaded broadcasts that
	 * follow.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.LanmeRo.Best.Podcast_1620301664_e2ebf4cc7f.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast_1620301664_e2ebf4cc7f_PlaylistManager.class);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME",
				"Podcast_1620301664_e2ebf4cc7f_playlist.json");
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Hears a file tags task and hands the tags on as title, album, artist and year; tags that
	 * could not be read come as empty strings.
	 */
	abstract static class TrackInfoListener implements TrackInfoCallback {
		public abstract void onTrackInfo(String title, String album, String artist, String year);

		@Override
		public void onTrackInfo(TrackInfo info) {
			if (info == null) {
				info = TrackInfo.empty();
			}
			onTrackInfo(info.title, info.album, info.artist, info.year);
		}
	}

	/**
	 * Shows the info dialog for a live stream using the station result, or just the episode title
	 * when the result is absent or the empty marker.
	 */
	private void prepareTrackInfo(final AudioItem item,
	                              final StationInfo result) {
		// The fetch is over, so the pending task and item are cleared before anything else;
		// otherwise a later cancel of the progress dialog would try to cancel a finished task.
		pendingTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			// Posted to the main-thread handler because this may be called from a task callback
			// and it touches dialogs.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String text = "";
					String shoutcastInfo = "";
					// Compared by identity against StationInfo.empty(), the marker that the
					// onPrepareDialog paths pass when no station data is wanted.
					if ((result == null) || (result == StationInfo.
							empty())) {
						trackInfoTitle = item.title;
					} else {
						// Example: title "Radio" and song "Song" give "Radio", two line
						// separators, then "Song"; a blank song title leaves only "Radio".
						String eol = System.getProperty("line.separator");
						text = item.title;
						if (result.getSongTitle().length() > 0) {
							text += eol + eol + result.getSongTitle();
						}
						trackInfoTitle = text;
						// Any non-zero status counts as online; the listener counts and bitrate
						// follow, one per line.
						if (result.status != 0) {
							text = getString(R.string.metadata_status_online);
						} else {
							text = getString(R.string.metadata_status_offline);
						}
						shoutcastInfo = text;
						shoutcastInfo += eol + getString(R.string.metadata_current_listeners,
								result.currentListeners,
								result.uniqueListeners);
						shoutcastInfo += eol + getString(R.string.metadata_peak_listeners,
								result.peakListeners);
						shoutcastInfo += eol + getString(R.string.metadata_max_listeners,
								result.maxListeners);
						shoutcastInfo += eol + getString(R.string.metadata_bitrate,
								result.bitrate);
					}
					// Streams carry no artist, album or year tags, so those fields are blanked and
					// onPrepareDialog hides their sections.
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The result is discarded. lastBad7Html is set by the StreamInfoTask
					// listener, not by this call.
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist, saves it, and optionally shows a
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
	                           String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// Stores the mode name under "REPEAT_MODE" in a shared preferences file; commit writes it
		// synchronously.
		final SharedPreferences appState = this.getSharedPreferences(
				"com.LanmeRo.Best.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (appState != null) {
			SharedPreferences.Editor editor = appState.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.
						name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			if ((message != null) && (message.length() > 0)) {
				// The toast is created empty once and reused for later messages.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant, while
	 * the cancel listener covers back and outside taps.
	 */
	private void showPermissionDialog(String message,
		                              DialogInterface.OnClickListener listener,
		                              DialogInterface.OnCancelListener
				                              cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * True for a non-null URI that differs from lastBad7Html. Example: after an error for URI X,
	 * isNewHtml(X) is false, so onPrepareDialog shows the dialog with empty station info instead
	 * of fetching again.
	 */
	private boolean isNewHtml(String html) {
		return ((html != null) && !(html.equals(lastBad7Html)));
	}

	/**
	 * Asks for the system-settings write permission needed before any ringtone can be set, keeping
	 * the pending request for onActivityResult.
	 */
	private void requestSettingsPermission(final int requestCode,
		                                   final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int btn) {
						switch (btn) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent permissionIntent = new Intent(Settings.
										ACTION_MANAGE_WRITE_SETTINGS);
								// Opens this package's own page of the write-settings screen; the
								// answer comes back to onActivityResult under request code 50.
								permissionIntent.setData(Uri.parse("package:" +
										"com.LanmeRo.Best"));
								startActivityForResult(permissionIntent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Keeps the text in statusText so onSaveInstanceState can carry it, then shows it if the title
	 * view can be found.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Starts playing one episode of this playlist through the audio service and binds to the
	 * service if needed.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item comes from the adapter, so this needs the RecyclerView from onCreate; with no
		// adapter or no service nothing is played.
		final EpisodeListAdapter adapter = (EpisodeListAdapter)
				recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if ((item != null) && (audioService != null)) {
			// Hands the whole playlist over first, so the track index in the intent refers to this
			// list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", index);
			// A saved cache progress of zero or more makes playback resume there; a negative value
			// means none is stored.
			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(item.uri);
				if (progress >= 0) {
					intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", progress);
				}
			}
			startService(intent);
			// Drops the cached title view so the next setStatusText looks it up again.
			titleView = null;
			// The intent that starts playback is also used to bind, in case the connection was
			// lost.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks, in order, storage, playlist, item, live stream and telephony, showing a toast and
	 * stopping at the first failure; only then does SetRingtoneService get the item, its folder
	 * and the sound type.
	 */
	private void applyRingtone(int itemIndex, int type) {
		if (!isExternalStorageMounted()) {
			String msg = getString(R.string.unable_to_set_no_external_storage,
					describeType(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = null;
			if (playlist.isValidIndex(itemIndex)) {
				item = playlist.getItem(itemIndex);
			}
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			} else {
				if (item.type.isLiveStream()) {
					String msg = getString(R.string.unable_to_set_live_stream,
							describeType(type));
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					return;
				}
				// Only the ringtone type needs a phone; a device whose phone type is NONE can
				// still set notification and alarm sounds.
				if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM",
						item);
				intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				intent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
		}
	}

	/**
	 * Names a ringtone type for messages; any type other than ringtone, notification or alarm
	 * throws IllegalArgumentException.
	 */
	private String describeType(final int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				id = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				id = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				id = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(id);
	}

	/**
	 * Returns "podcast_event"; callers discard the result.
	 */
	private static String getEventName() {
		return ("Podcast".toLowerCase() + "_event");
	}

	/**
	 * Asks the playlist manager to build the playlist from the resource arrays and save it
	 * afterwards, and starts the refresh animation until the expanded or error broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.LanmeRo.Best.Podcast_1620301664_e2ebf4cc7f.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast_1620301664_e2ebf4cc7f_PlaylistManager.class);
		// The built playlist is an empty template that only carries key, modes and item class;
		// setCurrentPlaylist hands it to the manager, which fills it from the arrays passed in the
		// extras.
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(
				this);
		expander.key = "Podcast_1620301664_e2ebf4cc7f/podcast_playlist_2";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.LanmeRo.Best." +
				"Podcast_1620301664_e2ebf4cc7f_Episode";
		Playlist playlistToExpand = expander.build();
		Podcast_1620301664_e2ebf4cc7f_PlaylistManager.setCurrentPlaylist(playlistToExpand);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast_1620301664_e2ebf4cc7f_track_files);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast_1620301664_e2ebf4cc7f_track_titles);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast_1620301664_e2ebf4cc7f_track_descriptions);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast_1620301664_e2ebf4cc7f_track_types);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME",
				"Podcast_1620301664_e2ebf4cc7f_playlist.json");
		// With SAVE_AFTER_EXPANDING set, PlaylistManagerReceiver does not save again after the
		// expanded broadcast.
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates or updates the list adapter for the current playlist, restores the scroll position,
	 * then runs any pending auto-play.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		// A new adapter gets the cache service as it is now, which may still be null;
		// cacheConnection supplies it later.
		if (recyclerView.getAdapter() == null) {
			EpisodeListAdapter adapter = new EpisodeListAdapter(this,
					this, this,
					playlist, audioCacheService,
					R.layout.podcast_list_row_podcast_1620301664_e2ebf4cc7f);
			recyclerView.setAdapter(adapter);
		} else {
			EpisodeListAdapter adapter = (EpisodeListAdapter)
					recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}
		// Scrolling happens after the adapter is set so the stored index refers to the current
		// rows.
		restoreListPosition();

		// Auto-play runs here only when the service is preparing, or paused on another playlist;
		// otherwise audioConnection handles it once the service connects.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					loadTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isSamePlaylist =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					loadTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Yields SEQUENTIAL, which expandPlaylist, onCreate and PlaylistManagerReceiver set as the
	 * shuffle mode of the playlists they build or install.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the index saved by saveListState under "listIndex", or to the top when none is
	 * stored.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row plus the playlist's playback state name and current index
	 * into the activity's private preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.
					findFirstCompletelyVisibleItemPosition();
			// No fully visible row (for example while the list is empty) yields NO_POSITION, saved
			// as 0 instead.
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the bound service is playing a playlist equal to the one on screen; the
	 * transport buttons and AudioServiceReceiver depend on it.
	 */
	private boolean isPlaylistActive() {
		return ((audioService != null) && (playlist != null) &&
				(playlist.isSameAs(audioService.getPlaylist())));
	}

	/**
	 * Below API 23 no runtime permission exists for system settings, so the answer is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Treats a missing TelephonyManager as a phone being present; only phone type NONE returns
	 * false.
	 */
	private boolean isPhoneAvailable() {
		boolean result = true;
		TelephonyManager telephoneManager = (TelephonyManager) this.
				getSystemService(Context.TELEPHONY_SERVICE);
		if (telephoneManager != null) {
			if (telephoneManager.getPhoneType() ==
					TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * True only when the external storage state is MEDIA_MOUNTED; read-only and removed states
	 * count as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		boolean result = false;
		final String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			result = true;
		}
		return result;
	}

	/**
	 * Expands the refresh item's action view as the spinner; without the item yet it sets
	 * progressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears progressWhenReady so a menu rebuilt later does not restart a finished animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * The playlist is handed over through the manager's static current-playlist slot before the
	 * SAVE request, because the intent carries only the file name.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent(
				"com.LanmeRo.Best.Podcast_1620301664_e2ebf4cc7f.PlaylistManager.action.SAVE",
				null, this,
				Podcast_1620301664_e2ebf4cc7f_PlaylistManager.class);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME",
				"Podcast_1620301664_e2ebf4cc7f_playlist.json");
		Podcast_1620301664_e2ebf4cc7f_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track.
	private void attachPlaylistToService(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds this very object there is nothing to remap; only
				// the playback state is copied.
				if (servicePlaylist != newPlaylist) {
					// A different playlist in the service is left in place and the method returns
					// without handing anything over.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only if it still points at the item
					// the service is playing; otherwise that item is searched for in the new list,
					// first as an item, then by URI.
					int playlistIndex = servicePlaylist.getCurrentIndex();
					if (!servicePlaylist.isValidIndex(playlistIndex) ||
							!AudioItem.areSame(servicePlaylist.getItem(playlistIndex),
									audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							playlistIndex = newPlaylist.indexOf(serviceItem);
							if (playlistIndex == -1) {
								playlistIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							playlistIndex = -1;
						}
					}
					// An index of minus one (item not found) leaves the new playlist's current
					// index unchanged.
					if (newPlaylist.isValidIndex(playlistIndex)) {
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}
				// Carries the service's state so rows and menus show the right play, pause or stop
				// status.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Opens the episode screen for the tapped row; negative positions are ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast_1620301664_e2ebf4cc7f_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		// The episode screen gets the playlist through the manager's static slot, not through the
		// intent.
		Podcast_1620301664_e2ebf4cc7f_PlaylistManager.setCurrentPlaylist(playlist);
		// The launch goes through AdManager, which runs the ActivityLauncher after its
		// interstitial step.
		AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Fills an episode's context menu; the group id encodes the action (11 download and play, 12
	 * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share, 6
	 * info) and the item id carries the position.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int position) {
		if ((playlist == null) || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Every playback and cache item needs the bound cache service; without it only share and
		// info are offered.
		if (audioCacheService != null) {
			boolean isSamePlaylist = (audioService != null) &&
					playlist.isSameAs(audioService.getPlaylist());
			// First branch: a remote episode with no local copy in the cache.
			if ((item != null) && item.isRemote() && !item.isLocal() &&
					!audioCacheService.isAvailable(item.uri)) {
				if (downloadMenuEnabled) {
					CacheItem.CacheState downloadStatus;
					// Downloading is offered unless the episode is queued, downloading, downloaded
					// or playing; download-and-play is also hidden while it streams.
					boolean canDownload = (audioCacheService != null) &&
							((downloadStatus = audioCacheService.getStatus(item.uri)) !=
									CacheItem.CacheState.QUEUED) &&
							(downloadStatus != CacheItem.CacheState.DOWNLOADING) &&
							(downloadStatus != CacheItem.CacheState.DOWNLOADED) &&
							(downloadStatus != CacheItem.CacheState.PLAYING);
					if (canDownload) {
						if (audioCacheService.getStatus(item.uri) !=
								CacheItem.CacheState.STREAMING) {
							menu.add(11,
									position, Menu.NONE,
									R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position,
								Menu.NONE, R.string.audio_context_menu_download);
					}
				}
				if ((audioCacheService != null) &&
						(audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)) {
					menu.add(13,
							position, Menu.NONE,
							R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheState streamStatus;
				// Streaming is offered unless the episode is already streaming, downloading,
				// downloaded or playing.
				boolean canStream = (audioCacheService != null) &&
						((streamStatus = audioCacheService.getStatus(item.uri)) !=
								CacheItem.CacheState.STREAMING) &&
						(streamStatus != CacheItem.CacheState.DOWNLOADING) &&
						(streamStatus != CacheItem.CacheState.DOWNLOADED) &&
						(streamStatus != CacheItem.CacheState.PLAYING);
				if (canStream) {
					menu.add(14, position,
							Menu.NONE, R.string.audio_context_menu_stream);
				}
				// Pause, stop and rewind act on the service, so they need the service to be
				// playing this playlist.
				boolean isPlayable = isSamePlaylist && playlist.isValidIndex(position);
				if (isPlayable && audioService.isPlaying()) {
					menu.add(16, position,
							Menu.NONE, R.string.audio_context_menu_pause);
				}
				if (isPlayable && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position,
							Menu.NONE, R.string.audio_context_menu_stop);
					if ((audioService != null) && (audioService.getPosition() > 0)) {
						menu.add(18, position,
								Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(18, position,
							Menu.NONE, R.string.audio_context_menu_rewind);
				}
			} else {
				// Second branch: local or cached episodes, judged by the playlist's stored
				// playback state instead of the service's live one.
				boolean isCurrent = isSamePlaylist && playlist.isValidIndex(position);
				AudioService.PlaybackState state = playlist.playbackState;
				boolean isStopped = (state == AudioService.PlaybackState.Stopped);
				// Play is offered unless this playlist is the active one and already playing.
				if (!isCurrent || (state != AudioService.PlaybackState.Playing)) {
					menu.add(15, position,
							Menu.NONE, R.string.audio_context_menu_play);
				}
				if (isCurrent) {
					if ((state == AudioService.PlaybackState.Playing) ||
							(state == AudioService.PlaybackState.Preparing)) {
						menu.add(16, position,
								Menu.NONE, R.string.audio_context_menu_pause);
					}
					if (!isStopped) {
						menu.add(17, position,
								Menu.NONE, R.string.audio_context_menu_stop);
					}
					if ((audioService != null) && (audioService.getPosition() > 0)) {
						menu.add(18, position,
								Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(18, position,
							Menu.NONE, R.string.audio_context_menu_rewind);
				}
				// Deleting is offered only for an episode whose copy is available in the cache.
				if ((item != null) && audioCacheService.isAvailable(item.uri)) {
					menu.add(19, position,
							Menu.NONE, R.string.audio_context_menu_delete);
				}
			}
		}
		if (shareEnabled) {
			menu.add(4, position,
					Menu.NONE, R.string.audio_context_menu_share);
		}
		// The track-info item is always added and leads to the progress dialog (id 3).
		menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1620301664_e2ebf4cc7f_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the activity_000_classes resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen opened by
	 * requestSettingsPermission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					// When the permission is now granted and a request is pending, the flow
					// re-enters at the storage-permission step; a refusal drops the pending
					// request.
					if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
						requestRingtonePermission(pendingRequestCode, pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons; play, pause and stop need a bound service and do
	 * nothing without one.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands over the whole playlist and resumes from its current index, or
					// index 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX",
							((playlist != null) ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE",
							2);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				} else {
					return;
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					return;
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					return;
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this list, previous is sent to the service; otherwise
				// only the local index moves and the rows are redrawn.
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				return;
			}
			else if (id == R.id.next) {
				// Next follows the same split as previous, with a manual advance of the local
				// playlist when it is not the active one.
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			else if (id == R.id.indicator_shuffle) {
				String message;
				if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode =
							Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode shuffleMode =
							Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {
				// A missing playlist or repeat mode counts as OFF, so the first tap gives
				// ONE_TRACK.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				if ((playlist != null) && (playlist.repeatMode != null)) {
					repeatMode = playlist.repeatMode;
				}
				// Each tap moves the repeat mode in a cycle: OFF to ONE_TRACK, to ALL_TRACKS, back
				// to OFF.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						return;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * Runs a context-menu action chosen in populateContextMenu; the item id is the row position
	 * and the group id the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		// Items not made by populateContextMenu keep the default id of minus one and go to the
		// superclass.
		if (position == -1) {
			return super.onContextItemSelected(item);
		} else {
			switch (item.getGroupId()) {
				// Info stores the episode and shows the progress dialog; onPrepareDialog for id 3
				// then starts the fetch.
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							pendingAudioItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				// Download uses the bound cache service directly, or sends a DOWNLOAD intent to
				// start it when unbound; live streams are never downloaded.
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isRemote() &&
								!audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false);
							} else {
								Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isRemote() &&
								!audioItem.type.isLiveStream()) {
							// Each download-and-play gets a fresh request code so its play
							// PendingIntent is not merged with an earlier one.
							int requestCode = RequestCodes.next();
							PendingIntent playIntent =
									createPlayPendingIntent(this, playlist,
											position, audioItem.title,
											requestCode);
							if (playIntent != null) {
								if (audioCacheService != null) {
									// The play intent is queued with the download so playback can
									// start after the file arrives.
									audioCacheService.enqueueDownload(audioItem.uri,
											false, true, playIntent);
								} else {
									Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
									intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", playIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13: {
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				// Play and stream both go through loadTrack, which resumes from any saved cache
				// progress.
				case 15:
				case 14: {
					loadTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when the service plays this playlist and the position is
				// valid.
				case 16: {
					if (audioService != null) {
						if ((playlist != null) && playlist.isSameAs(
								audioService.getPlaylist()) &&
								playlist.isValidIndex(position)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: {
					if (audioService != null) {
						if ((playlist != null) && playlist.isSameAs(
								audioService.getPlaylist()) &&
								playlist.isValidIndex(position)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				// Rewind seeks the service to the start when this list is active, and in every
				// case with a bound cache also resets the stored progress to 0 so the next play
				// starts at the beginning.
				case 18: {
					boolean somethingDone = false;
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSameAs(
								audioService.getPlaylist()) &&
								playlist.isValidIndex(position)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.getUri(position), 0);
							}
							somethingDone = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(position), 0);
							somethingDone = true;
						}
						// Rows are redrawn only when something was actually reset.
						if (somethingDone) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Delete mirrors download: a direct call when bound, otherwise a DELETE intent to
				// the cache service.
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.
								getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);
							} else {
								Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				// Setting a sound needs write-settings permission first, then storage permission;
				// each step stores the pending request.
				case 1: {
					if (allowRingtoneSet) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, position);
						} else {
							requestSettingsPermission(1, position);
						}
					}
					break;
				}
				case 2: {
					if (allowNotificationSet) {
						if (canWriteSettings()) {
							requestRingtonePermission(2,
									position);
						} else {
							requestSettingsPermission(2,
									position);
						}
					}
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, position);
						} else {
							requestSettingsPermission(3, position);
						}
					}
					break;
				}
				case 4: {
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String shareText = describeItem(audioItem);
								// The app-name fallback applies when describeItem returns an empty
								// text.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											ResourceHelper.getAppName(this,
													themeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.
										error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
		}
		return true;
	}

	/**
	 * Sets up the list, restores dialog and refresh state, then either builds the playlist from
	 * resources or asks the playlist manager to load it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.
				Podcast_1620301664_e2ebf4cc7f_activity_title);

		// The layout set through setContentView must contain the recycler; other methods cast its
		// adapter without checking the view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = ResourceHelper.getThemeColor(this);
		}
		// A null bundle means a fresh start rather than a recreation.
		boolean creating = (savedInstanceState == null);
		final boolean hasTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means an info fetch was interrupted; it also forces a fresh
			// playlist load below.
			hasTrackInfo = (pendingAudioItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			hasTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Minus one means no auto-play was asked for.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// A load already running in the manager (for example across a rotation) is not started
		// twice; its broadcast will deliver the playlist.
		if (!Podcast_1620301664_e2ebf4cc7f_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast_1620301664_e2ebf4cc7f_track_types,
					R.array.Podcast_1620301664_e2ebf4cc7f_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// a saved playlist younger than one day is reused
				loadPlaylist(showingTrackInfo || hasTrackInfo ?
						0L : 86400000L);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// and the adapter is set up at once.
				Playlist.PlaylistBuilder expander =
						new Playlist.PlaylistBuilder(this);
				expander.key = "Podcast_1620301664_e2ebf4cc7f/podcast_playlist_2";
				expander = expander.
						withResources(this,
								R.array.Podcast_1620301664_e2ebf4cc7f_track_files,
								R.array.Podcast_1620301664_e2ebf4cc7f_track_titles,
								R.array.Podcast_1620301664_e2ebf4cc7f_track_descriptions,
								R.array.Podcast_1620301664_e2ebf4cc7f_track_types);
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				expander.shuffleMode = resolveShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName = "com.LanmeRo.Best." +
						"Podcast_1620301664_e2ebf4cc7f_Episode";
				playlist = expander.build();
				setupAdapter();
			}
		} else {
			// Expandability is recomputed only on a fresh start; after recreation the value
			// restored from the bundle stands.
			if (creating) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast_1620301664_e2ebf4cc7f_track_types,
						R.array.Podcast_1620301664_e2ebf4cc7f_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Restarts the spinner when an expansion is already in progress.
			if (Podcast_1620301664_e2ebf4cc7f_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the current display rotation in displayRotation.
		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds dialog 3, the progress shown while info loads, and dialog 2, the track-info view that
	 * onPrepareDialog fills.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch (id) {
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				result = dialog;
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running task and clears the pending
				// item, so a late result is not shown.
				dialog.setOnCancelListener(new DialogInterface.
						OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingAudioItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			case 2: {
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll position.
				trackInfoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this).setCancelable(true).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
							                    int whichButton) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			default: {
				result = super.onCreateDialog(id);
				break;
			}
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share action is forced to always show as an icon when it is allowed.
		if (allowShareMenu) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.
						SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.
							setShowAsAction(MenuItem.
									SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// A refresh started before the menu existed is picked up here through progressWhenReady.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info task so it does not post to a destroyed activity, and drops the service
	 * reference.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles toolbar actions; the shuffle items and unknown ids fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		final int id = item.getItemId();
		Intent intent;

		if (id == R.id.share) {
			String shareText = "";
			// Share prefers the service's now-playing text (skipped when it equals the no_track
			// text) followed by the current track's URI.
			if ((audioService != null) && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if ((trackTitle != null) && (trackTitle.length() > 0) &&
						!trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentTrack.uri;
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = describeItem(audioItem);
				}
			}
			// Example: nothing playing and no current index gives the listening_to text filled
			// with the app name.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						ResourceHelper.getAppName(this, themeColor));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
		}
		else if (id == R.id.preferences) {
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
		}
		else if (id == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.
					SEQUENTIAL;
			handled = false;
		}
		else if (id == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			handled = false;
		}
		else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.goto_current_track) {
			// Jumping to the current track works only when the service plays this playlist and an
			// index is set; otherwise a toast explains it.
			boolean match = ((playlist != null) && (audioService != null) &&
					playlist.isSameAs(audioService.getPlaylist()));
			int currentIndex = ((playlist != null) ? playlist.getCurrentIndex() : -1);
			if (match && (currentIndex != -1)) {
				intent = new Intent(this, Podcast_1620301664_e2ebf4cc7f_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", currentIndex);
				Podcast_1620301664_e2ebf4cc7f_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.refresh) {
			// The scroll position is saved before the expansion replaces the adapter's playlist,
			// so setupAdapter can restore it.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
		}
		else {
			handled = false;
		}
		// The superclass is consulted only for items left unhandled here.
		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Saves the scroll position and current track each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the fetch that will later
	 * show dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView trackInfoTitleText = (TextView)
						trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleText != null) {
					// An empty or missing title shows the track_has_no_title text instead.
					String title = (((trackInfoTitle == null) ||
							(trackInfoTitle.length() == 0)) ?
							getString(R.string.track_has_no_title) :
							trackInfoTitle);
					trackInfoTitleText.setText(title);
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)
						trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown together when its text is
				// non-empty and hidden together otherwise; the same pattern repeats for album,
				// year, stream info and description.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)
						trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)
						trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)
						trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)
						trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the text has been laid out;
						// scrolling before that could clamp the offset to zero.
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = pendingAudioItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A stream that failed last time (URI equal to lastBad7Html) is not asked
					// again; the dialog shows with empty station info.
					if (isNewHtml(audioItem.uri)) {
						pendingAudioItem = audioItem;
						StreamInfoTask.DownloadListener listener =
								new StreamInfoTask.DownloadListener() {
									@Override
									public void onStationInfo(StationInfo result) {
										prepareTrackInfo(audioItem, result);
									}

									@Override
									public void onError(String url, int code) {
										// A failure records the URI; the progress dialog stays
										// until the user cancels it.
										lastBad7Html = audioItem.uri;
									}
								};
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(audioItem.uri);
						return;
					}
					prepareTrackInfo(audioItem, StationInfo.empty());
					return;
				}
				pendingAudioItem = audioItem;
				TrackInfoListener listener =
						new TrackInfoListener() {
							@Override
							public void onTrackInfo(final String title,
							                        final String album,
							                        final String artist,
							                        final String year) {
								// The task is over, so its references are cleared before posting
								// the UI update.
								pendingTask = null;
								pendingAudioItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											// A tag title wins over the episode title only when
											// non-empty.
											trackInfoTitle = ((title != null) &&
													(title.length() > 0)) ? title : audioItem.title;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = audioItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
				if (audioItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;
					try {
						String fileName = audioItem.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Asset episodes live under the playlist's folder when one is set, so the
						// path becomes folder plus "/" plus the file name.
						if ((folder != null) && !("".equals(folder))) {
							fileName = folder + "/" + fileName;
						}
						task.execute(getAssets().openFd(fileName));
						return;
					} catch (IOException ie) {
						ie.printStackTrace();
						pendingTask = null;
						pendingAudioItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									prepareTrackInfo(audioItem, StationInfo.empty());
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask task = new RemoteInfoTask(listener);
				pendingTask = task;
				task.execute(audioItem.uri);
				return;
			}
			// Without a pending item the progress dialog is removed and an error toast shown.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						Toast.makeText(Podcast_1620301664_e2ebf4cc7f.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Shows "go to current track" only when the service plays this playlist and it has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem currentTrackMenuItem = menu.findItem(R.id.goto_current_track);
		if (currentTrackMenuItem != null) {
			boolean visible = false;
			if ((playlist != null) && (audioService != null)) {
				boolean match = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (match && (currentIndex != -1)) {
					visible = true;
				}
			}
			currentTrackMenuItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies the pending sound type when storage permission was granted; other request codes go
	 * to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						applyRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						applyRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						applyRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared whatever the answer.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * On return to an expandable playlist, it refreshes from the manager's last status: an
	 * expanded playlist is expanded again, a saved one reloaded if younger than a day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Podcast_1620301664_e2ebf4cc7f_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate reads back, under the same keys.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is saved only while a fetch is running; its presence after restore
		// forces a fresh playlist load.
		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read from the dialog view, so the restored dialog opens at the
		// same place.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio and cache services and registers the four local receivers; onStop releases
	 * all of them.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);

		// The START action with player type 2 binds without asking for playback.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.LanmeRo.Best.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds;
		// if it is already bound, its files are just set again.
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START",
					null, getApplicationContext(),
					AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection,
					BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheServiceBound && (audioCacheService != null)) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Podcast_1620301664_e2ebf4cc7f_cache.dat");
		}

		// A non-null field marks a receiver as registered, which keeps a second onStart from
		// registering it twice.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver,
						filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.LanmeRo.Best.broadcast.STATE_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver,
						filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.LanmeRo.Best.Podcast_1620301664_e2ebf4cc7f.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.LanmeRo.Best.Podcast_1620301664_e2ebf4cc7f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.LanmeRo.Best.Podcast_1620301664_e2ebf4cc7f.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.LanmeRo.Best.Podcast_1620301664_e2ebf4cc7f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.LanmeRo.Best.Podcast_1620301664_e2ebf4cc7f.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver,
						filter);
			}
		}
	}

	/**
	 * Saves the playlist if needed, then cancels the sync, unbinds both services and unregisters
	 * the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Only expandable playlists are saved, and not while the manager is already saving.
		boolean savePlaylist = playlistExpandable;
		if (savePlaylist) {
			if (!Podcast_1620301664_e2ebf4cc7f_PlaylistManager.isSaving(this)) {
				savePlaylistFile();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The adapter loses the cache before unbinding, so rows drawn meanwhile do not read from
		// the service being released.
		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}
		// Asks for the cache data to be saved before the reference is dropped just below.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped and looked up again after the next start.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A body color of minus one means none was found, so the previous toolbar color stays.
	 */
	@Override
	protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
		if (bodyColor != -1) {
			toolbarColor = bodyColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives cache-service broadcasts and refreshes the list or shows messages; it is registered
	 * only between onStart and onStop.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any download status change redraws every row.
			if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.
						getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					// The deletion toast is shown only for episodes of this playlist.
					if ((playlist != null) && (playlist.indexOfUri(uri) != -1)) {
						Toast.makeText(Podcast_1620301664_e2ebf4cc7f.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName =
						intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
				// Once either cache file finishes loading, the states are synced again and the
				// list redrawn.
				if ((fileName != null) &&
						(fileName.equals("audio_cache.dat") ||
								fileName.equals("Podcast_1620301664_e2ebf4cc7f_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.
							getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (!"com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action) &&
					"com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.
						getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
				if ((message != null) && (message.length() > 0)) {
					Toast.makeText(Podcast_1620301664_e2ebf4cc7f.this, message,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Receives audio-service broadcasts; each one is ignored unless the service is playing this
	 * screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra(
						"com.LanmeRo.Best.extra.STATE");
				int type = intent.
						getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
				EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.
						getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.
							getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView =
								(TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(
								seekPosition));
					}
				}
			} else if (!"com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) &&
					!"com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action) &&
					"com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
				// A service error with a message replaces the status text under the title.
				String message = intent.
						getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Reconciles each episode's cache entry with the files on disk and with the service's current
	 * track off the main thread, and redraws the list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			Boolean changed = false;
			// Read once, so onStop clearing the field does not affect the running loop.
			final AudioCacheService audioCacheService =
					Podcast_1620301664_e2ebf4cc7f.this.audioCacheService;
			if ((playlist != null) && (audioCacheService != null)) {
				// Storage checks are read once per run; an unmounted storage makes every file
				// check fail.
				boolean mounted = StorageUtils.isExternalStorageAvailable();
				boolean audioAvailable = StorageUtils.isReadable();
				if (audioService != null) {
					boolean match = playlist.isSameAs(audioService.getPlaylist());
					AudioItem matchItem = null;
					// With a different playlist in the service, the empty item is used, so no
					// episode counts as the current one.
					if (match) {
						matchItem = audioService.getCurrentItem();
					} else {
						matchItem = AudioItem.empty();
					}
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean sameItem = item.isSameAs(matchItem);
							boolean cached = audioCacheService.isCached(uri);
							if (cached) {
								CacheItem cacheItem = audioCacheService.getCacheItem(
										uri);
								// A retained entry whose file has vanished, or whose storage is
								// unmounted, loses its retained flag.
								if (cacheItem.retained) {
									boolean fileExists = mounted &&
											(audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(audioCacheService.
													getFilePath(cacheItem.fileName)).
													exists());
									if (!fileExists) {
										audioCacheService.setRetained(uri, false);
										changed = true;
									}
								} else {
									// A downloaded but unretained entry becomes retained when its
									// file exists, and otherwise falls back to state NONE.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = mounted &&
												(audioCacheService != null) &&
												(cacheItem.fileName != null) &&
												(cacheItem.fileName.length() > 0) &&
												(new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
										if (fileExists) {
											audioCacheService.setRetained(uri, true);
										} else {
											audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState cacheStatus = cacheItem.state;
								// Queued remote non-live episodes start downloading once storage
								// is readable.
								if (audioAvailable && (cacheStatus == CacheItem.CacheState.QUEUED)) {
									if (item.isRemote() && !(item.type.isLiveStream())) {
										audioCacheService.startDownload(item.uri, false);
									}
								} else if (((cacheStatus == CacheItem.CacheState.PLAYING) ||
										(cacheStatus == CacheItem.CacheState.STREAMING)) && (!match || !sameItem)) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Example: with episode 1 current and streaming, it is marked
							// STREAMING while an old PLAYING mark on episode 3 becomes STOPPED in
							// the same pass.
							if (match && sameItem) {
								if (audioService.isPlaying()) {
									CacheItem.CacheState status;
									if (audioService.isStreaming()) {
										status = CacheItem.CacheState.
												STREAMING;
									} else {
										status = CacheItem.CacheState.
												PLAYING;
									}
									audioCacheService.setStatus(uri, status);
									changed = true;
								} else if (audioService.isPaused()) {
									CacheItem.CacheState status =
											CacheItem.CacheState.PAUSED;
									audioCacheService.setStatus(uri, status);
									changed = true;
								}
							}
						}
					}
				} else {
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean cached = audioCacheService.isCached(uri);
							if (cached) {
								CacheItem cacheItem = audioCacheService.
										getCacheItem(uri);
								if (cacheItem.retained) {
									boolean fileExists = mounted &&
											(audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(audioCacheService.
													getFilePath(cacheItem.fileName)).
													exists());
									if (!fileExists) {
										audioCacheService.setRetained(uri, false);
										changed = true;
									}
								} else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = mounted &&
											(audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (fileExists) {
										audioCacheService.setRetained(uri, true);
										changed = true;
									} else {
										audioCacheService.setStatus(
												uri, CacheItem.CacheState.NONE);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			// The Boolean result tells onPostExecute whether the rows need redrawing.
			return changed;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task does not redraw, so a task cancelled in onStop does not touch the
			// list.
			if (isCancelled()) {
				return;
			}

			if (changed && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Receives the playlist manager's results and installs the new playlist on screen and in the
	 * service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LanmeRo.Best.Podcast_1620301664_e2ebf4cc7f.PlaylistManager.broadcast.PLAYLIST_LOADED".
					equals(action)) {
				// Worked out before the field is replaced: true when the service holds no playlist
				// or one equal to the outgoing one, so the new list may take over the service.
				boolean isSamePlaylist = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode =
						resolveShuffleMode();
				// The loaded playlist comes from the manager's static slot, not from the broadcast
				// itself.
				Playlist currentPlaylist =
						Podcast_1620301664_e2ebf4cc7f_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// The new playlist gets repeat OFF and the resolved shuffle mode, whatever it
					// was saved with.
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					setupAdapter();
					// A loaded playlist is saved again right away; an expanded one was already
					// saved by the expansion itself.
					savePlaylistFile();

					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.LanmeRo.Best.Podcast_1620301664_e2ebf4cc7f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
					equals(action)) {
				// With no usable saved file, the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.LanmeRo.Best.Podcast_1620301664_e2ebf4cc7f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
					equals(action)) {
				boolean isSamePlaylist = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode =
						resolveShuffleMode();
				Playlist currentPlaylist =
						Podcast_1620301664_e2ebf4cc7f_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					setupAdapter();

					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner stops whether or not a playlist came back.
				stopRefreshAnimation();
			} else if (!"com.LanmeRo.Best.Podcast_1620301664_e2ebf4cc7f.PlaylistManager.broadcast.PLAYLIST_SAVED".
					equals(action) &&
					"com.LanmeRo.Best.Podcast_1620301664_e2ebf4cc7f.PlaylistManager.broadcast.ERROR".
					equals(action)) {
				String statusName = intent.getStringExtra(
						"com.LanmeRo.Best.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status extra must name a PlaylistStatus constant, since valueOf throws
					// IllegalArgumentException for any other name; only ERROR_EXPANDING stops the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}

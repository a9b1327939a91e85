/*
 * Shows a podcast episode list and connects it to a playback service, a download cache service and
 * a playlist manager service. onCreate either builds the playlist straight from resource arrays or
 * asks the manager to load or expand it; the manager's broadcasts then hand the new playlist to
 * this activity, to the playback service and to the list adapter. onStart binds both services and
 * registers four local broadcast receivers, and onStop saves, unbinds and unregisters them again,
 * so the two methods must stay paired. Each service connection starts a background pass that
 * brings cache states in line with the files on storage and with the track being played. Context
 * menu choices carry an action code as the group id and the row position as the item id, and a
 * chain of dialogs, settings screens and runtime permissions leads to setting a track as a
 * ringtone.
 */
package com.LanmeRo.Best;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as the adapter's row-tap and context-menu callback as well as the click listener for its
 * own transport buttons, so the list and the buttons all report back here.
 */
public class Podcast_1620301650_f234d320aa extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.TrackClickListener, EpisodeListAdapter.ContextMenuListener {

	/**
	 * Static, so it is shared by every instance; when false, populateContextMenu leaves out the
	 * two download entries for uncached remote tracks.
	 */
	private static boolean downloadMenuEnabled = true;
	private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means the colour is not resolved yet; onCreate fills it from the theme once, and the
	 * share fallback passes it when asking for the app name.
	 */
	int themeColor = -1;

	/**
	 * Last text put in the track title view; it is saved with the instance state and shown again
	 * in onCreate after recreation.
	 */
	private String statusText;

	/**
	 * -1 means nothing is pending. The type (1 ringtone, 2 notification, 3 alarm) is also the
	 * request code of the storage permission request, so onRequestPermissionsResult can map the
	 * answer back to a ringtone type and to this track.
	 */
	private int pendingPermissionTrack = -1;
	private int pendingPermissionType = -1;
	private SeekBar seekBar;
	private TextView currentTimeView;

	private AudioService audioService;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver playbackReceiver;

	/**
	 * audioBound becomes true only when the connection arrives, while audioBindRequested is set as
	 * soon as bindService is called; onStop unbinds if either is set, so a bind still in flight is
	 * released too.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;

	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Same pairing as for the audio service: true once cacheConnection has received the binder.
	 */
	private boolean cacheBound;

	/**
	 * Set when bindService is called for the cache service; it stops onStart from binding twice
	 * before the connection arrives.
	 */
	private boolean cacheBindRequested;

	private Playlist playlist;

	/**
	 * Most recent reconcile task; onStop cancels it so it does not keep running after the activity
	 * stops.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheSnapshot cacheLoader;

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;
	/**
	 * When true, track 0 starts as soon as both the service and the playlist are ready; onCreate
	 * sets it false, so only another code path could turn it on.
	 */
	private boolean autoPlayFirst;
	private boolean shareMenuVisible = true;
	/**
	 * Whether the options menu keeps the refresh item; it is saved in the instance state and set
	 * in onCreate when the playlist can be expanded.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the resource arrays say the playlist must be expanded through the manager service
	 * instead of being built directly; it decides loading in onCreate, reloading in onRestart and
	 * saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;

	/**
	 * A spinner start was asked for before the refresh menu item existed; onCreateOptionsMenu
	 * replays it once the item is inflated.
	 */
	private boolean progressPending;

	private TextView titleView;

	//Toolbar
	private int toolbarSwatch;

	//Track info dialog
	private View infoView;
	/**
	 * Whether track info dialog 2 should be showing. The info fields below hold its content so
	 * that onPrepareDialog can rebuild it after recreation.
	 */
	boolean showingTrackInfo;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Vertical scroll offset of the info dialog's scroll view; saved from the live view and
	 * restored with a posted scrollTo.
	 */
	int infoScrollY;
	/**
	 * Item whose details are being fetched while progress dialog 3 is up. If it comes back
	 * non-null from the saved state, a lookup was running when the activity was torn down.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata lookup; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask pendingMetadataTask;
	/**
	 * Url reported by the last station lookup that came back empty. A live stream whose uri equals
	 * it skips the network query and shows the dialog without station data; it is also kept in the
	 * saved state.
	 */
	volatile String lastBadHtml;

	//Broadcasts
	private LocalBroadcastManager broadcastManager;

	//Preferences
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * One toast is reused, so pressing the repeat indicator quickly replaces the message instead
	 * of queueing one toast per press.
	 */
	private Toast toast = null;

	private int cachedFlags = 0xDFFFFFFF;

	private int defaultFlags = 0xDFFFFFFF;

	/**
	 * These three flags gate context actions 1, 2 and 3; when one is false, the matching action is
	 * consumed without doing anything.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Gates both the share entry added in populateContextMenu and the share action in
	 * onContextItemSelected.
	 */
	private boolean shareEnabled = true;

	/**
	 * Flipped on every blinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so work posted to it from
	 * lookup callbacks touches dialogs and fields on the main thread.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
	 * consumed once by whichever of setupAdapter or audioConnection first runs with both a
	 * playlist and a service.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Wraps buildPlayIntent for later delivery to the service. Pending intents whose intents
	 * differ only in extras would be treated as the same token, so callers pass a fresh
	 * RequestCodes.next() value to keep each download's autoplay intent separate.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
		return pendingIntent;
	}

	/**
	 * Builds a PLAY intent for AudioService with the track index, the fixed player type 2, the
	 * playlist id and the manager's preference name. It also nests a second PendingIntent that,
	 * when sent, asks the playlist manager to load the saved playlist JSON file.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		// start service to play a track
		Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1620301650_f234d320aa_PlaylistManager.getPrefName());
		// The title extra is only added when there is text; a null or empty title leaves it out.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.LanmeRo.Best.extra.TITLE", title);
		}

		Intent loadIntent = Podcast_1620301650_f234d320aa_PlaylistManager.createLoadIntent(context, "Podcast_1620301650_f234d320aa_playlist.json");
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}
	/**
	 * Builds share text in the form "title (album, artist, date) uri" and wraps it in the
	 * listening_to string. For example, title "Ep 1", artist "Ann", no album, no year and uri "u"
	 * give "Ep 1 (Ann) u". An untitled track gives just its uri, and a null track or one with no
	 * title and no uri gives an empty description inside the same wrapper.
	 */
	private String describeTrack(AudioItem track) {
		String trackDescription = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String releaseDate = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = releaseDate != null && releaseDate.length() > 0;

				// The parentheses are only added when at least one of album, artist or year has
				// text, so a bare title becomes "title uri".
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							// The year string is parsed into a Date and shown as an abbreviated
							// date without a time, in the device locale.
							Date date = DateParser.parse(releaseDate);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							Date date = DateParser.parse(releaseDate);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(releaseDate);
						title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				// The title is known to be non-empty here, so a single space always separates it
				// from the uri.
				if (title.length() > 0) {
					title += " ";
				}
				title += track.uri;
				trackDescription = title;
			} else {
				String file = track.uri;
				if (file != null && file.length() > 0) {
					trackDescription = track.uri;
				}
			}
		}
		String description = getString(R.string.listening_to, trackDescription);
		return description;
	}

	/**
	 * Records the pending type and track, then makes sure write access to external storage is
	 * granted. If it is missing, the user either sees the rationale dialog first or is asked right
	 * away, with the type as the request code. If it is already granted, the ringtone is set at
	 * once and the pending state is cleared.
	 */
	private void requestStoragePermission(final int type, int index) {
		pendingPermissionType = type;
		pendingPermissionTrack = index;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener =
						new DialogInterface.OnClickListener() {
							// showPermissionDialog attaches this one listener to both buttons, so
							// which tells OK from Cancel; only OK goes on to the system request.
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast_1620301650_f234d320aa.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						};
				// Dismissing the dialog with back or an outside tap clears the pending request
				// just like Cancel.
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
							}
					};
				showPermissionDialog(message, okListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else
		// write external storage permission is already acquired
		{
			// Types 1, 2 and 3 map to the ringtone, notification and alarm slots; any other type
			// sets nothing but still clears the pending state below.
			switch (type) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON file, passing a maximum
	 * age in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager.action.LOAD", null, this,
				Podcast_1620301650_f234d320aa_PlaylistManager.class);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301650_f234d320aa_playlist.json");
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Can be called from a lookup callback. It clears the pending lookup at once and posts the
	 * dialog work to the main handler, where the progress dialog is removed, the info fields are
	 * filled and dialog 2 is shown; onPrepareDialog then copies the fields into the views.
	 */
	private void showTrackInfo(final AudioItem item, final StationInfo info) {
		pendingMetadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					String descriptions = "";
					removeDialog(3);
					String newLine = System.getProperty("line.separator");
					// Station data is used only when info is non-null and is not the very object
					// StationInfo.empty() returns. In that case a reported song title is appended
					// after a blank line, for example "Show\n\nSong".
					if (info != null && info != StationInfo.empty()) {
						infoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
						StringBuilder shoutcastText = new StringBuilder();
						shoutcastText.append(getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)).append(newLine);
						shoutcastText.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newLine);
						shoutcastText.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newLine);
						shoutcastText.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newLine);
						shoutcastText.append(getString(R.string.metadata_bitrate, info.bitrate));
						descriptions = shoutcastText.toString();
					} else {
						infoTitle = item.title;
					}
					infoShoutcast = descriptions;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the repeat mode to the service and to the local playlist, then stores its enum name
	 * under REPEAT_MODE in the shared "SoundBoardActivity" preferences with a synchronous commit.
	 * A toast appears only for a non-empty message: the repeat indicator passes one, while the
	 * options menu passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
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
	 * Shows the rationale dialog, attaching okListener to both the positive and the negative
	 * button; the listener tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
									  DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, okListener);
		builder.setNegativeButton(android.R.string.cancel, okListener);
		builder.setOnCancelListener(cancelListener);
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * True when the uri is non-null and differs from the last failing url. A null uri gives false,
	 * which makes the caller skip the station lookup.
	 */
	private boolean isNewErrorHtml(String html)
	{
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * From Android M on, changing system sounds needs the user to allow writing settings on a
	 * system screen. After the rationale, OK opens that screen for this package with request code
	 * 50; onActivityResult then checks the grant and goes on to the storage permission step.
	 */
	private void requestWriteSettingsPermission(final int type, int index) {
		pendingPermissionType = type;
		pendingPermissionTrack = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener =
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								Uri uri = Uri.parse("package:com.LanmeRo.Best");
								intent.setData(uri);
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		showPermissionDialog(message, okListener, cancelListener);
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track if it is the same playlist
	private void attachPlaylistToService(Playlist updatedPlaylist) {
		// Nothing happens without a bound service or a new playlist. If the service holds no
		// playlist, the new one is simply handed over.
		if (audioService != null && updatedPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// When the service already holds this very playlist instance, its index is left
				// alone and only the player state is copied over.
				if (currentPlaylist != updatedPlaylist) {
					// A playlist that isSameAs does not match is not handed over at all, so the
					// service keeps playing its own.
					if (!currentPlaylist.isSameAs(updatedPlaylist)) {
						return;
					}
					// The service's index is kept if it is valid and still points at the service's
					// current item. Otherwise the current item is looked up in the new playlist,
					// first as an item and then by uri, for example found at 5 after a refresh
					// moved it from 3. If it cannot be found, the new playlist's index is left as
					// it is.
					int index = currentPlaylist.getCurrentIndex();
					if (!currentPlaylist.isValidIndex(index) || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = updatedPlaylist.indexOf(currentTrack);
							if (index == -1) {
								index = updatedPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							index = -1;
						}
					}
					if (updatedPlaylist.isValidIndex(index)) {
						updatedPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so list rows show the right state for the
				// new playlist.
				updatedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(updatedPlaylist);
			// Same player type value that every play intent from this activity carries.
			audioService.playerType = 2;
		}
	}

	/**
	 * Stores the text for the saved state and looks up the title view lazily; playTrack and onStop
	 * reset the cached view so it is found again in the current layout.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Marks the index as current, then starts playback only if the adapter has an item at that
	 * index and the service is bound. A saved resume position from the cache service is passed as
	 * SEEK_TO, and the service is bound if it is not yet, so its connection callback follows.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = adapter.getItem(index);
		} else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				// A negative value means no saved position, so no seek extra is sent; 0 is sent
				// and starts from the beginning.
				int savedPosition = audioCacheService.getProgress(item.uri);
				if (savedPosition >= 0) {
					intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", savedPosition);
				}
			}
			startService(intent);
			titleView = null;
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists and the index gives an
	 * item, and shows a toast for the first check that fails. Live streams are refused, and so is
	 * the ringtone slot on a device with no phone radio. Otherwise SetRingtoneService gets the
	 * item, the playlist folder and the type.
	 */
	private void setRingtone(final int index, int ringtoneType) {

		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream() == true) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (isPhoneless() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Maps a RingtoneManager type to its user-facing label for toasts; any other type throws
	 * IllegalArgumentException, and every caller here passes one of the three.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	/**
	 * Gives "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}
	/**
	 * Puts a fresh playlist shell (key, manual expand, repeat off) into the manager's shared
	 * current-playlist slot before starting the service, then sends EXPAND with the four resource
	 * array ids. The manager saves the result to the JSON file and answers with PLAYLIST_EXPANDED,
	 * which stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Podcast_1620301650_f234d320aa_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Podcast_1620301650_f234d320aa/podcast_playlist_7";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301650_f234d320aa_Episode";
		Podcast_1620301650_f234d320aa_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast_1620301650_f234d320aa_track_files);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast_1620301650_f234d320aa_track_titles);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast_1620301650_f234d320aa_track_descriptions);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast_1620301650_f234d320aa_track_types);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301650_f234d320aa_playlist.json");
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();

	}


	/**
	 * Creates the adapter the first time, later only swaps in the current playlist and cache, then
	 * restores the scroll position. With a service bound, a pending index or the first track is
	 * played only when the service is stopped, or paused on another playlist, so current playback
	 * is not cut off; the pending index is cleared whether or not it played.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		//Set adapter
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new EpisodeListAdapter(this, this, this, playlist, audioCacheService,
					 R.layout.podcast_list_row_podcast_1620301650_f234d320aa);
			recyclerView.setAdapter(adapter);
		} else {
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (pendingTrackIndex >= 0) {
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrack(pendingTrackIndex);
				}
				pendingTrackIndex = -1;
			} else if (autoPlayFirst) {
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Supplies the shuffle mode for newly built playlists and for the manager's playlist after a
	 * load; the local starts as SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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
	 * Reads the first visible row saved by savePlaybackState from this activity's private
	 * preferences; the default is 0, the top of the list.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int firstIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstIndex);
			}
		}
	}

	/**
	 * Called from onPause and before a refresh. It stores the first fully visible row (-1 when no
	 * row is fully visible, saved as 0) together with the playlist's playback state name and
	 * current index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						String state = playlist.playbackState.name();
						editor.putString("playerState", state);
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist that isSameAs this one, whatever its playback
	 * state; false without a service or a playlist.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Below Android M no special grant exists, so it is always true; from M on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * A missing TelephonyManager is treated like a GSM phone, so only a reported PHONE_TYPE_NONE
	 * counts as having no phone.
	 */
	private boolean isPhoneless() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType = telephony != null ? telephony.getPhoneType() : TelephonyManager.PHONE_TYPE_GSM;
		return phoneType == TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return externalStorageMounted;
	}

	/**
	 * Expands the refresh item's action view to show progress. If the menu is not created yet, it
	 * only sets progressPending so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Publishes the local playlist in the manager's current-playlist slot first, because the SAVE
	 * request only carries the filename.
	 */
	private void savePlaylist() {
		// Save the playlist
		Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager.action.SAVE", null, this,
				Podcast_1620301650_f234d320aa_PlaylistManager.class);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301650_f234d320aa_playlist.json");
		Podcast_1620301650_f234d320aa_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Opens the episode detail for the tapped row and publishes the playlist through the manager
	 * first. FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen that is already in the stack, and
	 * the launch goes through AdManager so an interstitial may show first. Negative positions are
	 * ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast_1620301650_f234d320aa_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast_1620301650_f234d320aa_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Uses the action code as group id and the row as item id. Remote tracks that are neither
	 * local nor cached get download, cancel, stream, pause, stop and rewind entries according to
	 * their cache and playback state; local or cached tracks get play, pause, stop, rewind and
	 * delete. For example, an uncached remote track with cache state NONE that is not current gets
	 * 11, 12 and 14, then share and info.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// A track counts as current only when the service holds this playlist and the
				// index is its current index.
				boolean isSamePlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
				boolean currentTrack = isSamePlaylist && playlist.isCurrentIndex(position);
				if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
					if (downloadMenuEnabled) {
						// Download menu
						String key = item.uri;
						boolean enabled = false;
						if (audioCacheService != null) {
							CacheItem.CacheState state = audioCacheService.getStatus(key);
							// Downloading is offered unless the file is already queued,
							// downloading, downloaded or playing. "Download and play" is hidden as
							// well while the track is streaming.
							enabled = state != CacheItem.CacheState.QUEUED
									&& state != CacheItem.CacheState.DOWNLOADING
									&& state != CacheItem.CacheState.DOWNLOADED
									&& state != CacheItem.CacheState.PLAYING;
						}
						if (enabled) {
							String downloadKey = item.uri;
							if (audioCacheService.getStatus(downloadKey) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					// Cancel download menu
					String cancelKey = item.uri;
					boolean downloading = audioCacheService != null && audioCacheService.getStatus(cancelKey) == CacheItem.CacheState.DOWNLOADING;
					if (downloading)
					{
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					// Stream menu
					String key = item.uri;
					boolean enabled = false;
					if (audioCacheService != null) {
						CacheItem.CacheState state = audioCacheService.getStatus(key);
						// Streaming is offered unless the track is already streaming, downloading,
						// downloaded or playing.
						enabled = state != CacheItem.CacheState.STREAMING
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
					}
					if (enabled) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					if (currentTrack && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						// Stop menu
						menu.add(17, position, 0, R.string.audio_context_menu_stop);

						// Rewind menu
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					AudioService.PlaybackState playbackState = playlist.playbackState;
					// Play is offered unless this exact track is the one playing; a current track
					// that is paused or stopped still gets it.
					if (!currentTrack || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (currentTrack) {
						// Pause menu
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						// Stop menu
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						// Rewind menu
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only when the cache holds a downloaded file for the uri.
					if (item != null && audioCacheService.isCached(item.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1620301650_f234d320aa_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	//Lifecycle overrides
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If writing is now allowed and a request is still pending, the storage permission step
		// follows; otherwise the pending request is dropped.
		if (requestCode == 50) {
			// Handle result of ACTION_MANAGE_WRITE_SETTINGS
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	/**
	 * Handles the transport buttons. Play hands this playlist to the service and sends the current
	 * index, or 0 without a playlist. Previous and Next go through the service when it holds this
	 * playlist; otherwise they only move the local playlist index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Works out the other shuffle mode and its message from getShuffleMode.
			String message = "";
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}

		}
		else if (viewId == R.id.indicator_repeat) {
			String message = "";
			// Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing
			// playlist or a null mode counts as OFF, so the first press gives ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, message);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, message);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, message);
					break;
			}
		}
	}

	/**
	 * The item id is the track position and the group id is the action code set in
	 * populateContextMenu. An id of -1 and unknown groups go to the superclass. Groups 1 to 3
	 * first make sure system settings can be written, then go through the storage permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();

		Intent intent = null;
		switch (group) {
			case 6:
				// track info
				if (playlist != null) {
					AudioItem selected = playlist.getItem(index);
					if (selected != null) {
						pendingItem = selected;
						showDialog(3);
					}
				}
				break;
			// Ringtone, notification and alarm first need the settings grant from Android M on and
			// then the storage permission; a disabled action is consumed and does nothing.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					}
					else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							// describeTrack always wraps its text in listening_to; the app-name
							// fallback applies only if that gives an empty string.
							String title = describeTrack(track);
							if (title.length() == 0) {
								title = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && audioItem.type.isLiveStream() == false)
					{
						// Each download-and-play request gets a new request code so its autoplay
						// intent stays distinct. A bound cache service queues the download
						// directly; otherwise the cache service is started with a DOWNLOAD intent
						// that carries the same autoplay intent. Local files and live streams are
						// skipped.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								String uriString = audioItem.uri;
								audioCacheService.enqueueDownload(uriString, false, true, pendingIntent);
							}
							else {
								intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
								intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// A plain download with no autoplay; live streams and local items are ignored as
			// above.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && audioItem.type.isLiveStream() == false) {
						if (audioCacheService != null) {
							String uriString = audioItem.uri;
							audioCacheService.startDownload(uriString, false);
						}
						else {
							intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling only works with the cache service bound; otherwise the action is consumed
			// with no effect.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String uriString = audioItem.uri;
						audioCacheService.cancelDownload(uriString);
					}
				}
				break;
			// Removes the downloaded file, through the bound service or by starting the cache
			// service with a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							String downloadUri = audioItem.uri;
							audioCacheService.deleteCache(downloadUri);
						}
						else {
							intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			case 15:
			// Play and Stream share playTrack; the service decides whether the track plays from a
			// cached file or is streamed.
			case 14:
				// play or stream
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and Stop act only on the current track of the playlist the service holds;
				// any other row is still reported as handled.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				}
				if (intent != null) {
					startService(intent);
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				}
				if (intent != null) {
					startService(intent);
					return true;
				}
				break;
			// For the current track the service seeks to 0 and the saved position is reset. For
			// any other track only the saved position is reset, so the next play starts from the
			// beginning. The list is redrawn in both cases.
			case 18:
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						refresh = true;
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Restores dialog and menu state from the bundle and takes a pending track from the intent.
	 * Unless the manager is already loading, an expandable playlist is requested from the manager,
	 * while a fixed one is built from the resource arrays and shown at once. If a load is already
	 * running, the activity waits for the manager's broadcast and shows the spinner when the
	 * manager is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1620301650_f234d320aa_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);


		// Only resolved while still -1, so a value set earlier is kept.
		if (themeColor == -1) {
			themeColor = ResourceHelper.getThemeColor(this);
		}

		// True when the saved state holds an item whose details were being fetched, which means
		// the progress dialog was up.
		boolean trackInfoWasOpen = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoWasOpen = pendingItem != null;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null){
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		if (!Podcast_1620301650_f234d320aa_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301650_f234d320aa_track_types,
					R.array.Podcast_1620301650_f234d320aa_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// With track info showing or being fetched, the load is asked for with a maximum
				// age of 0. Otherwise 86400000 ms (24 × 60 × 60 × 1000, one day) is passed.
				long maxAgeMillis = showingTrackInfo || trackInfoWasOpen ? 0 : 86400000L;
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Podcast_1620301650_f234d320aa/podcast_playlist_7";
				builder = builder.withResources(this, R.array.Podcast_1620301650_f234d320aa_track_files, R.array.Podcast_1620301650_f234d320aa_track_titles,
						R.array.Podcast_1620301650_f234d320aa_track_descriptions, R.array.Podcast_1620301650_f234d320aa_track_types);
				builder.expandMode = Playlist.ExpandMode.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301650_f234d320aa_Episode";
				playlist = builder.build();
				setupAdapter();
			}
		} else {
			// On recreation playlistExpandable and refreshNeeded already came from the bundle;
			// only a fresh start has to read the resource arrays.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301650_f234d320aa_track_types,
						R.array.Podcast_1620301650_f234d320aa_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Podcast_1620301650_f234d320aa_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Use the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the current screen rotation in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog shown while details are fetched; cancelling it
	 * stops the running lookup and discards the dialog. Dialog 2 wraps the inflated info layout,
	 * kept in infoView so onPrepareDialog and onSaveInstanceState can reach its views. OK or
	 * cancel clears showingTrackInfo, so the dialog is not shown again after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 3:
				// waiting for track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling with no lookup running, for example while an asset is
						// opening, leaves the dialog state as it is.
						if (pendingMetadataTask != null) {
							pendingMetadataTask.cancel(true);
							pendingMetadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			case 2:
				// track information
				LayoutInflater inflater = LayoutInflater.from(this);
				infoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				dialog = trackInfoDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	//Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the options menu from XML
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Get the menu item.
		MenuItem refreshItem = null;
		if (shareMenuVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// Set an icon in the ActionBar
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			refreshMenuItem = refreshItem;
			if (progressPending) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		final boolean result = true;
		return super.onCreateOptionsMenu(inflater, menu, result);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels a metadata lookup that is still running.
		if (pendingMetadataTask != null) {
			pendingMetadataTask.cancel(true);
			pendingMetadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * A started activity counts as handled. Go-to-current opens the episode detail only when the
	 * service holds this playlist and a current index is set. Refresh saves the scroll state and
	 * asks the manager to expand. Share prefers the service's now-playing text plus the current
	 * uri, then the playlist's current track, and finally the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (isCurrent && index != -1) {
						intent = new Intent(this, Podcast_1620301650_f234d320aa_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast_1620301650_f234d320aa_PlaylistManager.setCurrentPlaylist(playlist);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						handled = true;
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				}
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share:
				String title = "";
				if (audioService != null && audioService.isActive()) {
					String stationName = audioService.getNowPlayingText();
					// The service's no_track placeholder is not shared as a title; only the
					// current uri is used then.
					if (stationName != null && stationName.length() > 0 &&
							!(stationName.equals(getString(R.string.no_track)))
						){
						title = getString(R.string.listening_to, stationName);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null) {
						if (title.length() > 0) {
							title += " ";
						}
						title += track.uri;
					}
				} else {
					if (playlist != null) {
						int index = playlist.getCurrentIndex();
						if (index != -1) {
							AudioItem track = playlist.getCurrentItem();
							title = describeTrack(track);
						}
					}
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}

			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				break;
		}
		if (intent != null) {
			startActivity(intent);
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves scroll position and playback state each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section (title, artist, album, year, station data, description) shows heading,
		// divider and text only when its value is non-empty, and hides all three otherwise. The
		// title falls back to track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && infoView != null) {
				// Title
				TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = infoTitle != null && infoTitle.length() > 0 ? infoTitle
							: getString(R.string.track_has_no_title);
					titleText.setText(title);
				}

				// Extract the artist
				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(infoArtist);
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

				// Extract the album, if any
				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// Extract the year, if any
				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// Extract the SHOUTcast info, if any
				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);

				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Extract the description
				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);

				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so that scrollTo runs after the new text has been laid out;
							// an earlier call would be cut short by the old content height.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			// Dialog 3 is being shown, so the lookup for pendingItem starts here and, when it
			// ends, replaces this dialog with dialog 2. A live stream asks for station info unless
			// its uri equals the last failing one, an asset has its tags read from an opened file
			// descriptor, and any other uri has its tags fetched remotely.
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewErrorHtml(item.uri)) {
						pendingItem = item;
						// onError only records the url; onStationInfo then posts the result to the
						// main handler and decides whether that url is kept as the last failure.
						StreamInfoTask.DownloadListener trackingInfoListener = new StreamInfoTask.DownloadListener() {
							String html;

							public void onError(String url, int code) {
								html = url;
							}

							public void onStationInfo(final StationInfo info) {
								pendingMetadataTask = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											// An empty result keeps the failing url, so a later
											// request for the same stream skips the network and
											// shows the dialog right away.
											if (info != StationInfo.empty()) {
												lastBadHtml = null;
												showTrackInfo(item, info);
											} else {
												lastBadHtml = html;
												showTrackInfo(item, StationInfo.empty());
											}
										}
									});
								}
							}
						};
						StreamInfoTask task = new StreamInfoTask(trackingInfoListener);
						pendingMetadataTask = task;
						task.execute(new String[]{item.uri});
						return;
					} else {
						showTrackInfo(item, StationInfo.empty());
					}
				} else {
					pendingItem = item;
					// Runs when the tag lookup ends. Null tags leave artist, album and year empty,
					// while title and description come from the playlist item.
					TrackInfoCallback trackingInfoListener = new TrackInfoCallback() {
						public void onTrackInfo(final TrackInfo tags) {
							// The tags fill artist, album and year; without them they stay empty.
							removeDialog(3);
							pendingMetadataTask = null;
							pendingItem = null;
							infoTitle = item.title;
							infoArtist = tags != null ? tags.artist : "";
							infoAlbum = tags != null ? tags.album : "";
							infoYear = tags != null ? tags.year : "";
							infoShoutcast = "";
							infoDescription = item.description;
							infoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(trackingInfoListener);
						try {
							pendingMetadataTask = task;
							String assetPath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								// The playlist folder is put in front of the asset name, so folder
								// "podcast" and uri "ep1.mp3" open "podcast/ep1.mp3"; an empty or
								// null folder leaves the name alone.
								assetPath = folder + "/" + assetPath;
							}
							AssetFileDescriptor fd = getAssets().openFd(assetPath);
							task.execute(new AssetFileDescriptor[] { fd });
							return;
						} catch (IOException e) {
							e.printStackTrace();
							pendingMetadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										infoTitle = item.title;
										StringBuilder shoutcastText = new StringBuilder();
										infoShoutcast = shoutcastText.toString();
										infoAlbum = "";
										infoArtist = "";
										infoYear = "";
										infoDescription = item.description;
										showingTrackInfo = true;
										showDialog(2);
										lastBadHtml = null;
									}
								});
							}
							return;
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(trackingInfoListener);
						pendingMetadataTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// With no item to fetch, the progress dialog is removed on the next main-thread
				// message.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(3);
							pendingItem = null;
							pendingMetadataTask = null;
						}
					});
				}
			}
		}
	}

	/**
	 * Go-to-current is visible only when the service holds this playlist and a current index is
	 * set; supportInvalidateOptionsMenu calls elsewhere re-run this check.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show or hide menu items based on the current state of the player
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				enabled = isCurrent && index != -1;
			}
			item.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the pending types from requestStoragePermission; a grant sets the
	 * matching slot for pendingPermissionTrack. Whatever the result, the pending request is
	 * cleared afterwards, also for codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}

		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * On coming back from stopped, an expandable playlist follows the manager's stored status:
	 * EXPANDED expands again and SAVED reloads the file with a one-day maximum age; any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Podcast_1620301650_f234d320aa_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the live view, so a rotation keeps the reading
	 * position; all info fields are saved even when no dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);


		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			final View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				infoScrollY = scrollY;
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service without starting it, while the cache service is started and then
	 * bound, so it keeps running after onStop unbinds. If the cache service is already bound, its
	 * files are chosen again. Each receiver is registered only when its field is null, and onStop
	 * unregisters it and nulls the field again.
	 */
	@Override
	public void onStart() {
		super.onStart();

		//Read preferences
		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.LanmeRo.Best.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			// Same file choice as in cacheConnection: the shared cache database becomes current
			// and this screen's cache file is preloaded.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Podcast_1620301650_f234d320aa_cache.dat");
		}

		//Download cache broadcast receiver
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		//Audio playback broadcast receiver
		if (playbackReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playbackReceiver = new AudioServiceReceiver();
			if (playbackReceiver != null) {
				broadcastManager.registerReceiver(playbackReceiver, filter);
			}
		}

		//Ringtone service broadcast receiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		//Playlist manager
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the reconcile task,
	 * then unbinds both services. The adapter drops its cache reference and a cache save is
	 * requested before audioCacheService is cleared, because both use that reference. Finally all
	 * receivers are unregistered and the spinner is stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast_1620301650_f234d320aa_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		//Stop background tasks
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		//Disconnect from service
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		//Detach the adapter from the cache, then disconnect
		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		//Cleanup broadcast receiver
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (playbackReceiver != null) {
			broadcastManager.unregisterReceiver(playbackReceiver);
			playbackReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		//Cleanup objects
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int vibrantColor) {
		// -1 means no swatch colour, so the previous value is kept.
		if (swatchColor != -1) {
			toolbarSwatch = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		super.setContentView(R.layout.audio_main);
	}

	/**
	 * Redraws rows on any playback state change, moves the seek bar and time label on position
	 * updates and shows error messages as the track title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Ignore broadcasts unless this playlist is the one the service is playing

					final boolean currentPlaylistPlaying = isCurrentPlaylistPlaying();
					if (!currentPlaylistPlaying) {
						return;
					}
					// State changed broadcast is triggered by any state change
					if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
						intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
						intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					// Position changed broadcast
					else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
						// Position updates are only shown while a seek bar is set; the time label
						// is looked up on first use.
						if (seekBar != null) {
							int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
							seekBar.setProgress(position);
							if (currentTimeView == null) {
								currentTimeView = (TextView) findViewById(R.id.time_current);
							}
							if (currentTimeView != null) {
								String timeText = TimeFormatter.formatTime(position);
								currentTimeView.setText(timeText);
							}
						}
					}
					// Now playing text changed broadcast
					else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					}
					// Track changed broadcast is triggered when track changes
					else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
					}
					// Error broadcast is triggered when audio service gets an error
					else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
						String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
						if (errorMessage != null) {
							setTrackTitle(errorMessage);
						}
					}
				}
			}

	/**
	 * Redraws the list on status changes and shows a toast when a deleted file belongs to this
	 * playlist. When either cache file has loaded, it starts a reconcile pass and redraws the
	 * list. Cache errors appear as a long toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// State changed broadcast is triggered by any state change
			if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String downloadUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(downloadUri);
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
				String downloadUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0 && playlist != null) {
					// The toast appears only when the deleted uri is in this playlist; a deletion
					// for another screen's file stays silent.
					int index = playlist.indexOfUri(downloadUri);
					if (index != -1) {
						Toast.makeText(Podcast_1620301650_f234d320aa.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
				if (filename != null &&
						(filename.equals("audio_cache.dat") ||
								filename.equals("Podcast_1620301650_f234d320aa_cache.dat")
								)
					) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}

					// Refresh the list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			// Error broadcast is triggered when the cache service gets an error
			else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
				if (text != null && text.length() > 0) {
					Toast.makeText(Podcast_1620301650_f234d320aa.this, text, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's current playlist, reset repeat
	 * to OFF, hand it to the service and refresh adapter and menu. Only a load saves again,
	 * because expansion was asked for with save-after-expanding. NOT_LOADED falls back to
	 * expanding, and an ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Playlist loaded broadcast is triggered when playlist loads
			if ("com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced: a service with no playlist, or
				// one that matches the old playlist, gets the new one as well.
				boolean currentPlaylistPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				//Get settings
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Podcast_1620301650_f234d320aa_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);

					setupAdapter();

					// Save the updated playlist
					savePlaylist();

					// If playing, hand the playlist to the service
					if (currentPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean currentPlaylistPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				//Get settings
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Podcast_1620301650_f234d320aa_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);

					setupAdapter();

					// If playing, hand the playlist to the service
					if (currentPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshSpinner();
			}
			else if ("com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			// Error broadcast is triggered when service gets an error
			else if ("com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:

							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Background pass that brings cache entries in line with the files on storage and with what
	 * the service is playing. It returns whether any entry changed, and onPostExecute redraws the
	 * list only then and only if the pass was not cancelled. The loop checks isCancelled before
	 * each track so onStop can end it early.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			// Copied into a local so the whole pass works with one service reference, even if
			// onStop clears the field in the meantime.
			final AudioCacheService audioCacheService = Podcast_1620301650_f234d320aa.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				boolean changed = false;
				boolean externalWritable = StorageUtils.isExternalStorageWritable();
				boolean externalReadable = StorageUtils.isReadable();
				if (audioService != null) {
					boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentTrack = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = playlist.getItem(i);
						if (track == null) {
							continue;
						}
						String trackUri = track.uri;
						boolean current = track.isSameAs(currentTrack);

						// If the uri is already in the cache, adjust the cache status if needed based on current playing track and external storage availability
						if (audioCacheService.isCached(trackUri)) {
							final CacheItem cacheItem = audioCacheService.getCacheItem(trackUri);
							// A retained entry whose file is missing, or whose external storage is
							// not writable, loses its retained flag.
							if (cacheItem.retained == true) {
								boolean exists = externalWritable;

								if (audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
										!new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
									exists = false;
								}
								if (!exists) {
									audioCacheService.setRetained(trackUri, false);
									changed = true;
								}

							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = externalWritable;

								if (audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
										!new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
									exists = false;
								}
								if (exists) {
									audioCacheService.setRetained(trackUri, true);
								} else {
									audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// A QUEUED entry with readable storage has its download restarted if
							// the track is remote and not a live stream. In every other case a
							// PLAYING or STREAMING entry that is not the service's current track
							// becomes STOPPED; for example, track 4 still marked PLAYING while the
							// service plays track 2 becomes STOPPED.
							if (!externalReadable || cacheState != CacheItem.CacheState.QUEUED) {
								if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!currentPlaylist || !current) {
										audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							} else if (track.isRemote()) {
								if (track.type.isLiveStream() != true) {
									audioCacheService.startDownload(trackUri, false);
								}
							}
						}

						// The service's current track gets STREAMING or PLAYING while it plays, or
						// PAUSED while it is paused, so its row matches the service even without a
						// cache entry.
						if (currentPlaylist && current) {
							if (audioService.isPlaying()) {
								// Streaming and local playback use different cache states
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
								} else {
									audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a playback service only the file checks run; no playback states are
					// touched.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = playlist.getItem(i);
						if (track == null) {
							continue;
						}
						String trackUri = track.uri;

						// If the uri is already in the cache, adjust the cache status if needed based on external storage availability
						if (audioCacheService.isCached(trackUri)) {
							final CacheItem cacheItem = audioCacheService.getCacheItem(trackUri);
							if (cacheItem.retained == true) {
								boolean exists = externalWritable;

								if (audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
										!new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
									exists = false;
								}
								if (!exists) {
									audioCacheService.setRetained(trackUri, false);
								} else {
									// A retained entry whose file is still present needs no
									// change, so changed stays as it is.
									continue;
								}

							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = externalWritable;

								if (audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
										!new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
									exists = false;
								}
								if (exists) {
									audioCacheService.setRetained(trackUri, true);
								}
								else {
									audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
								}
							}
							else {
								continue;
							}
							changed = true;
						}
					}
				}
				return changed;
			}
			else if (playlist != null && audioCacheService == null) {
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			if (!isCancelled())  {
				if (changed) {
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Alternates the current-time label between visible and invisible on each tick, once a time
	 * view has been looked up.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * On connection, a service that already plays a matching non-empty playlist has its playlist
	 * adopted, so activity, service and adapter share one object; a service with no or an empty
	 * playlist gets this one. A reconcile pass then runs, followed by any pending auto-play.
	 * Nothing of this happens when no playlist exists yet; the playlist receiver covers that case
	 * later.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((EpisodeListAdapter) adapter).setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				if (pendingTrackIndex >= 0) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// As in setupAdapter, a pending index only plays when the service is stopped,
					// or paused on another playlist, and it is cleared either way.
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
						playTrack(pendingTrackIndex);
					}
					pendingTrackIndex = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
		public void onServiceDisconnected(ComponentName componentName) {
			audioBound = false;
		}
	};

	/**
	 * On connection, the shared cache database is chosen and this screen's cache file preloaded,
	 * the playback service is marked active if it holds this playlist, the adapter gets the cache
	 * and a reconcile pass starts.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// Set the main download database
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Podcast_1620301650_f234d320aa_cache.dat");

			// If the current playlist is playing, notify the audio service
			boolean updateServiceToken = audioService != null && playlist != null &&
					(playlist.isSameAs(audioService.getPlaylist()));
			if (updateServiceToken) {
				audioService.setActive(true);
			}
			// Notify adapter download service now bound
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}
		// The adapter drops its cache reference, so rows stop asking a service that is gone for
		// download states.
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheLoader = null;
			// Notify adapter download service no longer available
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Updates the seek bar and time label from the service position, showing 0:00 when the
	 * position is -1. It queues itself again every 1000 ms only while the service is playing, so a
	 * pause or stop ends the ticking until something posts it again.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							String timeText = TimeFormatter.formatTime(position);
							currentTimeView.setText(timeText);
						}
					}
					else {
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}

					// Requeue for another tick
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
			}
		}
	};
}

/*
 * Runs a podcast episode list screen: it shows the playlist in a RecyclerView and drives playback
 * through a bound AudioService, downloads through a bound AudioCacheService, and playlist load,
 * save and expand through the PlaylistManager service. The playlist is built directly from
 * resource arrays, or, when Playlist.isExpandable says so, arrives by broadcast from the manager,
 * which is given and returns lists through a static field. Binding is asynchronous, so the service
 * references stay null until the ServiceConnection callbacks set them, and the code null-checks
 * them throughout. onStart binds both services and registers four local broadcast receivers;
 * onStop saves, cancels the cache sync, unbinds and unregisters in a matching order. Context menu
 * entries carry the action in the group id and the track index in the item id, and track info goes
 * through dialog 3 (fetch with progress) and then dialog 2 (display).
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

import com.LanmeRo.Best.AudioService.PlaybackState;
import com.LanmeRo.Best.CacheItem.CacheState;
import com.LanmeRo.Best.Playlist.AdvanceReason;
import com.LanmeRo.Best.Playlist.ExpandMode;
import com.LanmeRo.Best.Playlist.RepeatMode;
import com.LanmeRo.Best.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

//podcast player activity java
public class Podcast_1620301690_7379fae2e6 extends AndromoActivity
    implements View.OnClickListener, EpisodeListAdapter.TrackClickListener, EpisodeListAdapter.ContextMenuListener {

	/**
	 * Static, so every instance of this activity shares it; populateContextMenu offers the
	 * download entries only while it is true.
	 */
	private static boolean allowDownloads = true;
	/**
	 * Prefix for the playlist key and for the fully qualified episode item class name handed to
	 * Playlist.PlaylistBuilder.
	 */
	private static final String className = "Podcast_1620301690_7379fae2e6";

	/**
	 * One helper shared by all instances; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static ActivityHelper navigationHelper = new ActivityHelper();

	/**
	 * -1 means not yet resolved; onCreate fills it from the theme, and it is passed to
	 * ResourceHelper.getAppName when share text falls back to the app name.
	 */
	int accentColor = -1;
	private int toolbarSwatch;
	private String statusText;

	/**
	 * Item whose track info dialog 3 is fetching; non-null means a fetch is due or running. It is
	 * saved in instance state, so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingItem = null;
	/**
	 * The running info task, kept so cancelling dialog 3 or destroying the activity can cancel it;
	 * set back to null when info arrives or the fetch fails.
	 */
	TrackInfoTask trackInfoTask = null;
	/**
	 * Holds the value a stream info task reported with error code -3 or -1; when isNewBadHtml
	 * finds a stream uri equal to it, dialog 3 shows empty station info instead of querying again.
	 */
	volatile String lastBadHtml = null;
	/**
	 * These six strings are the text shown in track info dialog 2; they are saved and restored
	 * with the instance state so a recreated dialog shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's ScrollView; read only in onSaveInstanceState while the
	 * dialog shows, reapplied by a post after layout, and reset to 0 whenever new info arrives.
	 */
	int infoScrollY;
	/**
	 * True while dialog 2 is visible; OK or cancel clears it. It gates filling the dialog in
	 * onPrepareDialog, and in onCreate it forces a playlist load with max age 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated once in onCreateDialog(2) and reused each time onPrepareDialog refills the dialog.
	 */
	private View infoView;
	/**
	 * Set only by audioConnection once the bind completes, and nulled in onDestroy; it stays set
	 * after an unbind, so audioServiceBound is the bound flag.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Bound and binding-in-progress flags: onStart binds only when both are false, and onStop
	 * unbinds when either is true so a bind still in flight is also undone.
	 */
	private boolean cacheBound, cacheBinding;
	private CacheSnapshot cacheMonitor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private Playlist playlist;
	/**
	 * Set while the framework retains state for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Non-null only while the options menu keeps the refresh item, which needs needsRefresh to be
	 * true.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the menu item existed;
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean progressRunning;
	/**
	 * When true and no specific track was asked for, track 0 starts once both playlist and service
	 * are ready; each consumer clears it so it fires at most once.
	 */
	private boolean autoPlayFirst;
	/**
	 * True when the resource arrays describe a list that must be expanded by the playlist manager;
	 * it selects the load, save and refresh paths in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether the options menu keeps the refresh item.
	 */
	private boolean needsRefresh;
	/**
	 * Context-menu share entry; shareMenuEnabled below controls the toolbar share item.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Ringtone request (1 ringtone, 2 notification, 3 alarm) and track index kept across the
	 * asynchronous permission flows; -1 means none, and every outcome resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	/**
	 * One Toast reused so rapid repeat-mode changes replace the shown text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	private int lastSeekPosition = -536870913;
	private int lastReportedPosition = -536870913;

	/**
	 * Audio-service pair with the same meaning as cacheBound and cacheBinding.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * Context menu groups 1 to 3 act only when their flag is set; nothing in this class sets them.
	 */
	private boolean ringtonePermissionPending = false;
	private boolean notificationPermissionPending = false;
	private boolean alarmPermissionPending = false;

	/**
	 * Wraps the play intent as a service PendingIntent. PendingIntents with equal intents and the
	 * same request code are matched, and with flags 0 the existing one comes back with its old
	 * extras, so callers pass a fresh RequestCodes.next() value to keep each track's extras.
	 */
	static PendingIntent buildServicePendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestId)
	{
		Intent intent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
		return PendingIntent.getService(context, requestId, intent, 0);
	}

	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
	{
		// Targets AudioService with the PLAY action; player type 2 is the same value this activity
		// sets on audioService everywhere.
		Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

		// Also pass the current playlist to the audio service:
		if ( playlist != null ) {
			// Only the playlist id travels in the intent; the service gets the list itself
			// elsewhere.
			intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
		}

		// Tell the audio service which Playlist Manager handles this list:
		intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1620301690_7379fae2e6_PlaylistManager.getActionPrefix());

		// Also pass title as extra string:
		if ( trackTitle != null && trackTitle.length() > 0 ) {
			// An empty or null title leaves the extra out rather than sending a blank one.
			intent.putExtra("com.LanmeRo.Best.extra.TITLE", trackTitle);
		}

		// The service gets a ready PendingIntent that starts the manager's load of the same JSON
		// file savePlaylist writes; a fresh request code keeps it from matching an earlier
		// PendingIntent.
		Intent loadPlaylistIntent = Podcast_1620301690_7379fae2e6_PlaylistManager.createLoadIntent(context, "Podcast_1620301690_7379fae2e6" + "_playlist.json");
		PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);
		intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

		return intent;
	}

	/**
	 * Builds the share line: title, then a parenthesised artist, album and date as far as each is
	 * present, then the uri, wrapped in listening_to. Example: title "Ep 5", artist "Ann", no
	 * album, year "2019" gives "Ep 5 (Ann, date) uri", with the date from DateParser formatted as
	 * an abbreviated date. Without a title only the uri is used; a null item gives listening_to
	 * with empty text.
	 */
	private String formatTrackDescription(AudioItem audioItem)
	{
		String trackDescription = "";

		// If track info is available, try to format it:
		if ( audioItem != null ) {
			if ( audioItem.title != null && audioItem.title.length() > 0 ) {
				trackDescription = audioItem.title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of artist, album and year is
				// non-empty, so a bare title gives "title uri".
				if ( hasArtist || hasAlbum || hasYear ) {
					trackDescription += " (";
					if ( hasArtist ) {
						trackDescription += artist;
						if ( hasAlbum ) {
							trackDescription += ", ";
							trackDescription += album;
						}
						if ( hasYear ) {
							trackDescription += ", ";
							trackDescription += DateUtils.formatDateTime(this, DateParser
									.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if ( hasAlbum ) {
						trackDescription += album;
						if ( hasYear ) {
							trackDescription += ", ";
							trackDescription += DateUtils.formatDateTime(this, DateParser
									.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if ( hasYear ) {
						trackDescription += DateUtils.formatDateTime(this, DateParser
								.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					trackDescription += ")";
				}
				// Separates the text from the uri appended next.
				if ( trackDescription.length() > 0 ) {
					trackDescription += " ";
				}
				trackDescription += audioItem.uri;
			}

			// Otherwise, fall back to the URL:
			else if ( audioItem.uri != null && audioItem.uri.length() > 0 ) {
				trackDescription = audioItem.uri;
			}
		}

		// The result always passes through the listening_to format string, even when the
		// description is empty.
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Stores the request first so the permission callbacks and onActivityResult can resume it.
	 * Without storage write permission it asks, with a rationale dialog if one was denied before,
	 * and returns; the answer arrives in onRequestPermissionsResult. With permission it maps 1, 2
	 * or 3 to the RingtoneManager type and calls setAsRingtone.
	 */
	private void setAsRingtoneWithPermission(int ringtoneType, int trackIndex)
	{
		pendingPermissionRequest = ringtoneType;
		pendingTrackIndex = trackIndex;
		if ( ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Check if should show rationale for the permission (has been denied previously):
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
				// Do an asynchronous request for permissions
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the stored ringtone type 1 to 3, which is
								// how onRequestPermissionsResult knows which sound to set.
								ActivityCompat.requestPermissions(Podcast_1620301690_7379fae2e6.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// The negative button and any other button drop the pending
								// request, as cancelling does.
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				// No rationale needed: the system dialog is requested directly, again with the
				// ringtone type as request code.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
			// Returns with the pending request kept; the permission result consumes it.
			return;
		}

		// A type outside 1 to 3 sets nothing but still clears the pending state below.
		switch (ringtoneType) {
		case 1:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Code 50 is the system write-settings screen opened by requestWriteSettingsPermission. On
	 * return it checks canWrite again and resumes the stored request, which may still go through
	 * the storage permission flow; if writing is still not allowed the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ( requestCode == 50 ) {
			if ( canWriteSettings() ) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					setAsRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		// Called for every request code so results not handled here still reach the base activity.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the playlist manager to load the saved JSON list if it is no older than maxAgeMillis;
	 * the answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver. The one-day value used by callers is 24 * 3600 * 1000 = 86,400,000
	 * ms.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.action.LOAD", null,
				this, Podcast_1620301690_7379fae2e6_PlaylistManager.class);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME",
				"Podcast_1620301690_7379fae2e6" + "_playlist.json");
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Persists the list through the playlist manager. The intent carries only the file name, so
	 * the list must be placed in the manager's static field before startService lets the service
	 * run.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.action.SAVE", null,
				Podcast_1620301690_7379fae2e6.this, Podcast_1620301690_7379fae2e6_PlaylistManager.class);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME",
				"Podcast_1620301690_7379fae2e6" + "_playlist.json");

		// Pass playlist via static field:
		Podcast_1620301690_7379fae2e6_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Applies a repeat mode in three places: the bound service, the local playlist so the UI
	 * reflects it at once, and the REPEAT_MODE key of a private preferences file storing the enum
	 * name. A toast shows only for a non-empty message, so the menu choices (null) stay silent
	 * while the repeat indicator announces each change.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage)
	{
		// Update through service:
		if ( audioService != null ) {
			audioService.setRepeatMode(mode);
		}

		// Update UI immediately:
		if ( this.playlist != null ) {
			this.playlist.repeatMode = mode;
		}

		// Save to internal preferences:
		SharedPreferences sp = getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", Context.MODE_PRIVATE);
		if ( sp != null ) {
			SharedPreferences.Editor spEditor = sp.edit();
			if ( spEditor != null ) {
				spEditor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously on the calling thread.
				spEditor.commit();
			}
		}

		// Show toast:
		if ( toastMessage != null && toastMessage.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null ) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Moves the playlist's current index first, then looks the item up in the adapter. Playback
	 * needs both an item and a bound service: the service gets this playlist, then a PLAY intent
	 * with the index and, when the cache has a saved position, a SEEK_TO extra. With no service
	 * bound only the index moves.
	 */
	private void playTrack(int playTrackIndex)
	{
		// Set the playlist track index that matches what we're going to play:
		if ( playlist != null ) {
			playlist.setCurrentIndex(playTrackIndex);
		}

		// Do a quick look-up for the audio item that corresponds to the track:
		AudioItem playAudioItem = null;
		// Requires recyclerView, which onCreate sets, and an adapter that is a EpisodeListAdapter.
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		if ( adapter != null ) {
			playAudioItem = adapter.getItem(playTrackIndex);
		}

		if ( playAudioItem != null && audioService != null ) {
			// Get current playlist state to ensure consistency when we send intent:
			audioService.setPlaylist(playlist);

			// Marks the service as driven by this player type before it is made active.
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					Podcast_1620301690_7379fae2e6.this, audioService.getClass());
			intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", playTrackIndex);

			// Try to get cached location:
			int seekToPosition = -1;
			// A negative saved progress means none, so the extra is left out and the track starts
			// from the beginning.
			if ( audioCacheService != null ) {
				seekToPosition = audioCacheService.getProgress(playAudioItem.uri);
				if ( seekToPosition >= 0 ) {
					intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekToPosition);
				}
			}

			startService(intent);
			// Dropped so setStatusText looks the view up again the next time it writes.
			titleView = null;

			// Binds with the same intent when not yet bound, so audioConnection runs once the
			// service exists.
			if ( !audioServiceBound ) {
				audioServiceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Takes a RingtoneManager type, not the 1 to 3 codes. Checks run in order: external storage
	 * mounted, playlist present, index valid, item not a live stream, and for TYPE_RINGTONE a
	 * phone radio. Each failure shows its own toast; success hands the item, playlist folder and
	 * type to SetRingtoneService.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		if ( isExternalStorageMounted() ) {
			if ( playlist != null ) {
				AudioItem selectedAudioItem = null;

				// Get current track info:
				if ( playlist.isValidIndex(trackIndex) ) {
					selectedAudioItem = playlist.getItem(trackIndex);
				}

				// If track info is available, try to get the file:
				if ( selectedAudioItem != null ) {
					if ( selectedAudioItem.type.isLiveStream() ) {
						String typeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(Podcast_1620301690_7379fae2e6.this,
								getString(R.string.unable_to_set_live_stream, typeName),
								Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone type needs telephony; notification and alarm sounds
						// are still set on devices without it.
						if ( !hasTelephony() &&
								ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
							Toast.makeText(Podcast_1620301690_7379fae2e6.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(Podcast_1620301690_7379fae2e6.this,
									SetRingtoneService.class);
							intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
							intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Podcast_1620301690_7379fae2e6.this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast_1620301690_7379fae2e6.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(ringtoneType);

			Toast.makeText(Podcast_1620301690_7379fae2e6.this,
					getString(R.string.unable_to_set_no_external_storage, typeName),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Label for a RingtoneManager type, used in toasts; any other value throws
	 * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	/**
	 * Lower-cases the type name and appends a suffix: "Podcast" gives "podcast_event".
	 */
	private static String buildAnalyticsEventName()
	{
		String eventName = "Podcast".toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Rebuilds the list from the resource arrays through the playlist manager. A list with no
	 * items is passed in the static field together with the array resource ids, and
	 * SAVE_AFTER_EXPANDING makes the manager write the JSON file afterwards. The PLAYLIST_EXPANDED
	 * broadcast then replaces this.playlist, and refresh progress shows until that broadcast or an
	 * ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast_1620301690_7379fae2e6_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same key, modes and item class as the list onCreate builds from resources, so either
		// path yields a list configured the same way.
		builder.key = className + "/" + "podcast_playlist_20";
		builder.expandMode = ExpandMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.itemClassName = "com.LanmeRo.Best." + className + "_Episode";
		Playlist playlist = builder.build();

		Podcast_1620301690_7379fae2e6_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast_1620301690_7379fae2e6_track_files);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast_1620301690_7379fae2e6_track_titles);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast_1620301690_7379fae2e6_track_descriptions);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast_1620301690_7379fae2e6_track_types);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME",
				"Podcast_1620301690_7379fae2e6" + "_playlist.json");
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Opens the episode screen for a row; a negative index is ignored. Only the index travels in
	 * the intent, so the playlist goes through the manager's static field; CLEAR_TOP brings back
	 * an existing instance instead of stacking another, and the launch runs after the interstitial
	 * through ActivityLauncher.
	 */
	@Override
	public final void onTrackClick(int index)
	{
		if ( index < 0 ) {
			return;
		}

		Intent intent = new Intent(this, Podcast_1620301690_7379fae2e6_Episode.class);

		// If the activity already exists in the activity stack, resume it with its current
		// state, otherwise create a new one:
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("TRACK_INDEX", index);

		// Pass playlist via static field:
		Podcast_1620301690_7379fae2e6_PlaylistManager.setCurrentPlaylist(playlist);

		// Show ad, then launch:
		AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Each entry's group id names the action that onContextItemSelected performs, and its item id
	 * is the track index. Remote items not yet in the cache get download, cancel, stream and
	 * playback entries; local or cached items get play, pause, stop, rewind and delete. Without a
	 * bound cache service only the header, share and track info are added; an invalid index or
	 * missing playlist adds nothing.
	 */
	@Override
	public final void populateContextMenu(ContextMenu contextMenu, int index)
	{
		if ( playlist != null && playlist.isValidIndex(index) ) {
			AudioItem selectedItem = playlist.getItem(index);

			// Get current track info:
			if ( selectedItem != null ) {
				contextMenu.setHeaderTitle(selectedItem.title);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ( audioCacheService != null ) {
				// Decides between the not-yet-cached remote branch and the local-or-cached branch
				// below.
				if ( selectedItem != null && selectedItem.isRemote() && !selectedItem.isLocal() &&
						!audioCacheService.isAvailable(selectedItem.uri) ) {
					if (allowDownloads) {
						// Download List:
						String url = selectedItem.uri;
						CacheState cacheState;
						// Download is offered unless the item is already queued, downloading,
						// downloaded or playing; download-and-play is also hidden while it
						// streams.
						boolean enableDownload = audioCacheService != null &&
								(cacheState = audioCacheService.getStatus(url)) != CacheState.QUEUED &&
								cacheState != CacheState.DOWNLOADING &&
								cacheState != CacheState.DOWNLOADED &&
								cacheState != CacheState.PLAYING;
						if (enableDownload) {
							if (audioCacheService.getStatus(selectedItem.uri) != CacheState.STREAMING) {
								contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}
							contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}

					// Cancel Download List:
					String url = selectedItem.uri;
					// Cancel appears only while the download is in progress.
					boolean enableCancelDownload = audioCacheService != null &&
							audioCacheService.getStatus(url) == CacheState.DOWNLOADING;
					if ( enableCancelDownload ) {
						contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}

					// Streaming List:
					url = selectedItem.uri;
					CacheState streamState;
					// Stream is hidden while the item streams, downloads, is downloaded or plays.
					boolean enableStream = audioCacheService != null &&
							(streamState = audioCacheService.getStatus(url)) != CacheState.STREAMING &&
							streamState != CacheState.DOWNLOADING &&
							streamState != CacheState.DOWNLOADED &&
							streamState != CacheState.PLAYING;
					if ( enableStream ) {
						contextMenu.add(14, index, 0, R.string.audio_context_menu_stream);
					}

					// Pause/stop/rewind List:
					boolean isCurrentTrack = audioService != null &&
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					// Pause and stop need the service to be playing this playlist with this row as
					// current; rewind also needs a position past 0.
					if ( isCurrentTrack && audioService.isPlaying() ) {
						contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					if ( isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()) ) {
						contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
						if ( audioService != null && audioService.getPosition() > 0 ) {
							contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if ( audioCacheService.getProgress(selectedItem.uri) > 0 ) {
						// For any other row, rewind is offered when the cache holds a saved
						// position past 0.
						contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}

				} else {
					// Play/resume/pause/stop/rewind List:
					boolean currentPlaylistPlaying = audioService != null &&
							playlist.isSameAs(audioService.getPlaylist());
					boolean isCurrentPlaylistPlaying =
							currentPlaylistPlaying && playlist.isCurrentIndex(index);
					PlaybackState state = playlist.playbackState;
					// Play is shown unless this exact row is current and the playlist's recorded
					// state is Playing.
					boolean enablePlay = !isCurrentPlaylistPlaying ||
							state != PlaybackState.Playing;
					if ( enablePlay ) {
						contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
					}
					if ( isCurrentPlaylistPlaying ) {
						// Pause is also offered while the track is still preparing.
						boolean enablePause = state == PlaybackState.Playing ||
								state == PlaybackState.Preparing;
						if ( enablePause ) {
							contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						boolean enableStop = state != PlaybackState.Stopped;
						if ( enableStop ) {
							contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
						}
						boolean enableRewind = audioService != null &&
								audioService.getPosition() > 0;
						if ( enableRewind ) {
							contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						// When another list or row is current, rewind depends only on the saved
						// position in the cache.
						boolean enableRewind = audioCacheService.getProgress(selectedItem.uri) > 0;
						if ( enableRewind ) {
							contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}

					// Delete Cache List:
					boolean enableDelete = selectedItem != null &&
							audioCacheService.isAvailable(selectedItem.uri);
					// Delete needs a cached copy of the item.
					if ( enableDelete ) {
						contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share List:
			if ( shareEnabled ) {
				// Share and track info are added for every valid row, with or without the cache
				// service.
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			// Track info (group 6), which onContextItemSelected handles.
			contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * Created during construction on the main thread, so runnables posted to it run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick toggles the current-time view between visible and invisible; blinkVisible carries
	 * the phase between ticks.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if ( currentTimeView != null ) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	/**
	 * Shows the service's position on the seek bar and as text, with "0:00" when the position is
	 * -1. It re-posts itself every 1000 ms only while the service is playing, so after a pause or
	 * stop it must be posted again to resume.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int progress;
					progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(progress));
						}
					} else {
						seekBar.setProgress(progress);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Takes the service from the binder and reconciles playlists: an empty service list receives
	 * ours, an equal list replaces our instance so index and state follow the service, and a
	 * different list is left alone. Then it starts a cache sync and runs the one-shot autoplay,
	 * and finally refreshes the options menu so goto_current_track can appear.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioServiceBound = true;

			if ( playlist != null && audioService != null ) {
				// Only replace the service's playlist if it has none:
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else {
					// Adopting the service's instance keeps the activity, adapter and service
					// pointing at one object.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// To make sure that UI displays cache information as soon as possible,
				// trigger a cache sync now:
				cacheSyncTask = new CacheSyncTask();
				if ( cacheSyncTask != null ) {
					cacheSyncTask.execute(new Void[0]);
				}

				// If we're to start playing a particular track,
				if ( autoPlayTrack >= 0 ) {
					// Autoplay starts only when the service is stopped, or paused on another
					// playlist, so a track paused on this list is not restarted.
					boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
					if ( audioService.isStopped() ||
							audioService.isPaused() && !playlistMatches ) {
						playTrack(autoPlayTrack);
					}
					// Make sure we don't repeat this accidentally:
					autoPlayTrack = -1;
					// Both requests are cleared even when nothing was started.
					autoPlayFirst = false;
				}

				// If we're to automatically play the first item in the list (without any other info),
				else if ( autoPlayFirst ) {
					playTrack(0);
					// Make sure we don't repeat this accidentally:
					autoPlayFirst = false;
				}
			}

			// Since we've now retrieved the audio service, we may need to turn on/off control icons:
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * Hands the cache service to the adapter and preloads this activity's cache file; a LOADED
	 * broadcast naming either cache file triggers another sync once loading finishes.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// Start preloading the cache contents, in case it was stored:
			audioCacheService.setCurrentFile("audio_cache.dat");
			// The shared audio_cache.dat becomes the current file while this activity's own cache
			// file is read in.
			audioCacheService.preload("Podcast_1620301690_7379fae2e6_cache.dat");

			// The audio service is made active only when it already plays this playlist.
			if ( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) ) {
				audioService.setActive(true);
			}
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setCache(audioCacheService);
			}

			// To make sure that UI displays cache information as soon as possible,
			// trigger a cache sync now:
			cacheSyncTask = new CacheSyncTask();
			if ( cacheSyncTask != null ) {
				cacheSyncTask.execute(new Void[0]);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// The adapter loses the cache so rows stop showing cache state from a service that is
			// gone.
			cacheBound = false;
			cacheMonitor = null;
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setCache(null);
			}
		}
	};

	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private int displayRotation = -1;
	/**
	 * Track asked for by the launching intent, -1 for none; consumed once by whichever of
	 * refreshAdapter and onServiceConnected first sees both a playlist and the service.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1620301690_7379fae2e6_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability is decided by the shared helper for the "material" style.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int initialSwatchLightBackResId, int initialSwatchDarkBackResId)
	{
		// -1 means no light-background swatch was supplied, and the previous value stays.
		if ( initialSwatchLightBackResId != -1 ) {
			toolbarSwatch = initialSwatchLightBackResId;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Restores saved UI state, then takes one of three playlist paths: if the manager is already
	 * loading or expanding, no new request is sent and its broadcast will deliver the list; an
	 * expandable list is loaded from the saved JSON; otherwise the list is built straight from the
	 * resource arrays and the adapter attached.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1620301690_7379fae2e6_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager:
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( accentColor == -1 ) {
			accentColor = ResourceHelper.getThemeColor(this);
		}

		boolean gettingTrackInfo = false;

		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Every key read here must match the one onSaveInstanceState writes, including this
			// one.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a track info fetch was under way before recreation.
			gettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null ) {
				setStatusText(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if ( intent != null ) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		if ( Podcast_1620301690_7379fae2e6_PlaylistManager.isLoadingOrExpanding(this) ) {
			if ( savedInstanceState == null ) {
				// A fresh start sets both flags from the resources; after recreation the restored
				// values are kept.
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301690_7379fae2e6_track_types, R.array.Podcast_1620301690_7379fae2e6_track_files);
			} // else retain previous states

			// Only expanding shows refresh progress; a plain load does not.
			if ( Podcast_1620301690_7379fae2e6_PlaylistManager.isExpanding(this) ) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301690_7379fae2e6_track_types, R.array.Podcast_1620301690_7379fae2e6_track_files);
			if ( playlistExpandable ) {
				needsRefresh = true;
				// Max age 0 when track info is showing or being fetched, otherwise one day,
				// 86,400,000 ms.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 24*3600*1000L);
			} else {
				// Create playlist in the usual way:
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = className + "/" + "podcast_playlist_20";
				builder = builder.withResources(this, R.array.Podcast_1620301690_7379fae2e6_track_files, R.array.Podcast_1620301690_7379fae2e6_track_titles, R.array.Podcast_1620301690_7379fae2e6_track_descriptions, R.array.Podcast_1620301690_7379fae2e6_track_types);
				builder.expandMode = ExpandMode.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = RepeatMode.OFF;
				builder.itemClassName = "com.LanmeRo.Best." + className + "_Episode";
				playlist = builder.build();

				// Do this after the playlist has been built:
				refreshAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads the banner once at creation; onDelayedAdLoad loads it again when the base class
		// calls it.
		AdManager.loadBanner(this, contentAdLayout);

		// The current rotation is recorded in displayRotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null ) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	/**
	 * Attaches the list to the RecyclerView: a new EpisodeListAdapter on first call, otherwise the
	 * existing adapter gets the new playlist and, if bound, the cache. It then restores the scroll
	 * position and, when the service is already bound, runs the same one-shot autoplay rules as
	 * audioConnection, here also for autoPlayFirst.
	 */
	private void refreshAdapter()
	{
		// Called from broadcasts as well as onCreate; with no view there is nothing to attach.
		if ( recyclerView == null ) {
			return;
		}

		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(new EpisodeListAdapter(this,
					this, // on details/preview click listener
					this, // on context menu create listener
					playlist,
					audioCacheService,
					R.layout.podcast_list_row_podcast_1620301690_7379fae2e6)
			);
		} else {
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist(playlist);
				if ( audioCacheService != null ) {
					adapter.setCache(audioCacheService);
				}
			}
		}

		restoreListScroll();

		if ( playlist != null && audioService != null ) {
			// If a specific track has been requested,
			if ( autoPlayTrack >= 0 ) {
				boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
				// Same rule as in audioConnection: start only when stopped, or paused on another
				// playlist.
				if ( audioService.isStopped() ||
						audioService.isPaused() && !playlistMatches ) {
					// Automatically start playing it:
					playTrack(autoPlayTrack);
				}
				// Make sure we don't repeat this accidentally:
				autoPlayTrack = -1;
				autoPlayFirst = false;
			}

			// If we're to automatically play the first item in the list (without any other info),
			else if ( autoPlayFirst ) {
				boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
				if ( audioService.isStopped() ||
						audioService.isPaused() && !playlistMatches ) {
					// Automatically start playing it:
					playTrack(0);
				}

				// Make sure we don't repeat this accidentally:
				autoPlayFirst = false;
			}
		}
	}

	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if ( shuffleMode == null ) {
			shuffleMode = playlist != null ? playlist.shuffleMode :
				(audioService != null ? audioService.getShuffleMode() :
					ShuffleMode.SEQUENTIAL);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row saved by saveListState in this activity's own preferences, or to row 0
	 * when none was saved.
	 */
	private void restoreListScroll()
	{
		// Restore scroll position:
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if ( sp != null ) {
			int listIndex = sp.getInt("listIndex", 0);
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (none fully visible) mapped to 0, together with
	 * the playlist's playback state name and current index. Nothing is saved before the layout
	 * manager exists.
	 */
	private void saveListState()
	{
		int listIndex = 0;
		if ( layoutManager != null ) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 ) {
				listIndex = 0;
			}
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if ( sp != null ) {
				SharedPreferences.Editor editor = sp.edit();
				if ( editor != null ) {
					editor.putInt("listIndex", listIndex);

					// Also save player state:
					if ( playlist != null ) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Caches the text so onSaveInstanceState can keep it, and looks the title view up lazily
	 * because onStop and playTrack drop it.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if ( titleView == null ) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if ( titleView != null ) {
			titleView.setText(text);
		}
	}

	/**
	 * True when the service holds this playlist, whether or not it is actually playing.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no write-settings permission, so writing counts as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Writes the keys onCreate reads back. The info dialog's scroll offset is captured only while
	 * that dialog is showing, otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if ( pendingItem != null ) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ( showingTrackInfo && infoView != null ) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if ( scrollView != null ) {
				infoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
		bundle.putBoolean("NeedRefreshAction", needsRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining state; onPause resets it.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the list menu; share shows as an always-visible toolbar icon or is removed. The
	 * refresh item exists only when needsRefresh is set, and a progress request made before it
	 * existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if ( shareMenuEnabled ) {
			MenuItem share = menu.findItem(R.id.share);
			if ( share != null ) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Set icon:
				if ( share != null ) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if ( needsRefresh ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Now that the item exists, a deferred progress request can expand it.
			if ( progressRunning ) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set menu item visibility:
		MenuItem item = menu.findItem(R.id.goto_current_track);
		// goto_current_track is visible only when the service holds this playlist and it has a
		// current index.
		if ( item != null ) {
			boolean enabled = false;
			if ( playlist != null && audioService != null ) {
				boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
				int audioTrackIndex = playlist.getCurrentIndex();
				if ( playlistMatches && audioTrackIndex != -1 ) {
					enabled = true;
				}
			}
			item.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Expands the refresh item as a progress view; if the menu is not built yet, it records the
	 * request so onCreateOptionsMenu can show it.
	 */
	private void showRefreshProgress()
	{
		if ( refreshMenuItem != null ) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		} else {
			// Start the progress once the menu item exists:
			progressRunning = true;
		}
	}

	/**
	 * Clears any deferred request too, so a later menu rebuild shows no progress.
	 */
	private void hideRefreshProgress()
	{
		if ( refreshMenuItem != null ) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	/**
	 * Ends the fetch state at once, then on the handler removes the progress dialog, fills the
	 * info fields and shows dialog 2. Metadata other than the StationInfo.empty() object (compared
	 * by reference) adds the song title after two line breaks, for example "Live" and "Tune" give
	 * "Live", a blank line, then "Tune", plus lines for status, listeners and bitrate. Artist,
	 * album and year are blanked.
	 */
	private void showTrackInfo(final AudioItem trackItem, final StationInfo metadata)
	{
		pendingItem = null;
		trackInfoTask = null;

		if ( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);
					String lineSep = System.getProperty("line.separator");
					if ( metadata != null && metadata != StationInfo.empty() ) {
						if ( metadata.getSongTitle().length() > 0 ) {
							trackInfoTitle = trackItem.title + lineSep + lineSep + metadata.getSongTitle();
						} else {
							trackInfoTitle = trackItem.title;
						}
						trackInfoShoutcast =
								getString(metadata.status != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) +
								lineSep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
								lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
								lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
								lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;

					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml; null is never new.
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument; cancelling
		// goes to the separate cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the request, then explains why write-settings access is needed; OK opens the system
	 * screen for this package with request code 50, which onActivityResult handles, and any other
	 * outcome drops the request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
	{
		pendingPermissionRequest = ringtoneType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.LanmeRo.Best"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Handles the toolbar items; anything not handled goes to the base class. Repeat choices need
	 * a playlist. The share text comes from the active service (now-playing text plus the current
	 * item's uri), else from the playlist's current item, else names the app.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			if ( playlist != null ) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if ( playlist != null ) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if ( playlist != null ) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			ShuffleMode modeChangedOff = ShuffleMode.SEQUENTIAL;
			break;
		case R.id.shuffle_mode_on:
			ShuffleMode modeChangedOn = ShuffleMode.SHUFFLE;
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		case R.id.refresh:
			// Save position in list so that we can return to it when done:
			saveListState();
			// Position is saved before expanding so the list can scroll back to it after the new
			// list arrives.
			expandPlaylist();
			buildAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if ( audioService != null ) {
				startService(new Intent(audioService.getStopAction(), null,
						Podcast_1620301690_7379fae2e6.this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			if ( playlist != null && audioService != null ) {
				boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
				int audioTrackIndex = playlist.getCurrentIndex();
				// A match opens the episode screen; the break inside the block skips the toast
				// below.
				if ( playlistMatches && audioTrackIndex != -1 ) {
					Intent intent = new Intent(Podcast_1620301690_7379fae2e6.this, Podcast_1620301690_7379fae2e6_Episode.class);

					// If the activity already exists in the activity stack, resume it with its current
					// state, otherwise create a new one:
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					intent.putExtra("TRACK_INDEX", audioTrackIndex);

					// Pass playlist via static field:
					Podcast_1620301690_7379fae2e6_PlaylistManager.setCurrentPlaylist(playlist);

					startActivity(intent);
					handled = true;
					break;
				}
			}
			// Reached whenever the service does not hold this playlist or it has no current track.
			Toast.makeText(Podcast_1620301690_7379fae2e6.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			// Share what the user is listening to:
			String shareText = "";
			// The now-playing text is skipped when it is empty or equals the no_track placeholder.
			if ( audioService != null && audioService.isActive() ) {
				String trackText = audioService.getNowPlayingText();
				if ( trackText != null && trackText.length() > 0 &&
						!trackText.equals(getString(R.string.no_track)) ) {
					shareText = getString(R.string.listening_to, trackText);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if ( audioItem != null ) {
					if ( shareText.length() > 0 ) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else {
				if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
					shareText = formatTrackDescription(playlist.getCurrentItem());
				}
			}

			// Fallback when neither the service nor the playlist gave any text.
			if ( shareText.length() == 0 ) {
				shareText = getString(R.string.listening_to,
						ResourceHelper.getAppName(this, accentColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		}

		return !handled ? super.onOptionsItemSelected(item) : true;
	}

	/**
	 * Reads the player type, binds the audio service with a START intent, and starts and then
	 * binds the cache service so it keeps running after onStop unbinds. If the cache is still
	 * bound it only reloads the cache files. Each receiver is registered only when its field is
	 * null, and onStop nulls them after unregistering, so registrations stay paired.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);

		if ( !audioServiceBound && !audioServiceBinding ) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.LanmeRo.Best.audio.action.START", null, Podcast_1620301690_7379fae2e6.this,
					AudioService.class);
			intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service (or just preload the old one, since it stays running):
		if ( !cacheBound && !cacheBinding ) {
			// Bound through the application context with BIND_IMPORTANT; onStop undoes it with the
			// matching unbind.
			cacheBinding = true;
			Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null,
					Podcast_1620301690_7379fae2e6.this.getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if ( cacheBound && audioCacheService != null ) {
			// Already bound: reload the shared and per-activity cache files directly.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Podcast_1620301690_7379fae2e6_cache.dat");
		}

		if ( cacheReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
			// All receivers go through LocalBroadcastManager, so they see only broadcasts sent
			// inside this app process.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		if ( audioServiceReceiver == null ) {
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

		if ( setRingtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if ( playlistManagerReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stores the visible row and playback state on every pause.
		saveListState();
		retainingConfig = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Only expandable lists react: an EXPANDED manager status triggers a new expansion, a SAVED
	 * status a load with a one-day max age, and any other status nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if ( playlistExpandable ) {
			AdManager.refresh();
			PlaylistStatus status = Podcast_1620301690_7379fae2e6_PlaylistManager.getStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist(24 * 3600 * 1000L);
			}
		}
	}

	/**
	 * Teardown order: save the list unless the manager is already saving or expanding, cancel the
	 * cache sync, unbind audio, detach the cache from the adapter, ask the cache to save while the
	 * reference still exists, unbind the cache and null it, unregister all receivers, drop cached
	 * views, and collapse refresh progress.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if ( playlistExpandable && !Podcast_1620301690_7379fae2e6_PlaylistManager.isSavingOrExpanding(this) ) {
			savePlaylist();
		}

		// If there is a cache sync task running,
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from service:
		if ( audioServiceBound || audioServiceBinding ) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		if ( adapter != null ) {
			adapter.setCache(null);
		}

		// Must run before audioCacheService is set to null a few lines below.
		AudioCacheService.requestSave(this, audioCacheService);

		if ( cacheBound || cacheBinding ) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		if ( cacheReceiver != null ) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if ( audioServiceReceiver != null ) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null ) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null ) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The views are looked up again on next use.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Cancels any running info fetch so its callback does not reach a destroyed activity, and
	 * drops the service reference.
	 */
	@Override
	public void onDestroy() {
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Play sends the playlist's current index (0 without a playlist) to the service. Previous and
	 * next go through the service when it holds this playlist; otherwise they only move the local
	 * index and redraw, or warn when there is no playlist. The repeat indicator cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if ( view != null ) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist before the PLAY intent so the index refers to
					// the right list.
					audioService.setPlaylist(playlist); // Make sure we have the latest background playlist
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							Podcast_1620301690_7379fae2e6.this, audioService.getClass());
					playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					buildAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							Podcast_1620301690_7379fae2e6.this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							Podcast_1620301690_7379fae2e6.this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							Podcast_1620301690_7379fae2e6.this, audioService.getClass()));
				} else if ( playlist != null ) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast_1620301690_7379fae2e6.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null,
							Podcast_1620301690_7379fae2e6.this, audioService.getClass()));
				} else if ( playlist != null ) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast_1620301690_7379fae2e6.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if ( getShuffleMode() == ShuffleMode.SEQUENTIAL ) {
					ShuffleMode newMode = ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle through modes with clicks on this icon:
				RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
				// A missing playlist or repeat mode counts as OFF, so the first click selects
				// ONE_TRACK.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the track index set by populateContextMenu and the group id picks the action;
	 * an index of -1 or an unknown group goes to the base class, and every handled group returns
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if ( index != -1 ) {
			switch (item.getGroupId()) {
			case 3: // set as alarm
				if ( alarmPermissionPending ) {
					if (canWriteSettings()) {
						setAsRingtoneWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 13: // cancel download
				if ( playlist != null && audioCacheService != null ) {
					AudioItem selectedItem = playlist.getItem(index);
					if ( selectedItem != null ) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 11: // download and play
				if ( playlist != null ) {
					AudioItem selectedItem = playlist.getItem(index);
					if ( selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream() ) {
						// A new request code per download keeps each track's play PendingIntent
						// separate, as buildServicePendingIntent requires.
						int requestCode = RequestCodes.next();
						PendingIntent intent = buildServicePendingIntent(this, playlist, index,
								selectedItem.title, requestCode);
						if ( intent != null ) {
							if ( audioCacheService != null ) {
								audioCacheService.enqueueDownload(selectedItem.uri, false, true, intent);
							} else {
								// Without a bound cache service the download is requested by
								// intent, with the play PendingIntent passed as the autoplay
								// action.
								Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", intent);
								startService(downloadIntent);
							}
							buildAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // download
				if ( playlist != null ) {
					AudioItem selectedItem = playlist.getItem(index);
					if ( selectedItem != null && selectedItem.isRemote() ) {
						if ( !selectedItem.type.isLiveStream() ) {
							// Live streams cannot be downloaded and are skipped; otherwise the
							// bound service is used, or an intent starts it.
							if ( audioCacheService == null ) {
								Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								audioCacheService.startDownload(selectedItem.uri, false);
							}
						}
					}
				}
				break;
			case 15: // play
				playTrack(index);
				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 2: // set as notification sound
				if ( notificationPermissionPending ) {
					if (canWriteSettings()) {
						setAsRingtoneWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 16: // pause
				// Pause acts only when the service holds this playlist and this row is current.
				if ( audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getPauseAction(), null,
							Podcast_1620301690_7379fae2e6.this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18: // rewind
				// For the current track the service seeks to 0 and the saved position is cleared;
				// for any other row only the cache's saved position is cleared, which needs the
				// cache service. The list is redrawn only when one of these happened.
				if ( audioService != null && playlist != null ) {
					boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
					boolean handled = false;
					if ( playlistMatches && playlist.isCurrentIndex(index) ) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if ( audioCacheService != null ) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						handled = true;
					} else if ( audioCacheService != null ) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						handled = true;
					}
					if ( handled ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 1: // set as ringtone
				if ( ringtonePermissionPending ) {
					if (canWriteSettings()) {
						setAsRingtoneWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 19: // delete cached file
				if ( playlist != null ) {
					AudioItem selectedItem = playlist.getItem(index);
					if ( selectedItem != null ) {
						// Deleted through the bound service when present, otherwise by a DELETE
						// intent that starts it.
						if ( audioCacheService != null ) {
							audioCacheService.deleteCache(selectedItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			case 4: // share
				if ( shareEnabled ) {
					Intent intent = null;
					if ( playlist != null ) {
						AudioItem selectedItem = playlist.getItem(index);
						if ( selectedItem != null ) {
							String trackText = formatTrackDescription(selectedItem);
							// formatTrackDescription returns text built from listening_to, so this
							// fallback applies only if that text comes out empty.
							if ( trackText.length() == 0 ) {
								trackText = getString(R.string.listening_to,
										ResourceHelper.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if ( intent != null ) {
						startActivity(intent);
					}
				}
				break;
			case 17: // stop
				if ( audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getStopAction(), null,
							Podcast_1620301690_7379fae2e6.this, audioService.getClass());
					startService(intent);
				}
				break;
			case 14: // stream
				playTrack(index);
				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 6: // track info
				if ( playlist != null ) {
					AudioItem selectedItem = playlist.getItem(index);
					if ( selectedItem != null ) {
						// Stores the item for dialog 3; its onPrepareDialog starts the fetch.
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the dialogs for showDialog: 3 is an indeterminate progress dialog whose cancel aborts
	 * the fetch, and 2 shows the inflated info layout, where OK or cancel clears showingTrackInfo.
	 * Dialog 3 is removed rather than dismissed so it is created fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
		case 3:
			// Progress while getting track info:
			ProgressDialog progressDialog = new ProgressDialog(Podcast_1620301690_7379fae2e6.this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancel does something only while a task is running; with no task the dialog
					// simply closes.
					if ( trackInfoTask != null ) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		case 2:
			// Track info:
			infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	// Runs on every showDialog, so the content is refilled each time the dialog is shown.
    	super.onPrepareDialog(id, dialog);

    	switch (id) {
			case 2: {
				// Each section below shows its heading, divider and text when the value is
				// non-empty and hides all three with GONE otherwise, so empty fields take no
				// space.
				if (showingTrackInfo && infoView != null) {
					TextView infoText = (TextView) infoView.findViewById(R.id.title_text);
					if (infoText != null) {
						// An empty title shows the track_has_no_title string instead of a blank
						// line.
						infoText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View infoHeading = infoView.findViewById(R.id.artist_heading);
					View infoLine = infoView.findViewById(R.id.artist_line);
					infoText = (TextView) infoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.VISIBLE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(trackInfoArtist);
							infoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.GONE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}

					infoHeading = infoView.findViewById(R.id.album_heading);
					infoLine = infoView.findViewById(R.id.album_line);
					infoText = (TextView) infoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.VISIBLE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(trackInfoAlbum);
							infoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.GONE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}

					infoHeading = infoView.findViewById(R.id.year_heading);
					infoLine = infoView.findViewById(R.id.year_line);
					infoText = (TextView) infoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.VISIBLE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(trackInfoYear);
							infoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.GONE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}

					infoHeading = infoView.findViewById(R.id.shoutcast_heading);
					infoLine = infoView.findViewById(R.id.shoutcast_line);
					infoText = (TextView) infoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.VISIBLE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(trackInfoShoutcast);
							infoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.GONE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}

					infoHeading = infoView.findViewById(R.id.description_heading);
					infoLine = infoView.findViewById(R.id.description_line);
					infoText = (TextView) infoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.VISIBLE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(trackInfoDescription);
							infoText.setVisibility(View.VISIBLE);

							// Post this so that it occurs after layout:
							final ScrollView scrollView =
									(ScrollView) infoView.findViewById(R.id.scrollview);
							// Scrolling is posted so it runs after layout, when the text's height
							// is known and the saved offset can be reached.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					} else {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.GONE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Starts the fetch for the pending item. Live streams query the stream unless its uri
			// matches lastBadHtml, in which case empty info shows at once. Assets read tags
			// through an asset file descriptor, other items through RemoteInfoTask on the uri.
			// With no pending item the progress dialog is only removed.
			case 3: {
				final AudioItem audioItem = pendingItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// Live streams: ask the stream for its metadata
						if (isNewBadHtml(audioItem.uri)) {
							pendingItem = audioItem;
							StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {
								@Override
								public void onStationInfo(StationInfo result)
								{
									showTrackInfo(audioItem, result);
								}

								@Override
								public void onError(String html, int code)
								{
									// Codes -3 and -1: the stream has no status page; the task
									// then reports empty station info.
									if (code == -3 || code == -1) {
										// Only these codes are remembered, so other failures are
										// tried again next time.
										lastBadHtml = html;
									}
								}
							};
							// Kept in trackInfoTask so the progress dialog's cancel can stop it.
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{ audioItem.uri });
						}
						else {
							showTrackInfo(audioItem, StationInfo.empty());
						}
					} else {
						pendingItem = audioItem;
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								// The file's tags fill artist, album and year; null blanks them.
								pendingItem = null;
								trackInfoTask = null;
								removeDialog(3);
								trackInfoTitle = audioItem.title;
								trackInfoArtist = info != null ? info.artist : "";
								trackInfoAlbum = info != null ? info.album : "";
								trackInfoYear = info != null ? info.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description;
								infoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};
						if (audioItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;
							try {
								String assetName = audioItem.uri;
								String assetFolder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder prefixes the asset path: folder
								// "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
								if (assetFolder != null && !"".equals(assetFolder)) {
									assetName = assetFolder + "/" + assetName;
								}
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetName);
								assetInfoTask.execute(new AssetFileDescriptor[]{ assetFileDescriptor });
							} catch (IOException ex) {
								ex.printStackTrace();
								// On a failed open the fetch state is cleared and info shows
								// without tags through the same empty-metadata path used for
								// streams.
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											showTrackInfo(audioItem, StationInfo.empty());
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{ audioItem.uri });
						}

					}
				}
				else {
					// Posted so the dialog is removed after the current prepare call returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
    }

	/**
	 * Codes 1 to 3 are the ringtone types used as request codes; a grant sets the sound for the
	 * stored track. Whatever the code or result, the pending request is cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Reacts to cache service broadcasts: a status change redraws the list, a deletion toasts only
	 * when the uri belongs to this playlist, loading of either cache file starts a sync and
	 * redraws, and a non-empty error message is shown.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action) ) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ) {
				String url = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ( url != null && url.length() > 0 ) {
					if ( playlist != null ) {
						playlist.indexOfUri(url);
					}
				}
			} else if ( "com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action) ) {
				String url = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ( url != null && url.length() > 0 ) {
					if ( playlist != null ) {
						if ( playlist.indexOfUri(url) != -1 ) {
							Toast.makeText(Podcast_1620301690_7379fae2e6.this,
									R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ( "com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action) ) {
				String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
				if ( filename != null &&
						(filename.equals("audio_cache.dat") ||
						filename.equals("Podcast_1620301690_7379fae2e6_cache.dat")) ) {
					// To make sure that UI displays cache information as soon as possible,
					// trigger a cache sync now:
					cacheSyncTask = new CacheSyncTask();
					if ( cacheSyncTask != null ) {
						cacheSyncTask.execute(new Void[0]);
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ( "com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action) ) {
				// Nothing to do
			} else if ( "com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action) ) {
				String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
				if ( errorMessage != null && errorMessage.length() > 0 ) {
					Toast.makeText(Podcast_1620301690_7379fae2e6.this,
							errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. Loaded and expanded lists come from the manager's
	 * static field and replace this.playlist with repeat reset to OFF, then are synced with the
	 * service and attached; a loaded list is also saved back. A load that found nothing falls back
	 * to expanding, and an ERROR carrying ERROR_EXPANDING hides refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Computed before the list is replaced: true when the service has no list or holds
				// the one about to be replaced.
				boolean wasPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
                Playlist dataSourcePlaylist = Podcast_1620301690_7379fae2e6_PlaylistManager.getCurrentPlaylist();
				if ( dataSourcePlaylist != null ) {
					playlist = dataSourcePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					savePlaylist();

					if ( wasPlaying ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ( "com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				expandPlaylist();
			} else if ( "com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				boolean wasPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
                Playlist dataSourcePlaylist = Podcast_1620301690_7379fae2e6_PlaylistManager.getCurrentPlaylist();
				if ( dataSourcePlaylist != null ) {
					playlist = dataSourcePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					if ( wasPlaying ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				hideRefreshProgress();
			} else if ( "com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
				// Nothing to do
			} else if ( "com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.broadcast.ERROR".equals(action) ) {
				String extraStatus = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");
				if ( extraStatus != null ) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}

		/**
		 * Carries the service's position into a freshly delivered list. The service's list is
		 * compared with the activity's field, which callers have just set to this same list. When
		 * the track lists differ but the service list isSameAs the new one, the service's current
		 * item is found in the new list by item, then by uri, and made current. The playback state
		 * is copied and the service gets the new list; a service list that is not the same
		 * playlist causes an early return.
		 */
		private void syncPlaylistWithService(Playlist playlist)
		{
			if ( audioService != null && playlist != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null ) {
					Playlist.prepare();
					if ( !servicePlaylist.isSameTrackList(Podcast_1620301690_7379fae2e6.this.playlist) ) {
						if ( !servicePlaylist.isSameAs(playlist) ) {
							return;
						}

						// Match current track of the service with the freshly loaded playlist:
						int trackIndex = servicePlaylist.getCurrentIndex();
						// Searching is needed when the service has no current index or its current
						// item no longer matches the item the service reports as playing.
						if ( trackIndex == -1 ||
								!servicePlaylist.getCurrentItem().isSameAs(
								audioService.getCurrentItem()) ) {
							AudioItem audioItem = audioService.getCurrentItem();
							if ( audioItem != null ) {
								// Search by audio item first, but if failed to find it,
								// search by URL:
								trackIndex = playlist.indexOf(audioItem);
								// Example: the service plays the fifth item of the old list and
								// one new episode is added at the top; the search finds it at
								// index 5 and that becomes current.
								if ( trackIndex == -1 ) {
									trackIndex = playlist.indexOfUri(audioItem.uri);
								}
							} else {
								trackIndex = -1;
							}
						}
						// An item not found leaves -1, which is not a valid index, so the current
						// index stays as it was.
						if ( playlist.isValidIndex(trackIndex) ) {
							playlist.setCurrentIndex(trackIndex);
						}
					}
					playlist.playbackState = audioService.getState();
				}

				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( !"com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action) ) {
				"com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Ignores every broadcast while the service holds another playlist. State changes redraw the
	 * list, position changes update the seek bar and time text when the seek bar exists, and
	 * errors replace the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( !isCurrentPlaylistPlaying() ) {
				// We only care about messages sent while the playlist associated with this
				// activity is playing:
                return;
            }

			if ( "com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action) ) {
				intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
				intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action) ) {
				if ( seekBar != null ) {
					int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if ( currentTimeView == null ) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if ( currentTimeView != null ) {
						currentTimeView.setText(TimeFormatter.formatTime(position));
					}
				}
			} else if ( "com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				// Nothing to do
            } else if ( "com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action) ) {
				// Nothing to do
			} else if ( "com.LanmeRo.Best.broadcast.ERROR".equals(action) ) {
				String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
				if ( errorMessage != null ) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache entry off the main thread and returns whether anything
	 * changed. Retained entries lose the flag when their file is gone; DOWNLOADED entries become
	 * retained if the file exists and NONE if not. With the service bound it also starts queued
	 * downloads, marks stale PLAYING or STREAMING entries STOPPED, and sets the current item's
	 * state. The loops check isCancelled before each item.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object[] params)
		{
			// Copies the outer field once, so the whole pass uses the same service reference.
			final AudioCacheService audioCacheService = Podcast_1620301690_7379fae2e6.this.audioCacheService;
			boolean changed = false;
			// Check each item's cache status and update state:
			if ( playlist != null && audioCacheService != null ) {
				// A file counts as present only while storage is writable; readable storage alone
				// lets queued downloads start.
				boolean externalStorageWritable = StorageUtils.isWritable();
				boolean externalStorageMounted = StorageUtils.isReadable();

				if ( audioService != null ) {
					// When the service holds another list, AudioItem.empty() stands in for the
					// current item so no row matches as playing.
					boolean isCurrentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentAudioItem = isCurrentPlaylistPlaying ?
							audioService.getCurrentItem() : AudioItem.empty();
					int audioItemCount = playlist.size();
					for ( int i = 0; i < audioItemCount; i++ ) {
						if ( isCancelled() ) {
							break;
						}

						AudioItem audioItem = playlist.getItem(i);
						if ( audioItem != null ) {
							String url = audioItem.uri;
							boolean drawPlaying = audioItem.isSameAs(currentAudioItem);

							// If we've cached any items with this URL:
							if ( audioCacheService.isCached(url) ) {
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								// Retained entries are checked against the file on disk; a missing
								// file, or unwritable storage, drops the retained flag.
								if ( cacheItem.retained ) {
									boolean localFileExists = externalStorageWritable &&
											audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											(new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
									if ( !localFileExists ) {
										audioCacheService.setRetained(url, false);
										changed = true;
									}
								} else if ( cacheItem.state == CacheState.DOWNLOADED ) {
									boolean localFileExists = externalStorageWritable &&
											audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											(new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
									if ( localFileExists ) {
										audioCacheService.setRetained(url, true);
									} else {
										audioCacheService.setStatus(url, CacheState.NONE);
									}
									changed = true;
								}
								CacheState cacheState = cacheItem.state;
								// Queued remote, non-stream items start downloading once storage
								// is readable.
								if ( externalStorageMounted && cacheState == CacheState.QUEUED ) {
									// External storage is available again, so the queued download can start:
									boolean canCache = audioItem.isRemote() && !audioItem.type.isLiveStream();
									if ( canCache ) {
										audioCacheService.startDownload(audioItem.uri, false);
									}
								} else if ( cacheState == CacheState.PLAYING ||
										cacheState == CacheState.STREAMING ) {
									// A playing or streaming mark on anything but the service's
									// current item is reset to STOPPED.
									if ( !isCurrentPlaylistPlaying || !drawPlaying ) {
										audioCacheService.setStatus(url, CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// If this item is the currently-playing audio item,
							// update our cache state to match:
							if ( isCurrentPlaylistPlaying && drawPlaying ) {
								// The current item's entry follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused.
								CacheState state;
								if ( audioService.isPlaying() ) {
									if ( audioService.isStreaming() ) {
										state = CacheState.STREAMING;
									} else {
										state = CacheState.PLAYING;
									}
								} else if ( audioService.isPaused() ) {
									state = CacheState.PAUSED;
								} else {
									// Any other service state leaves the entry unchanged and does
									// not count as a change.
									continue;
								}
								audioCacheService.setStatus(url, state);
								changed = true;
							}
						}
					}
				} else {
					// Without the service only the file-existence checks run, with no playback
					// states touched.
					int audioItemCount = playlist.size();
					for ( int i = 0; i < audioItemCount; i++ ) {
						if ( isCancelled() ) {
							break;
						}

						AudioItem audioItem = playlist.getItem(i);
						if ( audioItem != null ) {
							String url = audioItem.uri;

							// If we've cached any items with this URL:
							if ( audioCacheService.isCached(url) ) {
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								if ( cacheItem.retained ) {
									boolean localFileExists = externalStorageWritable &&
											audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											(new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
									if ( localFileExists ) {
										// A retained entry whose file still exists needs no
										// change, so changed stays as it was.
										continue;
									}

									audioCacheService.setRetained(url, false);
								} else if ( cacheItem.state == CacheState.DOWNLOADED ) {
									boolean localFileExists = externalStorageWritable &&
											audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											(new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
									if ( localFileExists ) {
										audioCacheService.setRetained(url, true);
									} else {
										audioCacheService.setStatus(url, CacheState.NONE);
									}
								} else {
									// Entries neither retained nor DOWNLOADED are left as they
									// are.
									continue;
								}
								changed = true;
							}
						}
					}
				}
			} else if ( playlist != null ) {
				AudioCacheService service = audioCacheService;
			}
			return changed;
		}

		/**
		 * A cancelled task never redraws; an uncancelled one redraws only when the pass changed
		 * something.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			if ( !isCancelled() ) {
				if ( changed && recyclerView != null ) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}

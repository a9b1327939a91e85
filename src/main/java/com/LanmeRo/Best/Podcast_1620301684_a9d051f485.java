/*
 * Shows a podcast's episode list in a RecyclerView and drives playback through a bound audio
 * service and downloads through a bound cache service. The playlist is either built at once from
 * resource arrays or, when those arrays mark it as expandable, loaded or expanded by a playlist
 * manager service that answers with local broadcasts handled by PlaylistManagerReceiver. onStart
 * binds both services and registers four local broadcast receivers, and onStop saves, unbinds and
 * unregisters them again. The two service connections reconcile this activity's playlist with the
 * one the audio service holds and start CacheStatusTask, which corrects cached-file states on a
 * background thread. Context menu items carry the action as their group id and the track index as
 * their item id. The track info dialog is a managed dialog: showing the progress dialog starts a
 * lookup in onPrepareDialog, and the result reaches the info dialog through showTrackInfo.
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

public class Podcast_1620301684_a9d051f485 extends AndromoActivity
        implements View.OnClickListener,
        EpisodeListAdapter.TrackClickListener,
        EpisodeListAdapter.ContextMenuListener
{
 
	/* Constants */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_PROGRESS = 3;
    /**
     * Static, so every instance of this activity shares it; populateContextMenu offers the
     * download entries only while it is true.
     */
    private static boolean cacheMenuEnabled = true;
	/**
	 * Static helper that only isParentReachable uses, with the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	
	/**
	 * Last message shown in the track_title view, such as an audio service error; it is saved in
	 * instance state and shown again by onCreate after recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBindRequested is set as soon as bindService is called, and cacheBound is set only once
	 * onServiceConnected runs. onStop unbinds when either flag is set, so a bind that has not yet
	 * connected is released as well.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Most recent CacheStatusTask. A new one replaces it on each service connection and on each
	 * LOADED cache broadcast, and onStop cancels only the one held here.
	 */
	private CacheStatusTask cacheTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's description. onSaveInstanceState reads it live from the
	 * scroll view, and onPrepareDialog reapplies it after recreation.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog. showTrackInfo writes them and onPrepareDialog reads
	 * them. They are kept in instance state, so a rotated dialog shows the same content without a
	 * new lookup.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being looked up. A non-null value means a lookup is pending; it is saved
	 * as a parcelable so onCreate can see that a lookup was running.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose station lookup failed. isNewHtml compares against it, so
	 * that stream is not queried again. It is volatile so a write made from the lookup callback is
	 * visible on whatever thread reads it next.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the manager service must load or
	 * expand. The playlist then arrives through broadcasts instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once both the playlist and the audio service are
	 * present; it is cleared after that attempt.
	 */
	private boolean autoPlayFirst;
	private boolean configRetained;
	protected RecyclerView listView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation that was requested before the refresh menu item existed.
	 * onCreateOptionsMenu replays it, and it is also kept in instance state.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh action; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSnapshot cacheSnapshot;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int toolbarSwatch;
	/**
	 * -1 means the theme color has not been resolved yet; onCreate then fills it from the theme.
	 */
	int themeColor = -1;
	/**
	 * A set-as-sound request held across permission prompts, where -1 means none. The sound type
	 * is 1 for ringtone, 2 for notification and 3 for alarm, and it also serves as the permission
	 * request code.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so repeated repeat-mode taps replace its text instead of queuing
	 * several toasts.
	 */
	private Toast toast = null;
	private int initialColor = -536870913;
	private int initialDarkColor = -536870913;
	/**
	 * Same bound/requested pair as the cache flags, for the audio service connection.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * Gate the ringtone, notification and alarm context actions, which are groups 1, 2 and 3 in
	 * onContextItemSelected.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean contextShareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean timeVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread's looper. Lookup callbacks use it
	 * to run dialog work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at creation.
	 */
	private int screenRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
	 * used once, as soon as both the playlist and the audio service are present.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * Reconciles playlists on connect. If the service holds no tracks, it gets this playlist. If
	 * it holds an equivalent playlist, this activity adopts the service's instance. If it holds a
	 * different non-empty playlist, the service is left untouched.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder wraps a reference to the service whose get() can yield null, which is why
			// the check below tests audioService again.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			audioBound = true;
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// Example: a freshly started service with an empty playlist takes this one and is
				// marked active with player type 2, the value this activity sets on the service
				// everywhere.
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else if(playlist.isSameAs(servicePlaylist))
				{
					// Adopting the service's own instance means the list and the service share the
					// same current index and playback state.
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);

					EpisodeListAdapter adapter = (EpisodeListAdapter)listView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// Rerun the cache check now that the service is known, so the current item can be
				// marked as playing, streaming or paused.
				cacheTask = new CacheStatusTask();
				if(cacheTask != null)
					cacheTask.execute();
				// A pending auto-play track wins over autoPlayFirst. The track plays only if the
				// service is stopped, or paused on another playlist. Example: when the service is
				// paused on this same playlist, isThisPlaying is true and nothing restarts, but
				// the pending index is still cleared.
				if(pendingAutoPlayTrack >= 0)
				{
					boolean isThisPlaying = (playlist.isSameAs(audioService.getPlaylist()));
					if(audioService.isStopped() || (audioService.isPaused() && !isThisPlaying))
						playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if(autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// goto_current_track visibility depends on audioService, so the menu is rebuilt once
			// the service connects.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared here; the audioService reference is kept until onDestroy.
			audioBound = false;
		}
	};

	/**
	 * On connect, points the cache service at its files, hands it to the adapter and starts a
	 * cache status check. On disconnect, removes it from the adapter.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			// Selects the shared cache file and preloads this list's own cache file. The LOADED
			// broadcast for either name later triggers another CacheStatusTask.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Podcast_1620301684_a9d051f485_cache.dat");
			// If the service is already playing this list, mark it active again now that the cache
			// exists.
			if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
				audioService.setActive(true);
			// Relies on onCreate having set listView before any service can connect.
			EpisodeListAdapter adapter = (EpisodeListAdapter)listView.getAdapter();
			if(adapter != null)
				adapter.setCache(audioCacheService);
			cacheTask = new CacheStatusTask();
			if(cacheTask != null)
				cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheSnapshot = null;
			EpisodeListAdapter adapter = (EpisodeListAdapter)listView.getAdapter();
			if(adapter != null)
				adapter.setCache(null);
		}
	};
	
	/**
	 * Each tick shows or hides the current-time view and then flips timeVisible, so the time
	 * blinks on alternate ticks.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility((timeVisible ? View.VISIBLE : View.INVISIBLE));
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and the time text. A position of -1 means none
	 * is known and shows "0:00". It reposts itself every 1000 ms only while the service is
	 * playing, so the loop ends on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null && seekBar != null)
			{
				int seekPos = audioService.getPosition();
				if(seekPos != -1)
				{
					seekBar.setProgress(seekPos);
					if(currentTimeView == null)
						currentTimeView = (TextView)findViewById(R.id.time_current);
					if(currentTimeView != null)
						currentTimeView.setText(TimeFormatter.formatTime(seekPos));
				}
				else
				{
					seekBar.setProgress(seekPos);
					if(currentTimeView == null)
						currentTimeView = (TextView)findViewById(R.id.time_current);
					if(currentTimeView != null)
						currentTimeView.setText("0:00");
				}
				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	 
	/**
	 * Wraps the play intent for use as a download's autoplay callback. Callers pass a fresh code
	 * from RequestCodes.next(), because PendingIntents whose intents differ only in extras and
	 * share a request code resolve to the same PendingIntent.
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist currentPlaylist, int trackIndex,
		String trackTitle, int requestCode)
	{
		Intent intent = buildPlayIntent(context, currentPlaylist, trackIndex, trackTitle);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	private static Intent buildPlayIntent(Context context, Playlist currentPlaylist, int trackIndex,
		String trackTitle)
	{
		// Builds the intent that plays a track of this playlist in the audio service.
		Intent intent = new Intent(
			"com.LanmeRo.Best.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
		// Player type 2 matches the value the activity assigns to audioService.playerType
		// elsewhere.
		intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
		if(currentPlaylist != null)
			intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", currentPlaylist.id);

		// Passes the playlist manager's action prefix so the play request names this activity's
		// manager.
		intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1620301684_a9d051f485_PlaylistManager.getActionPrefix());
		if(trackTitle != null && !trackTitle.isEmpty())
			intent.putExtra("com.LanmeRo.Best.extra.TITLE", trackTitle);

		String playlistFile = "Podcast_1620301684_a9d051f485_playlist.json";
		// Embeds a pending load of the saved playlist file with its own request code, so it does
		// not merge with other pending service intents.
		Intent loadIntent = Podcast_1620301684_a9d051f485_PlaylistManager.createLoadIntent(context, playlistFile);

		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT",	loadPendingIntent);
		return intent;
	}

	/**
	 * Builds the share text "title (artist, album, date) uri" inside the listening_to string,
	 * leaving out parts that are empty. Example: title "Ep 1", artist "Ann", album "Live", no year
	 * and uri "e1.mp3" gives "Ep 1 (Ann, Live) e1.mp3". With no title only the uri is used, and
	 * with neither the string gets an empty argument.
	 */
	private String describeTrack(AudioItem item)
	{
		final int DATE_FORMAT = (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		String trackTitle = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				String artistName = item.artist;
				String albumName = item.album;
				String year = item.year;
				boolean haveArtist = (artistName != null && artistName.length() > 0);
				boolean haveAlbum  = (albumName != null && albumName.length() > 0);
				boolean haveYear   = (year != null && year.length() > 0);
				if(haveArtist || haveAlbum || haveYear)
				{
					String info = title + " (";
					if(haveArtist)
					{
						info += artistName;
						if(haveAlbum)
							info += ", " + albumName;
						if(haveYear)
							info += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DATE_FORMAT);
					}
					else if(haveAlbum)
					{
						info += albumName;
						if(haveYear)
							info += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DATE_FORMAT);
					}
					else if(haveYear)
						info += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DATE_FORMAT);
					title = info + ")";
				}
				// The title is non-empty on this branch, so a single space separates it from the
				// uri.
				trackTitle = (title.length() > 0 ? title + " " : title) + item.uri;
			}
			else
			{
				String uri = item.uri;
				if(uri != null && uri.length() > 0)
					trackTitle = item.uri;
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Applies a set-as-sound request, or parks it while write-storage permission is requested.
	 * Without the permission it shows a rationale dialog or asks directly, using soundType as the
	 * request code, and returns with the pending values still set for onRequestPermissionsResult.
	 * With the permission it maps 1, 2 or 3 to a RingtoneManager type.
	 */
	private void applyTrackAsSound(int soundType, int trackIndex)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast_1620301684_a9d051f485.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingSoundType);
								break;

							case Dialog.BUTTON_NEGATIVE:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;

							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			else
			{
				// No rationale is needed, so the system prompt is shown directly. Its result
				// arrives in onRequestPermissionsResult with this sound type as the code.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
				return;
			}
		}
		switch(soundType)
		{
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		// The pending request is cleared only after it has been carried out; the permission paths
		// above leave it for their callbacks.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved json playlist within the given age
	 * limit. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * triggers expandPlaylist. onCreate passes 0 when a track info dialog is being restored, and
	 * one day, 86,400,000 ms, otherwise.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301684_a9d051f485.PlaylistManager.action.LOAD", null, this, Podcast_1620301684_a9d051f485_PlaylistManager.class);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301684_a9d051f485_playlist.json");
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Ends a lookup and shows the info dialog. The pending task and item are cleared at once, and
	 * the dialog work is posted to the handler so it runs on the main thread. Artist, album and
	 * year are set empty, so onPrepareDialog hides those rows, and only the title, station block
	 * and description can appear.
	 */
	private void showTrackInfo(final AudioItem item, final StationInfo station)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
					// A null result and the StationInfo.empty() result are handled alike: the
					// title is the item's own and there is no station block.
					if(station == null || station == StationInfo.empty())
					{
						trackTitle = item.title;
						trackShoutcast = "";
					}
					else
					{
						String newline = System.getProperty("line.separator");
						trackTitle = item.title;
						if(station.getSongTitle().length() > 0)
							trackTitle += newline + newline + station.getSongTitle();

						// A non-zero station status reads as online and zero as offline, followed
						// by listener counts, peak, maximum and bitrate, each on its own line.
						String status = getString(station.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackShoutcast = status + newline +
							getString(R.string.metadata_current_listeners, station.currentListeners, station.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, station.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, station.maxListeners) + newline +
							getString(R.string.metadata_bitrate, station.bitrate);
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					// Scroll is reset so a newly shown dialog starts at the top rather than at a
					// previous track's offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode to the service and to the local playlist. It stores the mode's enum
	 * name under REPEAT_MODE in the "SoundBoardActivity" preferences, using commit so the write
	 * finishes before returning. A toast appears only for a non-empty message, so the options-menu
	 * calls, which pass null, show none.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;
		
		SharedPreferences sharedPref = getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", Context.MODE_PRIVATE);
		if(sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
 
		if(toastMessage != null && toastMessage.length() > 0)
		{
			if(toastMessage != null && toastMessage.length() > 0)
			{
				if(toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if(toast != null)
				{
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Shows a message with OK and Cancel. The same click listener gets both buttons and tells them
	 * apart by its which argument, and back or outside taps reach onCancelListener instead.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * True when the uri is non-null and differs from the last uri that failed. Example: after "s1"
	 * fails, isNewHtml("s1") is false and isNewHtml("s2") is true.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * From API 23 writing system settings needs a separate user grant, which
	 * Settings.System.canWrite reports. Earlier versions need no grant, so the method returns
	 * true.
	 */
	private boolean canWriteSystemSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // Android Marshmallow API 23
			return android.provider.Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Parks the request and asks the user to grant system-settings access. OK opens the system
	 * screen for this package with request code 50, and onActivityResult checks again and resumes
	 * applyTrackAsSound. Cancel or dismissal drops the request.
	 */
	private void requestWriteSettings(int soundType, int trackIndex)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case Dialog.BUTTON_POSITIVE:
						Intent intent;
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.LanmeRo.Best"));
						startActivityForResult(intent, 50);
						break;

					case Dialog.BUTTON_NEGATIVE:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;

					default:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands the new playlist to the audio service, keeping the service's current track
	// and playback state when it is playing a matching playlist.
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service already holds this exact instance, only the playback state is
				// copied before it is handed back.
				if(servicePlaylist != newPlaylist)
				{
					// The service is playing a different playlist, so it is left untouched.
					if(!servicePlaylist.isSameAs(newPlaylist))
						return;
					// Carries the service's position into the new instance. Example: the old
					// list's index 3 no longer matches the item the service is playing, so that
					// item is searched in the new list, first by equality and then by uri. The
					// index is set only if the search finds a valid position.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if(!servicePlaylist.isValidIndex(trackIndex) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if(trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							trackIndex = -1;
					}
					if(newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// Copies the service's playback state so the context menu reads the right state
				// from the local playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony, so a ringtone is refused only on
	 * devices that report PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return(manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Yields "podcast_event".
	 */
	private static String getEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * If the refresh item exists, expanding its action view shows the spinner. If not,
	 * refreshSpinning records the request so onCreateOptionsMenu can start it once the item is
	 * created.
	 */
	private void startRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
			refreshSpinning = true;
	}

	/**
	 * Also clears refreshSpinning, so a menu rebuilt later does not restart the spinner.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
	}

	/**
	 * Stores the text for instance state and shows it. The view lookup is cached, and playTrack
	 * and onStop reset the cache to null so the next call finds the view again.
	 */
	private void setStatusText(String message)
	{
		statusText = message;
		if(titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setText(message);
	}

	/**
	 * Selects the track, gives this playlist to the service and sends a play intent for the index.
	 * Any saved resume position from the cache is added as the seek offset. If the adapter has no
	 * item at the index or the service is not connected, only the current index changes.
	 */
	private void playTrack(int trackIndex)
	{
		if(playlist != null)
			playlist.setCurrentIndex(trackIndex);

		EpisodeListAdapter adapter = ((EpisodeListAdapter)listView.getAdapter());
		AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);

			if(audioCacheService != null)
			{
				// A negative progress means nothing was saved. Example: a saved progress of 42000
				// is sent as SEEK_TO 42000, while 0 is sent too and starts at the beginning.
				int seekPos = audioCacheService.getProgress(item.uri);
				if(seekPos >= 0)
					intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPos);
			}
			startService(intent);
			titleView = null;
			if(!audioBound)
			{
				audioBindRequested = true;
				// If the service is not bound yet, binding with the same play intent keeps the
				// connection state in step with the started service.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream and, for ringtones only, that the device has
	 * telephony. Each failure shows its own toast. The work itself is passed to SetRingtoneService
	 * together with the playlist folder.
	 */
	private void setAsSound(int index, int ringtoneType)
	{
		if(isExternalStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException. The callers in this class pass only those three.
	 */
	private String getSoundTypeLabel(int soundType)
	{
		int resId = 0;
		switch(soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * Starts a fresh expansion. A playlist with the same key and settings as the one onCreate
	 * builds, but without tracks, is registered with the manager. The manager gets the resource
	 * array ids, fills the playlist, saves it to the json file and broadcasts PLAYLIST_EXPANDED.
	 * The spinner started here stops on that broadcast or on ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301684_a9d051f485.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Podcast_1620301684_a9d051f485_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.key = "Podcast_1620301684_a9d051f485/podcast_playlist_18";
		playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
		playlistBuilder.shuffleMode = getPlayOrder();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.itemClassName = "com.LanmeRo.Best.Podcast_1620301684_a9d051f485_Episode";
		Playlist thisPlaylist = playlistBuilder.build();
		// The manager reads this static current playlist, so it must be set before the EXPAND
		// intent is sent.
		Podcast_1620301684_a9d051f485_PlaylistManager.setCurrentPlaylist(thisPlaylist);
			
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1620301684_a9d051f485_track_files);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1620301684_a9d051f485_track_titles);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1620301684_a9d051f485_track_descriptions);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1620301684_a9d051f485_track_types);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301684_a9d051f485_playlist.json");
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the new playlist and cache, then
	 * restores the saved scroll position. With both playlist and service present, a pending
	 * auto-play track or autoPlayFirst follows the same play-only-if-idle rule as the service
	 * connection. If neither is pending it returns without clearing anything.
	 */
	private void updateList()
	{
		if(listView == null)
			return;
		if(listView.getAdapter() == null)
			listView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1620301684_a9d051f485));
		else
		{
			EpisodeListAdapter adapter = (EpisodeListAdapter)listView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
				if(audioCacheService != null)
					adapter.setCache(audioCacheService);
			}
		}
		restoreListPosition();
		if(playlist != null && audioService != null)
		{
			if(pendingAutoPlayTrack >= 0)
			{
				boolean isThisPlaying = (playlist.isSameAs(audioService.getPlaylist()));
				if(audioService.isStopped() || (audioService.isPaused() && !isThisPlaying))
					playTrack(pendingAutoPlayTrack);
				pendingAutoPlayTrack = -1;
			}
			else if(autoPlayFirst)
			{
				boolean isThisPlaying = (playlist.isSameAs(audioService.getPlaylist()));
				if(audioService.isStopped() || (audioService.isPaused() && !isThisPlaying))
					playTrack(0);
			}
			else
				return;
			autoPlayFirst = false;
		}
	}

	/**
	 * Returns SEQUENTIAL, the order this activity gives every playlist it builds or receives.
	 */
	private Playlist.ShuffleMode getPlayOrder()
	{
		Playlist.ShuffleMode retVal = Playlist.ShuffleMode.SEQUENTIAL;
		if(retVal == null)
		{
			if(playlist != null)
				retVal = playlist.shuffleMode;
			else if(audioService != null)
				retVal = audioService.getShuffleMode();
			else
				retVal = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return retVal;
	}

	/**
	 * Scrolls to the index saved by saveListPosition in this activity's own preferences, or to the
	 * top when none is saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
		if(sharedPref != null)
		{
			int listIndex = sharedPref.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible and the method
	 * returns -1. It also saves the playlist's playback state name and current index. Example: a
	 * list scrolled so row 7 is the first fully visible stores listIndex 7.
	 */
	private void saveListPosition()
	{
		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1)
				listIndex = 0;
			SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
			if(sharedPref != null)
			{
				SharedPreferences.Editor editor = sharedPref.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service holds an equivalent
	 * playlist. The transport buttons and the audio receiver rely on this test.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if(audioService == null || playlist == null)
			return false;
		Playlist servicePlaylist = audioService.getPlaylist();
		return(playlist.isSameAs(servicePlaylist));
	}

	/**
	 * The manager saves whatever playlist is registered with it, so the playlist is registered
	 * before the SAVE intent is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301684_a9d051f485.PlaylistManager.action.SAVE", null, this, Podcast_1620301684_a9d051f485_PlaylistManager.class);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301684_a9d051f485_playlist.json");
		Podcast_1620301684_a9d051f485_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Opens the episode screen for the tapped track, clearing any screens above an existing one.
	 * Only the index goes in the intent, so the playlist is handed over through the manager's
	 * static setter. An interstitial ad may be shown first, and ActivityLauncher then starts the
	 * intent. Negative indexes are ignored.
	 */
	@Override
	public final void onTrackClick(int trackIndex)
	{
		if(trackIndex < 0)
			return;
		Intent intent = new Intent(this, Podcast_1620301684_a9d051f485_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast_1620301684_a9d051f485_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Builds the per-track menu. Group ids encode the action and the item id is the track index,
	 * which onContextItemSelected decodes. Remote items that are not local and not yet cached get
	 * download, stream, pause, stop and rewind actions, and other items get play, pause, stop,
	 * rewind and delete. Share and track info are added for any valid index.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int trackIndex)
	{
		if(playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if(audioCacheService != null)
			{
				if(item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isAvailable(item.uri))
				{
					if(cacheMenuEnabled)
					{
						CacheItem.CacheState downloadStatus = audioCacheService.getStatus(item.uri);
						// Download is offered only when the item is not queued, downloading,
						// downloaded or playing. Example: an item in state NONE can be downloaded,
						// while a DOWNLOADING one instead gets the cancel entry below.
						boolean canDownload = (downloadStatus != CacheItem.CacheState.QUEUED &&
							downloadStatus != CacheItem.CacheState.DOWNLOADING &&
							downloadStatus != CacheItem.CacheState.DOWNLOADED &&
							downloadStatus != CacheItem.CacheState.PLAYING);
						if(canDownload)
						{
							// "Download and play" is left out while the item is streaming, since
							// it is already playing; plain download remains.
							if(audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
								menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}
					if(audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
						menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					CacheItem.CacheState streamStatus = audioCacheService.getStatus(item.uri);
					boolean canStream = (streamStatus != CacheItem.CacheState.STREAMING &&
						streamStatus != CacheItem.CacheState.DOWNLOADING &&
						streamStatus != CacheItem.CacheState.DOWNLOADED &&
						streamStatus != CacheItem.CacheState.PLAYING);
					if(canStream)
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					// The item is current only if the service holds this playlist and this index
					// is its current one.
					boolean isCurrentTrack = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex));
					if(isCurrentTrack && audioService.isPlaying())
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					// Stop shows for a current track that is playing or paused. Otherwise rewind
					// shows only when the cache holds a saved position above 0.
					if(isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if(audioService != null && audioService.getPosition() > 0)
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					else if(audioCacheService.getProgress(item.uri) > 0)
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
				else
				{
					boolean isCurrentTrack = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex));
					// Reads the local playlist's playback state, which syncWithServicePlaylist
					// copies from the service.
					AudioService.PlaybackState state = playlist.playbackState;
					if(!isCurrentTrack || state != AudioService.PlaybackState.Playing)
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					if(isCurrentTrack)
					{
						if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						if(state != AudioService.PlaybackState.Stopped)
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if(audioService != null && audioService.getPosition() > 0)
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					else if(audioCacheService.getProgress(item.uri) > 0)
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					// Delete is offered only for a file that the cache reports as available.
					if(item != null && audioCacheService.isAvailable(item.uri))
						menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}
			if(contextShareEnabled)
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * Hooks the base activity calls for analytics labels, parent lookup, toolbar use and window
	 * color.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1620301684_a9d051f485_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the system-settings screen opened by requestWriteSettings. If the grant
	 * now exists, the parked request resumes; if not, it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case 50:
				if(canWriteSystemSettings())
				{
					if(pendingSoundType != -1 && pendingTrackIndex != -1)
						applyTrackAsSound(pendingSoundType, pendingTrackIndex);
				}
				else
				{
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
 
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	 
	/**
	 * Handles the transport buttons. Play sends the playlist's current index, or 0 without a
	 * playlist. Previous and next go through the service when it plays this playlist. Otherwise
	 * they only move the local current index and redraw the list, and without a playlist they show
	 * an error toast.
	 */
	@Override
	public void onClick(View v)
 	{
		if(v == null)
			return;
		switch(v.getId())
		{
			case R.id.play:
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				 
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
					
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			
			case R.id.pause:
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			
			case R.id.stop:
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
					
			case R.id.prev:
				if(isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = listView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
				
			case R.id.next:
				if(isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = listView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			
			case R.id.indicator_shuffle:
				String toastMessage;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					toastMessage = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastMessage = getString(R.string.audio_shuffle_is_off);
				}
				break;
			
			case R.id.indicator_repeat:
				// Cycle through the options.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				switch(repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	/**
	 * Sets up the list, restores the track info and refresh state, and reads the auto-play extra.
	 * The playlist then comes from one of three places. If the manager is already loading or
	 * expanding, the activity waits for its broadcast. If the playlist is expandable, a load
	 * starts. Otherwise the playlist is built here from the resource arrays and shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1620301684_a9d051f485_activity_title);
		listView = (RecyclerView)findViewById(R.id.recycler);
		listView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		listView.setLayoutManager(layoutManager);
	
		if(themeColor == -1)
			themeColor = ResourceHelper.getThemeColor(this);
		boolean gettingTrackInfo = false;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones onSaveInstanceState writes, including "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (trackInfoItem != null);
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setStatusText(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if(intent != null)
		{
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// The manager is already busy, possibly for an earlier instance, so no new request is
		// sent. Expandability is computed only on a fresh start, since after recreation it comes
		// from the bundle.
		if(Podcast_1620301684_a9d051f485_PlaylistManager.isLoadingOrExpanding(this))
		{
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast_1620301684_a9d051f485_track_types, R.array.Podcast_1620301684_a9d051f485_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Podcast_1620301684_a9d051f485_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast_1620301684_a9d051f485_track_types, R.array.Podcast_1620301684_a9d051f485_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// 0 is passed while a track info dialog is being restored, and one day, 86,400,000
				// ms, otherwise.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 1 * DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.key  = "Podcast_1620301684_a9d051f485/podcast_playlist_18";
				playlistBuilder = playlistBuilder.withResources(
					this,
					R.array.Podcast_1620301684_a9d051f485_track_files,
					R.array.Podcast_1620301684_a9d051f485_track_titles,
					R.array.Podcast_1620301684_a9d051f485_track_descriptions,
					R.array.Podcast_1620301684_a9d051f485_track_types);
				playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				playlistBuilder.shuffleMode = getPlayOrder();
				playlistBuilder.repeatMode  = Playlist.RepeatMode.OFF;
				playlistBuilder.itemClassName = "com.LanmeRo.Best.Podcast_1620301684_a9d051f485_Episode"; 
				// A resource-built playlist is shown at once through updateList, without any
				// broadcast round trip.
				playlist = playlistBuilder.build();
				updateList();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			screenRotation = display.getRotation();
	}
 
	/**
	 * Managed dialogs call this once per id until removeDialog drops the instance. The inflated
	 * info view is kept so onPrepareDialog can fill it. OK and cancel both clear showingTrackInfo,
	 * so a later state save does not reopen the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case DIALOG_SHOW_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
					.create();
			
			case DIALOG_GETTING_TRACK_INFO_PROGRESS:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog cancels the running lookup, clears its
						// pending state and removes the dialog, so the next request builds a new
						// one.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
						}
					}
				});
				return dialog;

			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * The item id carries the track index and the group id the action. An item id of -1, or an
	 * unknown group, goes to the base class, and the groups handled here return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if(trackIndex == -1)
			return super.onContextItemSelected(item);
		switch(item.getGroupId())
		{
			// Setting a sound needs the system-settings grant on API 23 and later. Without it the
			// request is parked and the grant is requested first.
			case 1:
				if(canSetRingtone)
				{
					if(canWriteSystemSettings())
						applyTrackAsSound(1, trackIndex);
					else
						requestWriteSettings(1, trackIndex);
				}
				break;
			
			case 2:
				if(canSetNotification)
				{
					if(canWriteSystemSettings())
						applyTrackAsSound(2, trackIndex);
					else
						requestWriteSettings(2, trackIndex);
				}
				break;
			
			case 3:
				if(canSetAlarm)
				{
					if(canWriteSystemSettings())
						applyTrackAsSound(3, trackIndex);
					else
						requestWriteSettings(3, trackIndex);
				}
				break;

			case 4:
				if(contextShareEnabled)
				{
					Intent sharingIntent = null;
					if(playlist != null)
					{
						AudioItem trackItem = playlist.getItem(trackIndex);
						if(trackItem != null)
						{
							String trackInfo = describeTrack(trackItem);
							// Falls back to naming the app when the description text is empty.
							if(trackInfo.length() == 0)
								trackInfo = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor));
							sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if(sharingIntent != null)
						startActivity(sharingIntent);
				}
				break;

			// Only stores the item and shows the progress dialog; the lookup itself starts in
			// onPrepareDialog.
			case 6:
				if(playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);
					if(trackItem != null)
					{
						trackInfoItem = trackItem;
						showDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
					}
				}
				break;
			
			// Download-and-play: the cache service is given a pending play intent to fire when the
			// download completes, with the flag order the call takes.
			case 11:
				if(playlist != null)
				{
					AudioItem thisItem = playlist.getItem(trackIndex);
					if(thisItem != null && thisItem.isRemote() && !thisItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						PendingIntent playPendingIntent = getPlayPendingIntent(this, playlist, trackIndex, thisItem.title, requestCode);
						if(playPendingIntent != null)
						{
							if(audioCacheService != null)
								audioCacheService.enqueueDownload(thisItem.uri, false, true, playPendingIntent);
							else
							{
								// If no audioCacheService reference yet try a normal Service call that may recreate the service.
								Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", thisItem.uri);
								intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
								intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			
			// Download only. The bound cache service is used directly, and otherwise a DOWNLOAD
			// intent with AUTOPLAY false is sent.
			case 12:
				if(playlist != null)
				{
					AudioItem thisItem = playlist.getItem(trackIndex);
					if(thisItem != null && thisItem.isRemote() && !thisItem.type.isLiveStream())
					{
						Intent intent;
						if(audioCacheService == null)
						{
							intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", thisItem.uri);
							intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
							audioCacheService.startDownload(thisItem.uri, false);
					}
				}
				break;
			
			case 13:
				if(playlist != null && audioCacheService != null)
				{
					AudioItem thisItem = playlist.getItem(trackIndex);
					if(thisItem != null)
						audioCacheService.cancelDownload(thisItem.uri);
				}
				break;
			
			// Stream and Play both go through playTrack, which resumes from any saved cache
			// position.
			case 14:
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				{
					// Pause, like stop below, acts only when the track is the current one of this
					// playlist in the service.
					boolean enablePause = (audioService != null && playlist != null &&
							(playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex));
					if(enablePause)
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			
			case 17:
				{
					boolean enableStop = (audioService != null && playlist != null &&
							(playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex));
					if(enableStop)
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			
			// Rewind. For the current track it seeks the service to 0 and clears the saved
			// progress. For other tracks it clears only the saved progress, so a later playTrack
			// sends SEEK_TO 0. The list is redrawn when either path ran.
			case 18:
				if(audioService != null && playlist != null)
				{
					boolean updateNeeded = false;
					boolean enableRewind = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
					if(enableRewind)
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if(audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						updateNeeded = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						updateNeeded = true;
					}
					if(updateNeeded)
					{
						RecyclerView.Adapter adapter = listView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes the cached file through the bound service, or through a DELETE intent when
			// no binding exists yet.
			case 19:
				if(playlist != null)
				{
					AudioItem thisItem = playlist.getItem(trackIndex);
					if(thisItem != null)
					{
						if(audioCacheService == null)
						{
							Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", thisItem.uri);
							startService(intent);
						}
						else
							audioCacheService.deleteCache(thisItem.uri);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Inflates the options menu. Share is shown as an action when enabled. The refresh item stays
	 * only when needRefreshAction is set, and its reference is kept so the spinner can expand it.
	 * Otherwise the item is removed and the reference cleared, so start and stop only update
	 * flags.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if(shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Replays a spinner requested while the menu did not exist yet.
			if(refreshSpinning)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	 
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup and drops the service reference. Unbinding has already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy()
	{
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Returns true for the actions handled here and asks the base class about the rest.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch(item.getItemId())
		{
			case R.id.refresh:
			{
				// The scroll position is saved before expansion because the list is rebuilt when
				// PLAYLIST_EXPANDED arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;	
			}
			
			case R.id.goto_current_track:
			{
				Intent intent = null;
				if(playlist != null && audioService != null)
				{
					boolean isThisPlaying = (playlist.isSameAs(audioService.getPlaylist()));
					int trackIndex = playlist.getCurrentIndex();
					// Opens the episode screen only if the service plays this playlist and a
					// current index exists; otherwise a toast says there is no current track.
					if(isThisPlaying && trackIndex != -1)
					{
						intent = new Intent(this, Podcast_1620301684_a9d051f485_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);
						Podcast_1620301684_a9d051f485_PlaylistManager.setCurrentPlaylist(playlist);
					}
				}
				if(intent != null)
					startActivity(intent);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				if(playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			}

			case R.id.repeat_mode_single:
			{
				if(playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if(playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			}

			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class); 
				startActivity(intent);
				break;
			}
			   
			case R.id.stop:
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			// Shares the service's now-playing text and the current item's uri while the service
			// is active, skipping the no_track placeholder. Otherwise it describes the playlist's
			// current item, and as a last resort it names the app.
			case R.id.share:
			{
				String trackInfo = "";
				if(audioService != null && audioService.isActive())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						trackInfo = getString(R.string.listening_to, nowPlaying);
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null)
					{
						if(trackInfo.length() > 0)
							trackInfo += " ";
						trackInfo += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
					trackInfo = describeTrack(playlist.getCurrentItem());
				
				if(trackInfo.length() == 0)
					trackInfo = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor));
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(sharingIntent);
				break;
			}

			default:
			{
				handled = false;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * The scroll position and playback state are saved on every pause, so restoreListPosition has
	 * fresh values when the list is rebuilt.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		// Cleared on pause; onRetainCustomNonConfigurationInstance sets it again when the activity
		// is recreated for a configuration change.
		configRetained = false;
	}
	
	/**
	 * Fills the info dialog from the stored fields. Each optional section has a heading, a divider
	 * line and a text view, all shown when the value is non-empty and set to GONE when not. A
	 * missing title falls back to track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == DIALOG_SHOW_TRACK_INFO)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(textView != null)
					textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackArtist != null && trackArtist.length() > 0)
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artistText != null)
					{
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackAlbum != null && trackAlbum.length() > 0)
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if(albumText != null)
					{
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if(albumLine != null)
						albumLine.setVisibility(View.GONE);
					if(albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackYear != null && trackYear.length() > 0)
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if(yearText != null)
					{
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if(yearLine != null)
						yearLine.setVisibility(View.GONE);
					if(yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if(shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackDescription != null && trackDescription.length() > 0)
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText != null)
					{
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted because the view has no layout yet, and a scrollTo
						// before layout would be lost.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if(descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if(id == DIALOG_GETTING_TRACK_INFO_PROGRESS)
		{
			// Preparing the progress dialog starts the lookup. Live streams use StreamInfoTask
			// unless the uri failed before. Asset files use AssetInfoTask, and everything
			// else uses RemoteInfoTask.
			final AudioItem item = trackInfoItem;
			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					if(isNewHtml(item.uri))
					{
						this.trackInfoItem = item;
						final StreamInfoTask.DownloadListener infoListener = new StreamInfoTask.DownloadListener()
						{
							@Override
							public void onStationInfo(StationInfo stationInfo)
							{
								showTrackInfo(item, stationInfo);
							}

							@Override
							public void onError(String url, int code)
							{
								// A failed lookup marks this uri, so reopening the dialog shows
								// empty info instead of querying the stream again.
								lastBadHtml = item.uri;
							}
						};

						StreamInfoTask task = new StreamInfoTask(infoListener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
						showTrackInfo(item, StationInfo.empty());
				}
				else
				{
					this.trackInfoItem = item;

					final TrackInfoCallback infoListener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo trackInfo)
						{
							// The fetched tags are not used; the dialog is filled from the
							// item that was selected.
							showTrackInfo(item, StationInfo.empty());
						}
					};
					if(item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(infoListener);
						trackInfoTask = task;
						try
						{
							String trackUri = item.uri;
							String folder = (playlist != null ? playlist.folder : null);
							// Joins a non-empty folder and the uri as an asset path. Example:
							// folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3", while an
							// empty folder opens "ep1.mp3".
							String path = (folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri);
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(afd);
						}
						catch(IOException e)
						{
							// If the asset cannot be opened, the lookup state is cleared and the
							// dialog still appears with the item's own title and description.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, StationInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(infoListener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With no item pending, for example after recreation with no lookup running, the
				// progress dialog is closed on the next loop pass.
				if(handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
		}
	}

	/**
	 * goto_current_track is visible only when the service plays this playlist and the playlist has
	 * a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if(gotoCurrentTrackItem != null)
		{
			if(playlist == null || audioService == null)
				gotoCurrentTrackItem.setVisible(false);
			else
			{
				boolean isThisPlaying = (playlist.isSameAs(audioService.getPlaylist()));
				int trackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isThisPlaying && trackIndex != -1);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types that applyTrackAsSound used. A granted result sets
	 * the parked track. The parked request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				 	setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return from the background, an expandable playlist is refreshed from the manager's stored
	 * status. EXPANDED expands again and SAVED loads the file with a one-day limit; other statuses
	 * do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Podcast_1620301684_a9d051f485_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylist(1 * DateUtils.DAY_IN_MILLIS);
		}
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
	
	/**
	 * Marks that the instance is being recreated for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info and refresh state that onCreate reads back. The description scroll is
	 * read live from the view only while the info dialog is showing, and otherwise the last stored
	 * offset is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Saved only while a lookup is pending; its presence tells onCreate that a lookup was
		// running.
		if(trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo)
		{
			View scrollView = (trackInfoView != null) ? trackInfoView.findViewById(R.id.scrollview) : null;
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START intent and starts and binds the cache service. Each
	 * bind happens only if not already bound or requested. Registers the four local receivers, and
	 * the null checks let each register once however often onStart runs.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if(!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			final Intent triggerIntent = new Intent("com.LanmeRo.Best.audio.action.START", null, this, AudioService.class);
			triggerIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			bindService(triggerIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if(!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			final Intent triggerIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// Starting the cache service before binding keeps it running after onStop unbinds, so
			// downloads can continue.
			startService(triggerIntent);
			bindService(triggerIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheBound && audioCacheService != null)
		{
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Podcast_1620301684_a9d051f485_cache.dat");
		}
		if(cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.Podcast_1620301684_a9d051f485.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.LanmeRo.Best.Podcast_1620301684_a9d051f485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.LanmeRo.Best.Podcast_1620301684_a9d051f485.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.LanmeRo.Best.Podcast_1620301684_a9d051f485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.LanmeRo.Best.Podcast_1620301684_a9d051f485.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
	 * the cache check. It unbinds the audio service, detaches the cache from the adapter, requests
	 * a cache save and then unbinds the cache service. It also unregisters all four receivers,
	 * drops view references and stops the spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if(playlistExpandable && !Podcast_1620301684_a9d051f485_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Releases the audio service
		if(audioBound || audioBindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		EpisodeListAdapter adapter = (EpisodeListAdapter)listView.getAdapter();
		if(adapter != null)
			adapter.setCache(null);
		// The save is requested before the reference is cleared below, while the bound service can
		// still be passed.
		AudioCacheService.requestSave(this, audioCacheService);
		if(cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if(cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if(swatchColor != -1)
			toolbarSwatch = swatchColor;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action)) ;
			else if("com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action)) ;
		}
	}

	/**
	 * STATUS_CHANGE redraws the list. DELETED shows a toast only for a uri in this playlist.
	 * LOADED for either cache file reruns the status check and redraws. ERROR shows the message
	 * when it is non-empty.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = listView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && playlist != null)
					playlist.indexOfUri(uri);
			}
			else if("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if(uri != null && uri.length() > 0)
				{
					if(playlist != null && playlist.indexOfUri(uri) != -1)
						Toast.makeText(Podcast_1620301684_a9d051f485.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
				if(filename != null &&
					(filename.equals("audio_cache.dat") || filename.equals("Podcast_1620301684_a9d051f485_cache.dat")))
				{
					cacheTask = new CacheStatusTask();
					if(cacheTask != null)
						cacheTask.execute();
					RecyclerView.Adapter adapter = listView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) ;
			else if("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
				if(errorMessage != null && errorMessage.length() > 0)
					Toast.makeText(Podcast_1620301684_a9d051f485.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing this playlist. STATE_CHANGED redraws
	 * the list, POSITION_CHANGED moves the seek bar and the time text, and ERROR shows the message
	 * as status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean isThisPlaylist = isPlayingThisPlaylist();
			if(!isThisPlaylist)
				return;

			if("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
				intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = listView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// The position defaults to 0 when the extra is missing, which shows "0:00".
					int seekPosition = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if(currentTimeView == null)
						currentTimeView = (TextView)findViewById(R.id.time_current);
					if(currentTimeView != null)
						currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
				}
			}
			else if("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) ;
			else if("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) ;
			else if("com.LanmeRo.Best.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
				if(errorMessage != null)
					setStatusText(errorMessage);
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's current playlist with repeat OFF and sequential
	 * order, sync it with the service and redraw. LOADED also saves the result, and EXPANDED stops
	 * the spinner. NOT_LOADED starts an expansion, and ERROR stops the spinner for
	 * ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.LanmeRo.Best.Podcast_1620301684_a9d051f485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service
				// against the previous playlist; a service with no playlist counts as a match.
				boolean isThisPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist thisPlaylist = Podcast_1620301684_a9d051f485_PlaylistManager.getCurrentPlaylist();
				if(thisPlaylist != null)
				{
					playlist = thisPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					updateList();
					savePlaylist();
					if(isThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if("com.LanmeRo.Best.Podcast_1620301684_a9d051f485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if("com.LanmeRo.Best.Podcast_1620301684_a9d051f485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isThisPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist thisPlaylist = Podcast_1620301684_a9d051f485_PlaylistManager.getCurrentPlaylist();
				if(thisPlaylist != null)
				{
					playlist = thisPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					updateList();
					if(isThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			}
			else if("com.LanmeRo.Best.Podcast_1620301684_a9d051f485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) ;
			else if("com.LanmeRo.Best.Podcast_1620301684_a9d051f485.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Corrects cache states for every playlist item on a worker thread. A retained file that has
	 * vanished loses its retained flag. A DOWNLOADED entry becomes retained if its file exists and
	 * NONE if not. Queued downloads resume when the storage utility allows it. A PLAYING or
	 * STREAMING mark on anything but the service's current item becomes STOPPED, and the current
	 * item gets STREAMING, PLAYING or PAUSED from the service. Without a service only the file
	 * checks run.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean>
	{
		// Taken when the task is created, so onStop clearing the activity field cannot affect a running loop.
		private final AudioCacheService audioCacheService = Podcast_1620301684_a9d051f485.this.audioCacheService;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Void... dummy)
		{
			boolean changed = false;

			if(playlist != null && audioCacheService != null)
			{
				AudioItem curItem;
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean resumeDownloads = StorageUtils.shouldResumeDownloads();
				if(audioService != null)
				{
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist, the empty item is compared in place
					// of its current item.
					curItem = (isPlaying ? audioService.getCurrentItem() : AudioItem.empty());
					int count = playlist.size();
					for(int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if(item != null)
						{
							String uri = item.uri;
							boolean isCurItem = item.isSameAs(curItem);
							boolean isFileExists;

							// If item is cached attempt to verify whether it is a local
							// file that has been deleted. In this case update the cache
							// state appropriately.
							if(audioCacheService.isCached(uri))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if(cacheItem.retained)
								{
									// A file counts as present only if storage is available, the
									// entry names a file and that path exists. Example: an empty
									// fileName counts as missing, so the retained flag is cleared.
									isFileExists = (storageAvailable && audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()));
									if(!isFileExists)
									{
										audioCacheService.setRetained(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									isFileExists = (storageAvailable && audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()));
									if(isFileExists)
										audioCacheService.setRetained(uri, true);
									else
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// Downloads queued before are restarted only for remote, non-live
								// items, and only when the storage utility says downloads should
								// resume.
								if(resumeDownloads && status == CacheItem.CacheState.QUEUED)
								{
									if(item.isRemote() && !item.type.isLiveStream())
										audioCacheService.startDownload(item.uri, false);
								}
								else if(status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									// A leftover playing or streaming mark on an item that is not
									// the one now playing is reset to STOPPED.
									if(!isPlaying || !isCurItem)
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							if(isPlaying)
							{
								if(isCurItem)
								{
									if(audioService.isPlaying())
									{
										if(audioService.isStreaming())
											audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										else
											audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
									else if(audioService.isPaused())
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}
				else
				{
					int count = playlist.size();
					for(int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if(item != null)
						{
							String uri = item.uri;
							if(audioCacheService.isCached(uri))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if(cacheItem.retained)
								{
									boolean isFileExists = (storageAvailable && audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()));
									// The file is still there, so nothing changes for this item.
									if(isFileExists)
										continue;

									audioCacheService.setRetained(uri, false);
									changed = true;
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isFileExists = (storageAvailable && audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()));
									if(isFileExists)
									{
										audioCacheService.setRetained(uri, true);
										changed = true;
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if(playlist != null)
			{
			}
			// True when any cache state or retained flag was written, which tells onPostExecute to
			// redraw.
			return changed;
		}

		@Override
		protected void onPostExecute(final Boolean changed)
		{
			// Runs on the main thread; a cancelled task skips the redraw, and so does a pass that
			// changed nothing.
			if(!isCancelled())
			{
				if(changed && listView != null)
				{
					RecyclerView.Adapter adapter = listView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

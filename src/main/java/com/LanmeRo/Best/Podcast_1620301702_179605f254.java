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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own listener for the transport buttons, for taps on episode rows and for
 * building each row's context menu, so the adapter created in refreshAdapter receives this
 * instance for all three roles.
 */
public class Podcast_1620301702_179605f254 extends AndromoActivity
	implements android.view.View.OnClickListener, EpisodeListAdapter.TrackClickListener,
		EpisodeListAdapter.ContextMenuListener
{
	/**
	 * Static, so it is shared by every instance; when false, populateContextMenu leaves out the
	 * download and download-and-play entries for remote episodes that are not yet cached.
	 */
	private static boolean cacheActionsEnabled = true;
	/**
	 * Shared by all instances and consulted only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	// Context menu groups; also used as permission request codes for the ringtone groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Each group id names one action. The item id of every context entry carries the playlist
	 * index of the row, and onContextItemSelected switches on the group and reads the index back
	 * from the item id.
	 */
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Values 11 to 19 stay clear of the ringtone group codes 1 to 3, which double as permission
	 * request codes in requestStorageAccess and onRequestPermissionsResult.
	 */
	private static final int MENU_GROUP_DOWNLOAD_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAMED = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE_CACHED = 19;

	// Player type handed to the audio service
	private static final int AUDIO_PLAYER_TYPE = 2;

	/**
	 * Together with the four fields below, trackInfoShoutcast and trackInfoScrollY, holds the text
	 * for the track info dialog. showTrackInfo or the track info callback writes these fields,
	 * onPrepareDialog reads them, and onSaveInstanceState/onCreate carry them across recreation.
	 */
	java.lang.String trackInfoTitle;
	java.lang.String trackInfoAlbum;
	java.lang.String trackInfoArtist;
	java.lang.String trackInfoYear;
	java.lang.String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is set before DIALOG_TRACK_LOAD is shown and
	 * cleared when the fetch ends or fails. Because it is saved as a parcelable, a recreated
	 * activity still knows which item's fetch was in progress.
	 */
	AudioItem pendingTrack;
	/**
	 * Running detail task. Cancelling the progress dialog or destroying the activity cancels it; a
	 * null value tells the dialog's cancel listener there is nothing to stop.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * URL whose station info request last failed. It is written from the stream task's error
	 * callback, and isNewBadHtml compares against it so a live stream known to fail goes straight
	 * to empty station info.
	 */
	volatile java.lang.String lastBadHtml;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects; it is combined
	 * with audioServiceBinding so bindService is not issued twice.
	 */
	private boolean audioServiceBound;
	private boolean audioCacheBound;
	/**
	 * Set just before the cache service is started and bound in onStart and cleared in onStop. It
	 * keeps repeated onStart calls from binding again while the connection is still pending, and
	 * lets onStop unbind a connection that has not arrived yet.
	 */
	private boolean audioCacheStarting;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	/**
	 * Latest cache reconciliation task. A new one is started on each cache or service connection
	 * and on cache LOADED broadcasts, and onStop cancels whichever is stored here.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheSnapshot currentCache;
	/**
	 * Vertical scroll offset of the dialog's description. It is captured in onSaveInstanceState,
	 * restored in onCreate and applied by a posted scroll in onPrepareDialog; it is reset to 0
	 * whenever new track info is stored.
	 */
	int trackInfoScrollY;
	/**
	 * Whether the array resources describe a playlist the manager must expand. It decides in
	 * onCreate between loading through the manager and building directly, and it gates the save in
	 * onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first episode once both the playlist and the audio service are
	 * available. refreshAdapter or the service connection consumes it, whichever runs with both
	 * present.
	 */
	private boolean pendingAutoPlay;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action from the options menu; it is null while the menu is not inflated or when
	 * needRefreshAction is false.
	 */
	private android.view.MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner should run even though refreshMenuItem does not exist
	 * yet; onCreateOptionsMenu starts the spinner once the item is found.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps its refresh action; it is true only for expandable playlists,
	 * and onCreateOptionsMenu removes the item otherwise.
	 */
	private boolean needRefreshAction;
	private PlayerType playerType;
	/**
	 * Progress bar updated by progressRunnable and by POSITION_CHANGED broadcasts; both skip their
	 * work while it is null, and onStop clears it.
	 */
	private android.widget.SeekBar seekBar;
	private android.widget.TextView currentTimeView;
	/**
	 * Last status line shown in the title view, kept so it can be saved in onSaveInstanceState and
	 * shown again after recreation.
	 */
	private java.lang.String statusText;

	/**
	 * True while the track info dialog is open. The dialog's OK button and cancel listener clear
	 * it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	String trackInfoShoutcast;
	/**
	 * Reused by setRepeatMode so quick successive repeat changes replace the visible message
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Lazily looked up by setStatusText. playEpisode and onStop reset it to null so the next
	 * status update finds the view again.
	 */
	private android.widget.TextView titleView;
	/**
	 * Inflated view of the track info dialog. It is kept so onPrepareDialog can fill its fields
	 * and onSaveInstanceState can read its scroll position.
	 */
	private android.view.View trackInfoView;
	private int textColor = -536870913;
	private int subtitleTextColor = -536870913;
	private int toolbarColor;

	// Pending permission request
	private int pendingRequestCode;
	/**
	 * Playlist index of the item waiting for a permission, paired with pendingRequestCode; -1 in
	 * both means no request is outstanding.
	 */
	private int pendingPermissionItem;

	/**
	 * Starts with no permission request pending (-1 in both fields) and the STREAM player type
	 * until onStart reads the preference.
	 */
	public Podcast_1620301702_179605f254()
	{
		super();
		playerType = PlayerType.STREAM;
		pendingRequestCode = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Builds a {@link android.app.PendingIntent} that starts playback of a playlist track in the audio service.
	 *
	 * @param parent      The presenting {@link android.content.Context}.
	 * @param playlist    The {@link Playlist} to play.
	 * @param position    The position in the playlist to begin playing.
	 * @param title       An optional title.
	 * @param requestCode The request code of the pending intent.
	 * @return The {@link android.app.PendingIntent}.
	 */
	static PendingIntent buildPlayPendingIntent(Context parent, Playlist playlist, int position, String title,
												int requestCode)
	{
		// Wraps buildPlayIntent for the cache service, which receives it as the autoplay action
		// after a download. The caller's requestCode keeps PendingIntents built from otherwise
		// equal intents from being merged, since extras do not take part in PendingIntent
		// matching.
		Intent intent = buildPlayIntent(parent, playlist, position, title);

		return PendingIntent.getService(parent, requestCode, intent, 0);
	}

	/**
	 * Creates the intent used to start playback in the audio service.
	 *
	 * @param parent   The presenting {@link android.content.Context}.
	 * @param playlist The {@link Playlist} to play.
	 * @param position The position in the playlist to begin.
	 * @param title    An optional title.
	 * @return The {@link Intent}.
	 */
	private static Intent buildPlayIntent(Context parent, Playlist playlist, int position, String title)
	{
		// The PLAY action carries the start index and the player type; the playlist id is added
		// only when a playlist is supplied, and the title only when it is non-empty.
		Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, parent, AudioService.class);
		intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", position);
		intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);

		if (playlist != null)
		{
			intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
		}

		String actionPrefix = Podcast_1620301702_179605f254_PlaylistManager.getActionPrefix();
		intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);

		if ((title != null) && !title.isEmpty())
		{
			intent.putExtra("com.LanmeRo.Best.extra.TITLE", title);
		}

		// A PendingIntent for the playlist manager's load of the same JSON file that
		// refreshPlaylist and savePlaylist use is attached to the play intent. RequestCodes.next()
		// gives it a fresh request code on each call.
		Intent loadIntent = Podcast_1620301702_179605f254_PlaylistManager.createLoadIntent(parent,
			"Podcast_1620301702_179605f254_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(parent, RequestCodes.next(), loadIntent, 0);

		intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		return intent;
	}

	/**
	 * Obtains and formats sharing text.
	 *
	 * @param item The {@link AudioItem} to describe.
	 * @return The text that describes the item.
	 */
	private String buildShareText(AudioItem item)
	{
		// The result falls back to an empty track string when the item is null, or when it has
		// neither a title nor a URI. The listening_to format is still applied to that empty
		// string.
		String track = "";

		if (item != null)
		{
			String title = item.title;

			// With a title, the optional artist, album and formatted date go in parentheses,
			// followed by the URI. For example, title "Ep", artist "Ann", album "Live", no year
			// and uri "u" give "Ep (Ann, Live) u".
			if ((title != null) && (title.length() > 0))
			{
				// Title (artist, album, date) followed by the URL
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);

				// Only the fields that are present are joined with ", ", in the order artist,
				// album, date. Album alone gives "(Live)" and year alone gives just the formatted
				// date in parentheses.
				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";

					if (haveArtist)
					{
						title += artist;

						if (haveAlbum)
						{
							title += ", " + album;
						}

						if (haveYear)
						{
							// The year field is parsed by DateParser and shown as an abbreviated
							// date in the device locale, not as the raw string.
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(),
								(DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
						}
					}
					else if (haveAlbum)
					{
						title += album;

						if (haveYear)
						{
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(),
								(DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
						}
					}
					else if (haveYear)
					{
						Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, date.getTime(),
							(DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
					}

					title += ")";
				}

				if (title.length() > 0)
				{
					title += " ";
				}

				// The URI is appended even when it is null, because the untitled branch below is
				// the only place that checks it.
				track = title + item.uri;
			}
			else
			{
				// Without a title, the URI alone is shared, and only when it is non-empty.
				String url = item.uri;

				if ((url != null) && (url.length() > 0))
				{
					track = item.uri;
				}
			}
		}

		// Every path ends here, so the returned text is always wrapped in the listening_to string
		// resource.
		return getString(R.string.listening_to, track);
	}

	/**
	 * Displays a permission explanation dialog.
	 *
	 * @param message          The message.
	 * @param positiveListener The button click {@link android.content.DialogInterface.OnClickListener}
	 * @param cancelListener   The cancel {@link android.content.DialogInterface.OnCancelListener}.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons get the same listener, which tells them apart by the which argument.
		// Callers therefore handle BUTTON_POSITIVE and BUTTON_NEGATIVE in one switch, and
		// cancelling by back press or an outside tap goes to cancelListener.
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveListener)
			.setNegativeButton(android.R.string.cancel, positiveListener)
			.setOnCancelListener(cancelListener).create();

		dialog.show();
	}

	/**
	 * Requests permission to access the external storage.
	 *
	 * @param requestCode A unique code that identifies the requesting action.
	 * @param item        The index of the item that originates the request.
	 */
	private void requestStorageAccess(int requestCode, int item)
	{
		// The request is recorded before the permission check so the rationale dialog's positive
		// button and onRequestPermissionsResult can read it back after control returns from the
		// system.
		pendingRequestCode = requestCode;
		pendingPermissionItem = item;
		boolean granted = android.support.v4.content.ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		if (!granted)
		{
			// The rationale dialog appears only when the platform reports the user has already
			// declined once; otherwise the system prompt is requested directly.
			boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (shouldShow)
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingPermissionItem = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								// pendingRequestCode still holds the group passed in, so the
								// result arrives in onRequestPermissionsResult under
								// MENU_GROUP_RINGTONE, MENU_GROUP_NOTIFICATION or
								// MENU_GROUP_ALARM.
								ActivityCompat.requestPermissions(Podcast_1620301702_179605f254.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							}
							default:
							{
								pendingRequestCode = -1;
								pendingPermissionItem = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPermissionItem = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				// The menu group doubles as the request code, which onRequestPermissionsResult
				// maps back to a ringtone type.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			// If the permission is already granted, the action runs at once. A request code
			// outside the three ringtone groups does nothing, but the pending state is still
			// cleared below.
			switch (requestCode)
			{
				case MENU_GROUP_RINGTONE:
				{
					setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case MENU_GROUP_NOTIFICATION:
				{
					setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case MENU_GROUP_ALARM:
				{
					setAsRingtone(item, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 *
	 * @param maxAge The maximum age of the saved playlist, in milliseconds.
	 */
	private void refreshPlaylist(long maxAge)
	{
		// Asks the manager to read the saved JSON playlist, bounded by maxAge. The outcome returns
		// as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which makes
		// PlaylistManagerReceiver fall back to expandPlaylist.
		Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301702_179605f254.PlaylistManager.action.LOAD",
			null, this, Podcast_1620301702_179605f254_PlaylistManager.class);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME",
			"Podcast_1620301702_179605f254_playlist.json");
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Shows the track info dialog for an item, filled from the supplied station info.
	 *
	 * @param item The {@link AudioItem} to describe.
	 * @param info The {@link StationInfo} snapshot.
	 */
	private void showTrackInfo(final AudioItem item, final StationInfo info)
	{
		// Runs from the stream task's callbacks. Clearing the loader first makes the progress
		// dialog's cancel listener a no-op, and the UI work is posted so the dialogs are swapped
		// on the handler's thread.
		trackInfoLoader = null;
		pendingTrack = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_TRACK_LOAD);
					String songTitle = item.title;
					String stationInfo = "";
					// StationInfo.empty() is compared by identity, so the sentinel passed on
					// errors and for known-bad URLs leaves the station section blank and the
					// dialog shows only the item title and description.
					if ((info != null) && (info != StationInfo.empty()))
					{
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							// The stream's current song is placed two line breaks below the item
							// title in the same title field.
							songTitle += lineSeparator + lineSeparator + info.getSongTitle();
						}
						// Station text is five lines: online or offline from a non-zero status,
						// current and unique listeners, peak listeners, maximum listeners and
						// bitrate, each taken from the station info.
						stationInfo =
							getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								lineSeparator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoTitle = songTitle;
					trackInfoShoutcast = stationInfo;
					// Streams have no tag data, so artist, album and year are blanked, and
					// onPrepareDialog hides those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the repeat mode for the playlist.
	 *
	 * @param repeatMode The {@link Playlist.RepeatMode}.
	 * @param message    An optional message to display.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The mode is applied in three places: the bound service, the local playlist, and the
		// REPEAT_MODE key in a private preferences file, written synchronously with commit. Any of
		// the first two is skipped when not available.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity",
			MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null)
			{
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			if (message != null && message.length() > 0)
			{
				// The toast is created once with empty text and then retargeted with setText, so
				// later calls replace the message rather than stacking toasts.
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * @param url The URL.
	 * @return True if the supplied URL is different from the URL that was previously reported as <i>bad.</i>
	 */
	private boolean isNewBadHtml(String url)
	{
		// Returns false for a null URL. With no recorded failure, lastBadHtml is null and any
		// non-null URL counts as new; after a failure on "u", only "u" returns false.
		return ((url != null) && (!url.equals(lastBadHtml)));
	}

	/**
	 * Requests permission to write settings.
	 *
	 * @param requestCode A unique code that identifies the requesting action.
	 * @param item        The index of the item that originates the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int item)
	{
		// The group and item are recorded first because the flow leaves the activity: the positive
		// button opens the system write-settings screen for this package, and onActivityResult
		// resumes with these values under REQUESTCODE_WRITE_SETTINGS.
		pendingRequestCode = requestCode;
		pendingPermissionItem = item;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestCode = -1;
						pendingPermissionItem = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						// This settings screen has no in-app grant result; onActivityResult
						// re-checks canWriteSettings when the user returns.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.LanmeRo.Best"));
						startActivityForResult(intent, REQUESTCODE_WRITE_SETTINGS);
						break;
					}
					default:
					{
						pendingRequestCode = -1;
						pendingPermissionItem = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPermissionItem = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Makes the audio service take over the supplied playlist, keeping its current track and playback state when
	 * it is already playing an equivalent playlist.
	 *
	 * @param newPlaylist The {@link Playlist}.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// Gives the service newPlaylist while trying to keep its current track and state. If the
		// service has no playlist, newPlaylist is handed over as is. If the service holds a
		// different instance that is not equivalent, the method returns and the service keeps its
		// own list.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();

			if (audioServicePlaylist != null)
			{
				Playlist.prepare();

				// The same instance means the service already reflects this list, so its current
				// index is kept and only the playback state is copied.
				if (audioServicePlaylist != newPlaylist)
				{
					// A playlist that is not equivalent belongs to other content, so the service's
					// list and track are left alone.
					if (!audioServicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's index is trusted only if it is valid and still points at the
					// item the service is playing. Otherwise the playing item is looked up in
					// newPlaylist, first by item and then by URI. For example, stale index 3 with
					// the item now at 5 moves newPlaylist to 5.
					int index = audioServicePlaylist.getCurrentIndex();

					if (!audioServicePlaylist.isValidIndex(index) || !AudioItem.areSame(audioServicePlaylist.getItem(index),
						audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();

						if (item != null)
						{
							// Attempt to find by the item.  If that fails, try the URL.
							index = newPlaylist.indexOf(item);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// A lookup that fails (-1) leaves newPlaylist's own current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied so populateContextMenu, which reads
				// playlist.playbackState, offers the right play, pause and stop entries.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AUDIO_PLAYER_TYPE;
		}
	}

	/**
	 * Sets the status text.  Takes care of finding and caching the TextView instance.
	 *
	 * @param statusText The status text.
	 */
	private void setStatusText(String statusText)
	{
		// The text is remembered even when the view is missing, so onSaveInstanceState can keep it
		// and a later call can show it.
		this.statusText = statusText;
		if (titleView == null)
		{
			titleView = (android.widget.TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(statusText);
		}
	}

	/**
	 * Plays an episode.  Binds to the audio service if necessary and plays the selected index.
	 *
	 * @param index The index.
	 */
	private void playEpisode(int index)
	{
		// The playlist's index moves even if nothing can play. Playback starts only when the
		// adapter has an item at that index and the service is bound. For example, with the
		// service not yet connected, only the selection changes.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if ((item != null) && (audioService != null))
		{
			// The service is pointed at this list and marked active before the PLAY intent is
			// sent, so the intent's TRACK_INDEX refers to this playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = AUDIO_PLAYER_TYPE;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", index);

			if (audioCacheService != null)
			{
				// A saved position from the cache service becomes SEEK_TO, so a partly heard
				// episode resumes; 0 is passed too, while a negative value adds no seek.
				int position = audioCacheService.getProgress(item.uri);
				if (position >= 0)
				{
					intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", position);
				}
			}

			// Starting the service as well as binding keeps it alive after onStop unbinds, so
			// playback continues when the activity is not visible.
			startService(intent);

			titleView = null;

			// Binding happens only if no connection exists yet. audioServiceBinding is raised
			// first so onStart does not bind a second time while this bind is pending.
			if (!audioServiceBound)
			{
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Sets the selected item as ringtone, notification or alarm sound.
	 *
	 * @param index The {@link AudioItem} index.
	 * @param type  The system-defined {@link RingtoneManager} ringtone type constant.
	 */
	private void setAsRingtone(int index, int type)
	{
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and telephony available for the ringtone type only. Each failure shows its own toast;
		// success hands the item and folder to SetRingtoneService, whose outcome is broadcast to
		// SetRingtoneReceiver.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}

				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						// Notification and alarm sounds are allowed on any device; only the phone
						// ringtone needs telephony.
						if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE))
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the ringtone type name.
	 *
	 * @param ringtoneType The type ({@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION}
	 *                     or {@link RingtoneManager#TYPE_ALARM}).
	 * @return The localized type name.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		// Maps the three RingtoneManager types to their string resources; any other value throws
		// IllegalArgumentException, so callers pass only those constants.
		int typeName;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeName = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				typeName = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeName = R.string.ringtone;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return getString(typeName);
	}

	/**
	 * Managed dialog ids for showDialog and onCreateDialog. They are a separate namespace from the
	 * menu groups, so sharing the values 2 and 3 with them causes no clash.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_LOAD = 3;

	/**
	 * Request code for the write-settings screen. It is kept apart from the permission request
	 * codes 1 to 3 so onActivityResult can recognise it.
	 */
	private static final int REQUESTCODE_WRITE_SETTINGS = 50;

	/**
	 * True from the bindService call until onStop, covering the gap before onServiceConnected;
	 * onStop unbinds when either this or audioServiceBound is set.
	 */
	private boolean audioServiceBinding = false;
	/**
	 * These three flags are false, so the ringtone, notification and alarm groups in
	 * onContextItemSelected do nothing unless the flags are changed.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareAllowed gates the per-episode share entry and its handler; showShareAction decides
	 * whether the toolbar share action is kept in onCreateOptionsMenu.
	 */
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * -1 means not yet resolved; onCreate reads the theme color once, and the share fallback
	 * passes it to ResourceHelper.getAppName.
	 */
	int themeColor = -1;
	/**
	 * Phase of the blinking time display; blinkTimer flips it on every tick.
	 */
	private boolean titleVisible = false;
	/**
	 * Created with the activity, so it posts to the looper of the thread that constructs the
	 * activity. The task callbacks use it to defer dialog changes.
	 */
	private final android.os.Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Episode index from the launching intent's AutoPlayTrack extra, with -1 for none. Whichever
	 * of refreshAdapter and the service connection first sees both the playlist and the service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Generates an analytics event identifier.
	 *
	 * @return The full event name.
	 */
	private static String buildAnalyticsEventName()
	{
		// Produces "podcast_event" from the lower-cased activity type.
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to expand the playlist from the array resources and save it.
	 */
	private void expandPlaylist()
	{
		// Registers a settings-only playlist (key, manual expansion, shuffle order, repeat off,
		// episode class) with the manager before starting the EXPAND action. The manager expands
		// it from four parallel arrays (files, titles, descriptions, types) and saves the result
		// to the JSON file. PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast later stops the
		// spinner started here.
		Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301702_179605f254.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Podcast_1620301702_179605f254_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Podcast_1620301702_179605f254/podcast_playlist_23";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301702_179605f254_Episode";
		Podcast_1620301702_179605f254_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast_1620301702_179605f254_track_files);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast_1620301702_179605f254_track_titles);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast_1620301702_179605f254_track_descriptions);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast_1620301702_179605f254_track_types);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME",
			"Podcast_1620301702_179605f254_playlist.json");
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates or updates the list adapter, restores the scroll position and handles a pending auto-play.
	 */
	private void refreshAdapter()
	{
		// Works only once onCreate has set recyclerView. The first call creates the adapter with
		// this activity as its three listeners; later calls swap in the current playlist. The
		// cache service is passed only when bound, because onStop and the cache disconnect clear
		// it separately.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			EpisodeListAdapter adapter = new EpisodeListAdapter(this, this, this, playlist, audioCacheService,
				R.layout.podcast_list_row_podcast_1620301702_179605f254);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
				{
					adapter.setCache(audioCacheService);
				}
			}
		}

		// Scrolling to the saved index after the data swap puts the list back where
		// saveScrollPosition left it, including after a refresh.
		restoreScrollPosition();

		// An auto-play request starts playback only if the service is stopped, or paused on
		// another playlist; a paused session of this same list is left alone. Either way the
		// request is consumed. For example, autoPlayTrack 2 with the service paused on this list
		// plays nothing and is reset to -1.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent))
				{
					playEpisode(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else if (pendingAutoPlay)
			{
				boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent))
				{
					playEpisode(0);
				}

				pendingAutoPlay = false;
			}
		}
	}

	private Playlist.ShuffleMode getPlaybackOrder()
	{
		Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;

		if (playbackOrder == null)
		{
			if (playlist != null)
			{
				playbackOrder = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playbackOrder = audioService.getShuffleMode();
			}
			else
			{
				playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playbackOrder;
	}

	/**
	 * Restores the saved scroll position.
	 */
	private void restoreScrollPosition()
	{
		// Reads listIndex from the activity's own preferences, written by saveScrollPosition; it
		// defaults to row 0 when nothing was saved.
		SharedPreferences savedValues = getPreferences(MODE_PRIVATE);

		if (savedValues != null)
		{
			int listIndex = savedValues.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the scroll position, the player state and the current track.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored. NO_POSITION, which occurs when no row is
			// fully visible, for example with an empty list, is stored as row 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", position);

					if (playlist != null)
					{
						// The playback state name and current index are written in the same commit
						// as the scroll row.
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	/**
	 * @return True if the audio service is available and the current playlist is being played.
	 */
	private boolean isPlayingThisPlaylist()
	{
		// True only when the bound service holds an equivalent playlist. Previous/next buttons use
		// it to choose between service-side skipping and moving the local index, and
		// AudioServiceReceiver uses it to ignore broadcasts about other content.
		return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Checks whether system settings can be modified, which is needed to set ringtone, notification and alarm
	 * sounds.
	 *
	 * @return True if setting changes can occur.
	 */
	private boolean canWriteSettings()
	{
		boolean write;

		// Before API 23 there is no runtime write-settings grant, so writing is assumed possible.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			write = Settings.System.canWrite(this);
		}
		else
		{
			write = true;
		}
		return write;
	}

	/**
	 * @return True if the device has telephony or its type cannot be determined.
	 */
	private boolean hasTelephony()
	{
		boolean telephony;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on
		// devices without a phone radio, returns false.
		telephony = ((telephonyManager == null) ||
			(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));

		return telephony;
	}

	/**
	 * Starts the refresh action button animation, or remembers to start it once the action exists.
	 */
	private void startRefreshAnimation()
	{
		// Expanding the action view shows the spinner. Without a menu item yet, the request is
		// parked in refreshSpinning for onCreateOptionsMenu to pick up.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	/**
	 * Stops the refresh action button animation.
	 */
	private void stopRefreshAnimation()
	{
		// Collapses the spinner if the item exists and always clears the parked request, so a
		// later menu inflation does not restart it.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Saves the playlist.
	 */
	private void savePlaylist()
	{
		// The manager saves whatever playlist is registered as current, so this activity's list is
		// registered right before the SAVE action starts.
		Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301702_179605f254.PlaylistManager.action.SAVE",
			null, this, Podcast_1620301702_179605f254_PlaylistManager.class);
		intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME",
			"Podcast_1620301702_179605f254_playlist.json");
		Podcast_1620301702_179605f254_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Checks whether external storage is mounted.
	 *
	 * @return True if external storage is mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
	}

	/**
	 * @param fileName The cached file name.
	 * @return True if the cache service is available and the cached file exists.
	 */
	private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName)
	{
		// Requires the cache service, a non-empty file name, and an existing file at the path the
		// service resolves for that name; it short-circuits before touching the file system.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
			new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Starts an episode detail activity instance.
	 *
	 * @param episodeIndex The adapter position corresponding to the episode.
	 */
	@Override
	public void onTrackClick(int episodeIndex)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being
		// removed, are ignored.
		if (episodeIndex < 0)
		{
			return;
		}

		Intent intent = new Intent(this, Podcast_1620301702_179605f254_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", episodeIndex);
		// The intent carries only the index, so the playlist is handed to the episode screen
		// through the manager's static current playlist. The screen is launched through the ad
		// manager after its interstitial step.
		Podcast_1620301702_179605f254_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Populates the context menu for the item at the specified index.
	 *
	 * @param menu  The menu.
	 * @param index The item index.
	 */
	@Override
	public void populateContextMenu(android.view.ContextMenu menu, int index)
	{
		// Entries depend on the item and on live service and cache state: remote, non-live items
		// not yet cached get download, stream and transport entries; local, cached or live items
		// get play, transport and delete entries. Track info and, when allowed, share are added
		// for every valid index; an invalid index or null playlist gives an empty menu.
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			AudioItem currentItem = playlist.getItem(index);
			if (currentItem != null)
			{
				menu.setHeaderTitle(currentItem.title);
			}
			else
			{
				menu.setHeaderTitle(getString(R.string.audio_context_menu_title));
			}

			if (audioCacheService != null)
			{
				boolean playlistIsCurrent = ((audioService != null) && playlist.isSameAs(audioService.getPlaylist()));

				// The cache state can change at any time, so it is queried each time
				if ((currentItem != null) && currentItem.isRemote() && !currentItem.isLiveStream() &&
					!audioCacheService.isCached(currentItem.uri))
				{
					// The cache status is read fresh for each decision below because downloads
					// progress in the background.
					if (cacheActionsEnabled)
					{
						CacheItem.CacheState state = audioCacheService.getStatus(currentItem.uri);
						// Download entries appear only when the item is not queued, downloading,
						// downloaded or playing. Download-and-play is further withheld while it is
						// streaming, since it is already being played from the network.
						boolean isQueuable = (state != CacheItem.CacheState.QUEUED) &&
							(state != CacheItem.CacheState.DOWNLOADING) &&
							(state != CacheItem.CacheState.DOWNLOADED) &&
							(state != CacheItem.CacheState.PLAYING);

						if (isQueuable)
						{
							if (audioCacheService.getStatus(currentItem.uri) != CacheItem.CacheState.STREAMING)
							{
								java.lang.CharSequence downloadAndPlay = getString(R.string.audio_context_menu_download_and_play);
								menu.add(MENU_GROUP_DOWNLOAD_PLAY, index, 0, downloadAndPlay);
							}

							java.lang.CharSequence download = getString(R.string.audio_context_menu_download);
							menu.add(MENU_GROUP_DOWNLOAD, index, 0, download);
						}
					}

					// Cancel is offered only during an active download; queued items get no cancel
					// entry here.
					boolean isDownloading = audioCacheService.getStatus(currentItem.uri) == CacheItem.CacheState.DOWNLOADING;

					if (isDownloading)
					{
						java.lang.CharSequence cancelDownload = getString(R.string.audio_context_menu_cancel_download);
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, cancelDownload);
					}

					CacheItem.CacheState state = audioCacheService.getStatus(currentItem.uri);
					// Stream is offered when the item is not already streaming, downloading,
					// downloaded or playing; a queued item can still be streamed.
					boolean isStreamable = (state != CacheItem.CacheState.STREAMING) &&
						(state != CacheItem.CacheState.DOWNLOADING) &&
						(state != CacheItem.CacheState.DOWNLOADED) &&
						(state != CacheItem.CacheState.PLAYING);

					if (isStreamable)
					{
						java.lang.CharSequence streamTitle = getString(R.string.audio_context_menu_stream);
						menu.add(MENU_GROUP_STREAMED, index, 0, streamTitle);
					}

					boolean canPlay = false;

					// Transport entries need the service to hold this playlist and the row to be
					// its current index. For example, row 4 while the service plays row 2 of this
					// list gets no pause or stop.
					if (playlistIsCurrent && playlist.isCurrentIndex(index))
					{
						canPlay = true;
					}

					// For remote items the live service state decides: pause only while playing,
					// stop while playing or paused, and rewind only if the service position is
					// past 0.
					if (canPlay && audioService.isPlaying())
					{
						java.lang.CharSequence title = getString(R.string.audio_context_menu_pause);
						menu.add(MENU_GROUP_PAUSE, index, 0, title);
					}

					if (canPlay && (audioService.isPlaying() || audioService.isPaused()))
					{
						java.lang.CharSequence stopTitle = getString(R.string.audio_context_menu_stop);
						menu.add(MENU_GROUP_STOP, index, 0, stopTitle);

						if ((audioService != null) && (audioService.getPosition() > 0))
						{
							java.lang.CharSequence rewindTitle = getString(R.string.audio_context_menu_rewind);
							menu.add(MENU_GROUP_REWIND, index, 0, rewindTitle);
						}
					}
					else
					{
						// For rows the service is not on, rewind appears when the cache service
						// has a saved position above 0 for the URI, which playEpisode would
						// otherwise pass as SEEK_TO.
						int cachedPosition = audioCacheService.getProgress(currentItem.uri);

						if (cachedPosition > 0)
						{
							java.lang.CharSequence rewindTitle = getString(R.string.audio_context_menu_rewind);
							menu.add(MENU_GROUP_REWIND, index, 0, rewindTitle);
						}
					}
				}
				else
				{
					// Local, cached and live items use the playlist's copied playbackState instead
					// of querying the service.
					boolean canPlay = false;

					if (playlistIsCurrent && playlist.isCurrentIndex(index))
					{
						canPlay = true;
					}

					AudioService.PlaybackState state = playlist.playbackState;

					// Play is offered unless this exact row is current and playing. A paused or
					// stopped current row, or any other row, can be played.
					if (!canPlay || (state != AudioService.PlaybackState.Playing))
					{
						java.lang.CharSequence playTitle = getString(R.string.audio_context_menu_play);
						menu.add(MENU_GROUP_PLAY, index, 0, playTitle);
					}

					if (canPlay)
					{
						// Preparing counts as playing for the pause entry, so a track that is
						// still buffering can be paused.
						if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
						{
							java.lang.CharSequence title = getString(R.string.audio_context_menu_pause);
							menu.add(MENU_GROUP_PAUSE, index, 0, title);
						}

						if (state != AudioService.PlaybackState.Stopped)
						{
							java.lang.CharSequence stopTitle = getString(R.string.audio_context_menu_stop);
							menu.add(MENU_GROUP_STOP, index, 0, stopTitle);
						}

						if ((audioService != null) && (audioService.getPosition() > 0))
						{
							java.lang.CharSequence rewindTitle = getString(R.string.audio_context_menu_rewind);
							menu.add(MENU_GROUP_REWIND, index, 0, rewindTitle);
						}
					}
					else
					{
						int cachedPosition = audioCacheService.getProgress(currentItem.uri);

						if (cachedPosition > 0)
						{
							java.lang.CharSequence rewindTitle = getString(R.string.audio_context_menu_rewind);
							menu.add(MENU_GROUP_REWIND, index, 0, rewindTitle);
						}
					}

					// Delete appears only for items whose download is in the cache.
					if ((currentItem != null) && audioCacheService.isCached(currentItem.uri))
					{
						java.lang.CharSequence remove = getString(R.string.audio_context_menu_delete);
						menu.add(MENU_GROUP_DELETE_CACHED, index, 0, remove);
					}
				}
			}

			// Track info is the group onContextItemSelected handles.
			menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);

			// The share entry follows the same shareAllowed flag as its handler in
			// onContextItemSelected.
			if (shareAllowed)
			{
				java.lang.CharSequence share = getString(R.string.audio_context_menu_share);
				menu.add(MENU_GROUP_SHARE, index, 0, share);
			}
		}
	}

	@Override
	protected java.lang.String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1620301702_179605f254_activity_title);
	}

	@Override
	protected java.lang.String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent intent)
	{
		// After the write-settings screen closes, a grant moves the pending ringtone request on to
		// the storage-permission step with the saved group and item. A refusal drops the request.
		// super always runs so other results still reach the base class.
		if (requestCode == REQUESTCODE_WRITE_SETTINGS)
		{
			boolean authorized = canWriteSettings();

			if (authorized)
			{
				if ((pendingRequestCode != -1) && (pendingPermissionItem != -1))
				{
					requestStorageAccess(pendingRequestCode, pendingPermissionItem);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(android.view.View view)
	{
		if (view != null)
		{
			int id = view.getId();

			// Play resumes the local current index, or 0 with no playlist, after pointing the
			// service at this list. It needs a bound service; otherwise the tap is ignored.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_PLAYER_TYPE;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
					startService(intent);
					buildAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this list, it moves to the previous track. Otherwise
				// only the local index moves and the list is redrawn, so a later play starts from
				// the new row.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast naming the
				// new mode; a missing playlist or mode counts as OFF.
				Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch(repeatMode)
				{
					case OFF:
					{
						String message = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
						break;
					}
					case ONE_TRACK:
					{
						String message = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
						break;
					}
					case ALL_TRACKS:
					{
						String message = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, message);
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Only entries from populateContextMenu carry a playlist index as item id. An id of -1 and
		// unknown groups fall through to the base class, and every known group reports the event
		// as handled.
		int itemId = item.getItemId();
		boolean handled;

		if (itemId != -1)
		{
			handled = true;
			int group = item.getGroupId();
			switch (group)
			{
				// The ringtone-type groups run a two-step flow: the write-settings grant first (a
				// system screen, resumed in onActivityResult), then storage permission, which ends
				// in setAsRingtone. The group and item id are carried through pendingRequestCode
				// and pendingPermissionItem.
				case MENU_GROUP_RINGTONE:
				{
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							requestStorageAccess(MENU_GROUP_RINGTONE, itemId);
						}
						else
						{
							requestWriteSettingsPermission(MENU_GROUP_RINGTONE, itemId);
						}
					}
					break;
				}
				case MENU_GROUP_NOTIFICATION:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestStorageAccess(MENU_GROUP_NOTIFICATION, itemId);
						}
						else
						{
							requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, itemId);
						}
					}
					break;
				}
				case MENU_GROUP_ALARM:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestStorageAccess(MENU_GROUP_ALARM, itemId);
						}
						else
						{
							requestWriteSettingsPermission(MENU_GROUP_ALARM, itemId);
						}
					}
					break;
				}
				case MENU_GROUP_DOWNLOAD_PLAY:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							// A fresh request code per download keeps each auto-play PendingIntent
							// separate, so two queued downloads do not share one intent with the
							// first one's extras.
							int requestCode = RequestCodes.next();
							PendingIntent autoPlayIntent =
								buildPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);

							if (autoPlayIntent != null)
							{
								// With the cache service bound, the download is queued directly
								// along with the pending play intent; otherwise the service is
								// started with a DOWNLOAD action carrying the URI, the autoplay
								// flag and the same intent.
								if (audioCacheService != null)
								{
									audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
								}
								else
								{
									Intent startIntent =
										new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									startIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
									startIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
									startIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(startIntent);
								}

								buildAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								android.widget.Toast.makeText(this,
									R.string.error_unable_to_start_audio_service, android.widget.Toast.LENGTH_LONG)
									.show();
							}
						}
					}
					break;
				}
				case MENU_GROUP_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								// Plain download without auto-play; the unbound path sends the
								// same request as an intent with AUTOPLAY false.
								audioCacheService.startDownload(audioItem.uri, false);
							}
							else
							{
								android.content.Intent startIntent =
									new android.content.Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
								startIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
								startService(startIntent);
							}
						}
					}
					break;
				}
				case MENU_GROUP_REWIND:
				{
					// For the service's current row, playback seeks to 0 and the saved resume
					// point is zeroed. For any other row, only the saved point is zeroed, and only
					// when the cache service is bound; otherwise nothing changes and no redraw
					// happens.
					boolean refreshRecycler = false;
					if ((audioService != null) && (playlist != null))
					{
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

						if (isCurrent)
						{
							audioService.playerType = AUDIO_PLAYER_TYPE;
							audioService.setActive(true);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								// Saved positions are keyed by item uri, so this resets the
								// resume point that playEpisode would otherwise pass as SEEK_TO.
								String uri = playlist.getUri(itemId);
								audioCacheService.setProgress(uri, 0);
							}

							refreshRecycler = true;
						}
						else
						{
							// The cache stores positions by item uri
							if (audioCacheService != null)
							{
								String uri = playlist.getUri(itemId);
								audioCacheService.setProgress(uri, 0);
								refreshRecycler = true;
							}
						}

						if (refreshRecycler)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Streaming and playing share one path. playEpisode starts the service on the row,
				// and whether the audio comes from the network or the cache is left to the
				// services.
				case MENU_GROUP_STREAMED:
				case MENU_GROUP_PLAY:
				{
					playEpisode(itemId);
					buildAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case MENU_GROUP_PAUSE:
				{
					// Pause and stop act only when the row is the service's current item in this
					// playlist; for any other row the entry does nothing.
					if ((audioService != null) && (playlist != null))
					{
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

						if (isCurrent)
						{
							audioService.playerType = AUDIO_PLAYER_TYPE;
							audioService.setActive(true);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case MENU_GROUP_STOP:
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

						if (isCurrent)
						{
							audioService.playerType = AUDIO_PLAYER_TYPE;
							audioService.setActive(true);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case MENU_GROUP_SHARE:
				{
					// Shares the selected item rather than the now-playing track. The text comes
					// from buildShareText, and the app name is used when that text is empty.
					if (shareAllowed)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem clickedItem = playlist.getItem(itemId);

							if (clickedItem != null)
							{
								String track = buildShareText(clickedItem);

								if (track.length() == 0)
								{
									String brand = ResourceHelper.getAppName(this, themeColor);
									track = getString(R.string.listening_to, brand);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, track);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				case MENU_GROUP_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null)
						{
							// pendingTrack must be set before showDialog, because onPrepareDialog
							// for DIALOG_TRACK_LOAD reads it to choose and start the right fetch.
							pendingTrack = audioItem;
							showDialog(DIALOG_TRACK_LOAD);
						}
					}
					break;
				}
				case MENU_GROUP_CANCEL_DOWNLOAD:
				{
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);

							if (audioItem != null)
							{
								// Cancel goes straight to the bound cache service; with no binding
								// there is nothing to send.
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				}
				case MENU_GROUP_DELETE_CACHED:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null)
						{
							// Deletion works bound or unbound. Without a binding, the cache
							// service is started with a DELETE action for the URI, and the result
							// is a DELETED broadcast.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCache(audioItem.uri);
							}
							else
							{
								android.content.Intent startIntent =
									new android.content.Intent("com.LanmeRo.Best.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
								startService(startIntent);
							}
						}
					}
					break;
				}
				default:
				{
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(android.os.Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart, which registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1620301702_179605f254_activity_title);
		// The list and its layout manager are set up before any path below can call
		// refreshAdapter, which returns early without recyclerView.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean isShowingDetail = false;

		if (themeColor == -1)
		{
			themeColor = ResourceHelper.getThemeColor(this);
		}

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The bundle keys here must match those written in onSaveInstanceState exactly,
			// including the spelling of LastBad7Html.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pendingTrack means a detail fetch was in progress when the activity was
			// destroyed.
			isShowingDetail = pendingTrack != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setStatusText(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			// -1 means no episode was requested for auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean isReturningFromPlayer = intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// While the manager is already loading or expanding, no new request is started; its
		// broadcast will still deliver the playlist to the receiver registered in onStart.
		if (!Podcast_1620301702_179605f254_PlaylistManager.isLoadingOrExpanding(this))
		{
			// An expandable list is loaded through the manager and arrives asynchronously; any
			// other list is built synchronously from the arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301702_179605f254_track_types,
				R.array.Podcast_1620301702_179605f254_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Load regardless of age while track info is being shown or fetched
				long maxAge = (showingTrackInfo || isShowingDetail) ? 0 : DateUtils.DAY_IN_MILLIS;
				refreshPlaylist(maxAge);
			}
			else
			{
				// Uses the same key, arrays and settings as expandPlaylist, so both construction
				// paths describe the same playlist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Podcast_1620301702_179605f254/podcast_playlist_23";
				Playlist.PlaylistBuilder trackBuilder = builder.withResources(this,
					R.array.Podcast_1620301702_179605f254_track_files,
					R.array.Podcast_1620301702_179605f254_track_titles,
					R.array.Podcast_1620301702_179605f254_track_descriptions,
					R.array.Podcast_1620301702_179605f254_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				trackBuilder.shuffleMode = getPlaybackOrder();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.itemClassName = "com.LanmeRo.Best.Podcast_1620301702_179605f254_Episode";
				playlist = trackBuilder.build();

				refreshAdapter();
			}
		}
		else
		{
			// On a fresh launch the expandable flag is computed here; after recreation the
			// restored value is kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301702_179605f254_track_types,
					R.array.Podcast_1620301702_179605f254_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already running gets its spinner back, parked until the menu exists.
			if (Podcast_1620301702_179605f254_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front, even
		// when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adContainer);

		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		android.view.Display display = manager.getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Created once per id and cached by the managed-dialog mechanism until removeDialog. The
		// load dialog is removed after each fetch, so every fetch gets a new progress dialog,
		// while onPrepareDialog refreshes the info dialog on every show.
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							// Clearing the flag on OK or cancel stops onSaveInstanceState from
							// recording the scroll offset, and stops onCreate from asking for a
							// reload of any age.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case DIALOG_TRACK_LOAD:
			{
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling acts only while a task is running. Paths that already cleared
						// trackInfoLoader leave the cleanup to their own code.
						if (trackInfoLoader != null)
						{
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrack = null;
							removeDialog(DIALOG_TRACK_LOAD);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		boolean handled = false;

		android.view.MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The toolbar share action is forced to always show with its icon; without showShareAction
		// it is removed entirely.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is captured only for expandable playlists, and a spinner parked by
		// startRefreshAnimation starts now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		handled = super.onCreateOptionsMenu(inflater, menu, true);

		return handled;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adContainer);
	}

	@Override
	public void onDestroy()
	{
		// A running detail task is cancelled so its callback does not touch dialogs of a destroyed
		// activity.
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		boolean handled;
		Playlist.RepeatMode repeatMode;

		switch (item.getItemId())
		{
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
			// The menu's explicit repeat choices apply without a toast (null message) and report
			// the event as handled only when a playlist exists.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				// Enabled under the same rule as onPrepareOptionsMenu: the service must hold this
				// playlist and the index must not be -1. Otherwise a toast explains that there is
				// no current track.
				boolean eligible = false;
				int trackIndex = -1;

				if ((playlist != null) && (audioService != null))
				{
					boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
					trackIndex = playlist.getCurrentIndex();
					eligible = playlistIsCurrent && (trackIndex != -1);
				}

				if (eligible)
				{
					Intent intent = new Intent(this, Podcast_1620301702_179605f254_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast_1620301702_179605f254_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
				else
				{
					android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG)
						.show();
				}
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved first, so refreshAdapter scrolls back to it when
				// the expanded list arrives.
				saveScrollPosition();

				expandPlaylist();
				String eventId = buildAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.share:
			{
				Intent intent = null;
				String track = "";

				// With an active service, the share text is its now-playing line, unless that line
				// is the no_track placeholder, followed by the current item's URI. For example,
				// "Show" and "u" give the listening_to text for "Show" then " u". Without an
				// active service, the local current item is described, and the app name is the
				// last fallback.
				if ((audioService != null) && audioService.isActive())
				{
					String nowPlaying = audioService.getNowPlayingText();

					if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
						(!nowPlaying.equals(getString(R.string.no_track))))
					{
						track = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null)
					{
						if (track.length() > 0)
						{
							track += " ";
						}

						track += audioItem.uri;
					}
				}
				else
				{
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						track = buildShareText(playlist.getCurrentItem());
					}
				}

				if (track.length() == 0)
				{
					String brand = ResourceHelper.getAppName(this, themeColor);
					track = getString(R.string.listening_to, brand);
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, track);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}

		// Items not handled here go to the base class, for example the toolbar's up navigation.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the stored row current for restoreScrollPosition when the
		// list is rebuilt.
		saveScrollPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For the info dialog, each section (artist, album, year, station, description) shows its
		// heading, divider and text only when its field is non-empty. A live stream, for example,
		// shows the title, station and description, with the three tag rows hidden.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if ((showingTrackInfo) && (trackInfoView != null))
			{
				android.widget.TextView title = (android.widget.TextView) trackInfoView
					.findViewById(R.id.title_text);

				if (title != null)
				{
					// An empty or missing title is replaced by the track_has_no_title text, so the
					// title line is never blank.
					String titleText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
						trackInfoTitle : getString(R.string.track_has_no_title);
					title.setText(titleText);
				}

				android.view.View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				android.view.View artistLine = trackInfoView.findViewById(R.id.artist_line);
				android.widget.TextView artistText = (android.widget.TextView) trackInfoView
					.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(android.view.View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(android.view.View.VISIBLE);
					}

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(android.view.View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(android.view.View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(android.view.View.GONE);
					}

					if (artistText != null)
					{
						artistText.setVisibility(android.view.View.GONE);
					}
				}

				android.view.View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				android.view.View albumLine = trackInfoView.findViewById(R.id.album_line);
				android.widget.TextView albumText = (android.widget.TextView) trackInfoView
					.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(android.view.View.VISIBLE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(android.view.View.VISIBLE);
					}

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(android.view.View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(android.view.View.GONE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(android.view.View.GONE);
					}

					if (albumText != null)
					{
						albumText.setVisibility(android.view.View.GONE);
					}
				}

				android.view.View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				android.view.View yearLine = trackInfoView.findViewById(R.id.year_line);
				android.widget.TextView yearText = (android.widget.TextView) trackInfoView
					.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(android.view.View.VISIBLE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(android.view.View.VISIBLE);
					}

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(android.view.View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(android.view.View.GONE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(android.view.View.GONE);
					}

					if (yearText != null)
					{
						yearText.setVisibility(android.view.View.GONE);
					}
				}

				android.view.View shoutcastHeading =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				android.view.View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				android.widget.TextView shoutcastText = (android.widget.TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(android.view.View.VISIBLE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(android.view.View.VISIBLE);
					}

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(android.view.View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(android.view.View.GONE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(android.view.View.GONE);
					}

					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(android.view.View.GONE);
					}
				}

				android.view.View descriptionHeading =
					trackInfoView.findViewById(R.id.description_heading);
				android.view.View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				android.widget.TextView descriptionText = (android.widget.TextView) trackInfoView
					.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(android.view.View.VISIBLE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(android.view.View.VISIBLE);
					}

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(android.view.View.VISIBLE);

						final android.widget.ScrollView scrollView =
							(android.widget.ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out the
							// description; scrolling earlier would be clamped to a zero-height
							// view.
							scrollView.post(new Runnable()
							{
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
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(android.view.View.GONE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(android.view.View.GONE);
					}

					if (descriptionText != null)
					{
						descriptionText.setVisibility(android.view.View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_LOAD)
		{
			// Chooses the fetch: live streams query station info unless their URL already failed;
			// other items read tags from an asset descriptor or from a remote URI. Every path ends
			// by removing this dialog and showing info or an error toast.
			AudioItem audioItem = pendingTrack;

			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					// Station info is only requested for URLs not already known to fail
					if (isNewBadHtml(audioItem.uri))
					{
						// A new StreamInfoTask is started for every such request, and
						// trackInfoLoader points at it so the dialog's cancel can stop it.
						pendingTrack = audioItem;
						final AudioItem stationItem = audioItem;

						StreamInfoTask.DownloadListener shoutcastListener = new StreamInfoTask.DownloadListener()
						{
							public void onStationInfo(StationInfo stationInfo)
							{
								showTrackInfo(stationItem, stationInfo);
							}

							public void onError(String url, int reason)
							{
								// Recording the failed URL makes the next request for this stream
								// skip the network and show empty station info directly.
								lastBadHtml = stationItem.uri;
								showTrackInfo(stationItem, StationInfo.empty());
							}
						};

						StreamInfoTask task = new StreamInfoTask(shoutcastListener);
						trackInfoLoader = task;
						task.execute(audioItem.uri);
					}
					else
					{
						showTrackInfo(audioItem, StationInfo.empty());
					}
				}
				else
				{
					pendingTrack = audioItem;
					final AudioItem trackItem = audioItem;

					TrackInfoCallback trackInfoListener = new TrackInfoCallback()
					{
						public void onTrackInfo(TrackInfo trackInfo)
						{
							// The tasks hand over null when the tags cannot be read.
							if (trackInfo == null)
							{
								// A null result takes the same path as a reported failure, so the
								// progress dialog is removed and an error toast appears.
								onGetTrackInfoFailed(0);
								return;
							}
							removeDialog(DIALOG_TRACK_LOAD);
							trackInfoLoader = null;
							pendingTrack = null;

							String artist = trackInfo.artist;

							// Empty tag strings become null and then "", so an absent artist,
							// album or year ends up as "" and onPrepareDialog hides that row.
							if (artist.length() == 0)
							{
								artist = null;
							}

							String album = trackInfo.album;

							if (album.length() == 0)
							{
								album = null;
							}

							String year = trackInfo.year;

							if (year.length() == 0)
							{
								year = null;
							}

							String title = trackInfo.title;

							// A missing tag title falls back to the playlist's title for the item.
							if ((title == null) || (title.length() == 0))
							{
								title = trackItem.title;
							}

							trackInfoTitle = title;
							trackInfoArtist = artist != null ? artist : "";
							trackInfoAlbum = album != null ? album : "";
							trackInfoYear = year != null ? year : "";
							trackInfoShoutcast = "";
							// File tags carry no description, and the null value hides the
							// description section.
							trackInfoDescription = null;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}

						public void onGetTrackInfoFailed(int reason)
						{
							removeDialog(DIALOG_TRACK_LOAD);
							trackInfoLoader = null;
							pendingTrack = null;
							Toast.makeText(getApplicationContext(), R.string.error_getting_track_info,
								Toast.LENGTH_SHORT).show();
						}
					};

					if (audioItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(trackInfoListener);
						trackInfoLoader = task;

						try
						{
							String filename = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;

							// Asset paths are relative to the playlist folder when one is set. For
							// example, folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; with
							// no folder the uri is used as is.
							if (folder != null && !"".equals(folder))
							{
								String potentialPath = folder + "/" + filename;
								filename = potentialPath;
							}
							// openFd throws IOException for missing assets and for assets stored
							// compressed, which lands in the catch below.
							AssetFileDescriptor descriptor = getAssets().openFd(filename);
							task.execute(descriptor);
						}
						catch (IOException exception)
						{
							exception.printStackTrace();
							trackInfoLoader = null;
							pendingTrack = null;
							// Removal and toast are posted so they run after the current
							// showDialog call, which is still preparing this dialog, has returned.
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										removeDialog(DIALOG_TRACK_LOAD);
										Toast.makeText(getApplicationContext(), R.string.error_getting_track_info,
											Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
						trackInfoLoader = task;
						task.execute(audioItem.uri);
					}
				}
			}
			else
			{
				// Reached when the load dialog is prepared with no pending item, for example when
				// it is restored without a saved item; the dialog is dismissed with an
				// invalid-link message.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(DIALOG_TRACK_LOAD);
							Toast.makeText(Podcast_1620301702_179605f254.this, R.string.link_is_not_valid_audio,
								Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu)
	{
		// The go-to-current-track item is visible only while the service holds this playlist and
		// its index is set; supportInvalidateOptionsMenu calls after connecting and loading make
		// the menu re-check.
		boolean enableCurrentItem = false;

		android.view.MenuItem currentItem = menu.findItem(R.id.goto_current_track);
		if (currentItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();

				if (playlistIsCurrent && (currentTrackIndex != -1))
				{
					enableCurrentItem = true;
				}
			}

			currentItem.setVisible(enableCurrentItem);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// One permission is requested at a time, so only the first result is checked. Other
		// request codes go to the base class, and the pending request is cleared in every case.
		switch (requestCode)
		{
			case MENU_GROUP_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MENU_GROUP_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MENU_GROUP_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to an expandable list, an EXPANDED status triggers a new expansion and a SAVED
		// status reloads a copy at most a day old; other statuses leave the list alone.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Podcast_1620301702_179605f254_PlaylistManager.getStoredStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = DateUtils.DAY_IN_MILLIS;
				refreshPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(android.os.Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Called only when the activity is being recreated for a configuration change; onPause
		// clears the flag again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(android.os.Bundle outState)
	{
		// Everything the dialogs and the toolbar need after recreation is written under the keys
		// that onCreate reads back.
		super.onSaveInstanceState(outState);

		if (pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the last stored value is saved.
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			android.view.View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type preference is re-read on every start so changes made in
		// PodcastPreferences take effect on return.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with a START action only when no binding exists or is pending;
		// audioServiceConnection then reconciles playlists and handles auto-play.
		if (!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;
			Intent intent = new android.content.Intent("com.LanmeRo.Best.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it outlives the unbind in onStop, and
		// BIND_IMPORTANT raises its priority while bound.
		if (!audioCacheBound && !audioCacheStarting)
		{
			audioCacheStarting = true;
			Intent startIntent =
				new android.content.Intent("com.LanmeRo.Best.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
			bindService(startIntent, audioCacheConnection, flags);
		}
		else
		{
			// When the binding survived, the cache files are reloaded here because
			// onServiceConnected will not run again to do it.
			if (audioCacheBound)
			{
				if (audioCacheService != null)
				{
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.preload("Podcast_1620301702_179605f254_cache.dat");
				}
			}
		}

		// Receivers are local-broadcast only and are created only when absent, so an onStart
		// without a matching onStop does not register duplicates; onStop unregisters each one and
		// resets it to null.
		if (audioCacheReceiver == null)
		{
			android.content.IntentFilter intentFilter =
				new android.content.IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null)
		{
			android.content.IntentFilter intentFilter =
				new android.content.IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			android.content.IntentFilter intentFilter =
				new android.content.IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			android.content.IntentFilter intentFilter =
				new android.content.IntentFilter("com.LanmeRo.Best.Podcast_1620301702_179605f254.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.LanmeRo.Best.Podcast_1620301702_179605f254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.LanmeRo.Best.Podcast_1620301702_179605f254.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.LanmeRo.Best.Podcast_1620301702_179605f254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.LanmeRo.Best.Podcast_1620301702_179605f254.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding, because that work
		// writes the file itself.
		if (playlistExpandable && !Podcast_1620301702_179605f254_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The audio service is unbound even if the connection is still pending, and both flags
		// drop so the next onStart binds again.
		if (audioServiceBound || audioServiceBinding)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

		if (adapter != null)
		{
			// The adapter stops reading from the cache before the cache service reference is
			// dropped below.
			adapter.setCache((CacheSnapshot) null);
		}

		// The save is requested while audioCacheService still points at the bound service; it is
		// cleared only after unbinding.
		AudioCacheService.requestSave(this, audioCacheService);

		if (audioCacheBound || audioCacheStarting)
		{
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheStarting = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// View references are released so that later lookups after a restart find the current
		// views.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

	@Override
	public java.lang.String[] getParentClassNamesArray()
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
		// Delegates to the shared helper with the "material" style argument.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int darkerColor)
	{
		// A swatch color of -1 is ignored and leaves toolbarColor unchanged.
		if (color != -1)
		{
			toolbarColor = color;
		}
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

	/**
	 * Handles audio cache broadcasts and refreshes the list.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to cache events: status changes redraw the list; DELETED shows a toast only when
		 * the URI belongs to this playlist; LOADED for either cache file starts a new
		 * reconciliation and redraws; ERROR shows its message when it has one.
		 */
		@Override
		public void onReceive(Context context, android.content.Intent intent)
		{
			String broadcastAction = intent.getAction();

			if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(broadcastAction))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(broadcastAction) ||
				"com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(broadcastAction))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (playlist != null)
					{
						playlist.indexOfUri(fromUri);
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(broadcastAction))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if ((playlist != null) && (playlist.indexOfUri(fromUri) != -1))
					{
						Toast.makeText(Podcast_1620301702_179605f254.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
							.show();
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(broadcastAction))
			{
				String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");

				if ((filename != null) && (filename.equals("audio_cache.dat") ||
					filename.equals("Podcast_1620301702_179605f254_cache.dat")))
				{
					// Every LOADED broadcast for the app-wide or this podcast's cache file starts
					// a new reconciliation, because the persisted states it checks may have
					// changed.
					cacheSyncTask = new CacheSyncTask();

					if (cacheSyncTask != null)
					{
						cacheSyncTask.execute();
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(broadcastAction))
			{

			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(broadcastAction))
			{
				String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
				if ((message != null) && (message.length() > 0))
				{
					Toast.makeText(Podcast_1620301702_179605f254.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		// Takes the service from the binder's reference, loads the app-wide cache file and
		// preloads this podcast's one, reactivates the audio service when it is playing this list,
		// gives the adapter the cache and starts a reconciliation.
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Podcast_1620301702_179605f254_cache.dat");

			if ((audioService != null) && (playlist != null))
			{
				boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());

				if (playlistIsCurrent)
				{
					audioService.setActive(true);
				}
			}

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter) adapter;
				episodeListAdapter.setCache(audioCacheService);
			}

			cacheSyncTask = new CacheSyncTask();

			if (cacheSyncTask != null)
			{
				cacheSyncTask.execute();
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// Only the binding flag and the cached snapshot are cleared; audioCacheService keeps
			// its reference until onStop.
			audioCacheBound = false;
			currentCache = null;
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Handles audio service broadcasts.  Use the data to update the UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Broadcasts from a service playing another playlist are ignored. State changes redraw the
		 * rows, position changes move the seek bar and time label, and errors become the status
		 * line.
		 */
		@Override
		public void onReceive(Context context, android.content.Intent intent)
		{
			String broadcastAction = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(broadcastAction))
			{
				intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
				intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(broadcastAction))
			{
				if (seekBar != null)
				{
					// The broadcast position is shown both on the seek bar and as formatted text;
					// nothing happens while seekBar is null.
					int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null)
					{
						currentTimeView = (android.widget.TextView) findViewById(R.id.time_current);
					}

					if (currentTimeView != null)
					{
						String time = TimeFormatter.formatTime(position);
						currentTimeView.setText(time);
					}
				}
			}
			else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction))
			{
			}
			else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(broadcastAction))
			{
			}
			else if ("com.LanmeRo.Best.broadcast.ERROR".equals(broadcastAction))
			{
				String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives ringtone service broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, android.content.Intent intent)
		{
			String broadcastAction = intent.getAction();

			if ("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(broadcastAction))
			{
			}
			else if ("com.LanmeRo.Best.SetRingtoneService.ERROR".equals(broadcastAction))
			{

			}
		}
	}

	/**
	 * Handles playlist manager broadcasts.  Use the data to update the UI.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, android.content.Intent intent)
		{
			String broadcastAction = intent.getAction();

			if ("com.LanmeRo.Best.Podcast_1620301702_179605f254.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(broadcastAction))
			{
				// keepPlaying is computed before playlist is replaced, so it compares the service
				// with the old list: true when the service has no playlist or an equivalent one.
				// The new list gets repeat OFF and the current shuffle order, is synced with the
				// service, shown and saved again.
				boolean keepPlaying = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist playlistFromManager = Podcast_1620301702_179605f254_PlaylistManager.getCurrentPlaylist();

				if (playlistFromManager != null)
				{
					playlist = playlistFromManager;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshAdapter();
					savePlaylist();

					if (keepPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.LanmeRo.Best.Podcast_1620301702_179605f254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(broadcastAction))
			{
				// No usable saved copy exists, so the list is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.LanmeRo.Best.Podcast_1620301702_179605f254.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(broadcastAction))
			{
				// Same handover as LOADED, without a save, because expandPlaylist asked the
				// manager to save after expanding. The spinner stops even when no playlist came
				// back.
				boolean keepPlaying = (audioService != null) &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist playlistFromManager = Podcast_1620301702_179605f254_PlaylistManager.getCurrentPlaylist();

				if (playlistFromManager != null)
				{
					playlist = playlistFromManager;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshAdapter();

					if (keepPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}

					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			}
			else if ("com.LanmeRo.Best.Podcast_1620301702_179605f254.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(broadcastAction))
			{
			}
			else if ("com.LanmeRo.Best.Podcast_1620301702_179605f254.PlaylistManager.broadcast.ERROR"
				.equals(broadcastAction))
			{
				String statusCode = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");

				if (statusCode != null)
				{
					// The status extra must be a PlaylistStatus constant name, or valueOf throws
					// IllegalArgumentException; only ERROR_EXPANDING changes the UI, by stopping
					// the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Binds to the audio service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// If the service already has a non-empty equivalent playlist, the activity adopts the
		// service's instance so both share index and state. A non-empty, different playlist is
		// left alone, and an empty or missing one is replaced by this list. A reconciliation and
		// any pending auto-play follow.
		public void onServiceConnected(ComponentName className, android.os.IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setActive(true);
						EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_PLAYER_TYPE;
					audioService.setActive(true);
				}

				cacheSyncTask = new CacheSyncTask();

				if (cacheSyncTask != null)
				{
					cacheSyncTask.execute();
				}

				if (autoPlayTrack >= 0)
				{
					boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());

					// Auto-play of a specific track follows the same rule as in refreshAdapter:
					// play only if the service is stopped, or paused on another list.
					if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent))
					{
						playEpisode(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					// The first-episode request plays row 0 without checking the service state,
					// unlike the track request above.
					playEpisode(0);
					pendingAutoPlay = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag drops; audioService keeps its reference until onDestroy, so null
			// checks elsewhere still pass after a disconnect.
			audioServiceBound = false;
		}
	};

	/**
	 * Brings the cache states of the playlist items up to date: drops persisted entries whose files are gone,
	 * starts queued downloads on wifi and marks the current item as playing, streaming or paused.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Runs on a background thread over every playlist item, stopping early when cancelled, and
		 * returns whether any cache entry changed so onPostExecute can redraw. With the service
		 * bound it also queues wifi downloads and sets the current item's play state; without it
		 * only the file checks run.
		 */
		public CacheSyncTask()
		{
			super();
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changesMade = false;
			final AudioCacheService audioCacheService = Podcast_1620301702_179605f254.this.audioCacheService;

			if ((playlist != null) && (audioCacheService != null))
			{
				boolean hasSdcard = StorageUtils.isExternalStorageAvailable();
				boolean isWifi = StorageUtils.isWifi();
				CacheItem.CacheState cacheState;
				String fromUri;
				boolean isCurrentItem;

				if (audioService != null)
				{
					boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in for the
					// current item, so no row counts as current.
					AudioItem currentItem = playlistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();

					for (int index = 0; (index < count) && !isCancelled(); index++)
					{
						AudioItem item = playlist.getItem(index);

						if (item != null)
						{
							fromUri = item.uri;
							isCurrentItem = item.isSameAs(currentItem);

							if (audioCacheService.isCached(fromUri))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);

								// Retained entries whose file is gone, or whose storage is absent,
								// lose retention. A DOWNLOADED but unretained entry becomes
								// retained if its file exists, or is reset to NONE if it does not.
								if (cacheItem.retained)
								{
									if (!(hasSdcard && cachedFileExists(audioCacheService, cacheItem.fileName)))
									{
										audioCacheService.setRetained(fromUri, false);
										changesMade = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (hasSdcard && cachedFileExists(audioCacheService, cacheItem.fileName))
									{
										audioCacheService.setRetained(fromUri, true);
									}
									else
									{
										audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}

									changesMade = true;
								}

								cacheState = cacheItem.state;

								// Queued items start downloading only on wifi, and only for
								// remote, non-live items.
								if (isWifi && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isRemote())
									{
										if (!item.type.isLiveStream())
										{
											audioCacheService.startDownload(item.uri, false);
										}
									}
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) ||
										  (cacheState == CacheItem.CacheState.STREAMING)) &&
										 (!playlistIsCurrent || !isCurrentItem))
								{
									// A PLAYING or STREAMING mark on anything but the service's
									// current item is stale, so it becomes STOPPED.
									audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									changesMade = true;
								}
							}

							// The current item's state follows the service: STREAMING when playing
							// from the network, PLAYING when playing otherwise, PAUSED when
							// paused, and no change when stopped.
							if (playlistIsCurrent && isCurrentItem)
							{
								// This is the currently playing item.
								CacheItem.CacheState state =
									audioService.isPlaying() ? (audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING) :
										(audioService.isPaused() ? CacheItem.CacheState.PAUSED : null);

								if (state != null)
								{
									audioCacheService.setStatus(fromUri, state);
									changesMade = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the retention and file-existence checks run;
					// queued downloads and play states stay as they are.
					int count = playlist.size();

					for (int index = 0; (index < count) && !isCancelled(); index++)
					{
						AudioItem item = playlist.getItem(index);

						if (item != null)
						{
							fromUri = item.uri;

							if (audioCacheService.isCached(fromUri))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);

								if (cacheItem.retained)
								{
									if (!(hasSdcard && cachedFileExists(audioCacheService, cacheItem.fileName)))
									{
										audioCacheService.setRetained(fromUri, false);
										changesMade = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (hasSdcard && cachedFileExists(audioCacheService, cacheItem.fileName))
									{
										audioCacheService.setRetained(fromUri, true);
									}
									else
									{
										audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}

									changesMade = true;
								}
							}
						}
					}
				}
			}

			return changesMade;
		}

		@Override
		protected void onCancelled()
		{

		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The list is redrawn only when the task was not cancelled and at least one entry
			// changed.
			Boolean changesMade = (Boolean) result;

			if (!isCancelled() && changesMade && (recyclerView != null))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Alternates the visibility of the {@link #currentTimeView}.
	 */
	private BlinkTimer blinkTimer =
		new BlinkTimer(new
			Runnable()
			{
				@Override
				public void run()
				{
					// Each tick applies the current phase and then flips it. Starting from false,
					// the first tick hides the time and the next shows it again.
					if (currentTimeView != null)
					{
						currentTimeView.setVisibility(titleVisible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
						titleVisible = !titleVisible;
					}
				}
			}
		);

	private Runnable progressRunnable =
		new Runnable()
		{
			// Copies the service position to the seek bar and time label. A position of -1 shows
			// "0:00" with the bar set to the lowest progress. The runnable re-posts itself every
			// 1000 ms only while the service is playing, so it stops on its own when playback
			// ends.
			public void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int position = audioService.getPosition();

						if (position != -1)
						{
							seekBar.setProgress(position);

							if (currentTimeView == null)
							{
								currentTimeView = (android.widget.TextView) findViewById(R.id.time_current);
							}

							if (currentTimeView != null)
							{
								String time = TimeFormatter.formatTime(position);
								currentTimeView.setText(time);
							}
						}
						else
						{
							seekBar.setProgress(position);

							if (currentTimeView == null)
							{
								currentTimeView = (android.widget.TextView) findViewById(R.id.time_current);
							}

							if (currentTimeView != null)
							{
								currentTimeView.setText("0:00");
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
}

/*
 * Shows a podcast playlist in a RecyclerView through EpisodeListAdapter and drives playback and
 * downloads through a bound AudioService and AudioCacheService. onCreate either builds the
 * playlist from resource arrays or asks the playlist manager service to load or expand it.
 * PlaylistManagerReceiver then adopts the result, syncs it into the audio service and rebuilds the
 * adapter. onStart binds both services and registers four local receivers; onStop saves state,
 * unbinds and unregisters them. CacheSyncTask reconciles cache records with files on disk and
 * player state after each connection or cache load.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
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
import java.util.Date;

/**
 * Implements View.OnClickListener for the transport buttons and two EpisodeListAdapter callbacks.
 * TrackClickListener handles row taps. ContextMenuListener builds each row's long-press menu,
 * which onContextItemSelected then carries out.
 */
public class Podcast_1620301473_02692b5107 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.TrackClickListener, EpisodeListAdapter.ContextMenuListener
{
	// view-related state
	private MenuItem refreshMenuItem;
	/**
	 * -1 marks the colour as not yet resolved; onCreate then reads it from ResourceHelper, and
	 * share messages pass it when asking for the app name.
	 */
	int themeColor = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private View trackInfoView;
	/**
	 * Created on the first repeat-mode message and reused afterwards, so a quick series of taps
	 * replaces the visible text instead of stacking toasts.
	 */
	private Toast toast = null;
	/**
	 * Holds the primary toolbar swatch; onToolbarSwatchReady keeps the previous value when the
	 * swatch arrives as -1.
	 */
	private int toolbarColor;

	// the data
	private Playlist playlist;
	/**
	 * Last text put in the title view, kept so onSaveInstanceState can store it and onCreate can
	 * put it back after recreation.
	 */
	private String statusText;
	/**
	 * This field and the trackInfo fields below hold the content of track info dialog 2.
	 * onPrepareDialog reads them, and they are saved and restored across recreation, so a rotated
	 * dialog shows the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind progress dialog 3; non-null means a fetch is
	 * pending. It is cleared when the result is shown, the fetch fails or the dialog is cancelled.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Running info fetch, kept so that cancelling dialog 3 or destroying the activity can cancel
	 * it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * True while dialog 2 is meant to be visible; its OK button and cancel listener reset it.
	 */
	boolean showingTrackInfo;
	/**
	 * URI of the last live stream whose status fetch failed with code -1 or -3; that stream skips
	 * the fetch next time. Marked volatile so a write from another thread is visible to the next
	 * read.
	 */
	volatile String lastBad7Html;

	// service-related state
	private AudioService audioService;
	/**
	 * Both cache flags are cleared only in onStop; while either one is set, onStart does not bind
	 * again.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Most recent sync task. Each connection or cache load starts a new one and overwrites this
	 * field, and onStop cancels only the one referenced here.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheSnapshot nowPlayingState;
	/**
	 * Both connections are built at construction, so onStart can bind and onStop can unbind with
	 * the same objects.
	 */
	private ServiceConnection audioConnection = createAudioConnection();
	private ServiceConnection cacheConnection = createCacheConnection();

	// configuration
	private static boolean cacheMenuEnabled = true;
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * serviceBound is set by the connection callback, and serviceBinding is set when a bind is
	 * requested. onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean playlistExpandable;
	/**
	 * autoPlayTrack is the index from the launch intent's AutoPlayTrack extra, or -1 for none.
	 * Whichever of setupAdapter and onServiceConnected first has both a playlist and the audio
	 * service consumes it.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * These flags gate the context menu groups: groups 1 to 3 act only when the matching ringtone,
	 * notification or alarm flag is set, and group 4 only when sharing is enabled.
	 */
	private boolean allowRingtoneSet = false;
	private boolean allowNotificationSet = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean allowShareMenu = true;
	private boolean timeVisible = false;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item. onCreate sets it for expandable
	 * playlists, and it is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when refresh progress was requested before the menu existed, so onCreateOptionsMenu can
	 * start it once refreshMenuItem is found.
	 */
	private boolean progressWhenReady;
	private boolean retainingInstance;
	/**
	 * Created with the constructing thread's looper, so runnables posted to it from info task
	 * callbacks run on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation, read from the default display at the end of onCreate.
	 */
	private int displayRotation = -1;

	private int defaultSentinel = -536870913;
	private int defaultSentinelAlt = -536870913;

	// for setting ringtone
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, this is the permission-flow state: the request code (1
	 * ringtone, 2 notification, 3 alarm) and the playlist index. Both are kept across the
	 * rationale dialog, the system settings screen and the permission result; -1 in either means
	 * nothing is pending.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Wraps the play intent in a service PendingIntent. Callers pass a distinct requestCode,
	 * because PendingIntents that differ only in extras would otherwise resolve to the same one.
	 */
	static PendingIntent createPlaybackIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		Intent playIntent = buildPlayIntent(context, playlist, trackIndex, title);
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, playIntent, 0);
		return pendingIntent;
	}

	/**
	 * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
	 * when a playlist is given, the manager's preference prefix and the title when it is
	 * non-empty. It also carries a PendingIntent that loads the playlist JSON file.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		Intent playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

		if (playlist != null)
			playIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);

		String prefix = Podcast_1620301473_02692b5107_PlaylistManager.getPrefsName();
		playIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX", prefix);

		if (title != null && !title.isEmpty())
			playIntent.putExtra("com.LanmeRo.Best.extra.TITLE", title);

		Intent loadIntent = Podcast_1620301473_02692b5107_PlaylistManager.buildLoadIntent(context, "Podcast_1620301473_02692b5107_playlist.json");
		// Gets its own request code from RequestCodes.next(), so this load PendingIntent stays
		// separate from the play PendingIntent built around it.
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return playIntent;
	}

	// builds "title (artist, album, date) uri" for sharing
	private String describeItem(AudioItem item)
	{
		// Starts empty, so a null item yields R.string.listening_to wrapped around an empty
		// string. Example: title "Ep 1", artist "Ann", no album and a date set gives "Ep 1 (Ann,
		// <short date>) <uri>"; with no artist, album or date the text is "Ep 1 <uri>".
		String s = "";

		if (item != null)
		{
			s = item.title;

			if (s != null && s.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String date = item.date;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);

				if (hasArtist || hasAlbum || hasDate)
				{
					s += " (";

					if (hasArtist)
					{
						s += artist;

						if (hasAlbum)
							s += ", " + album;

						if (hasDate)
						{
							Date d = DateParser.parse(date);
							// Abbreviated names with the date only, so no time of day appears in
							// the share text.
							s += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasAlbum)
					{
						s += album;

						if (hasDate)
						{
							Date d = DateParser.parse(date);
							s += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasDate)
					{
						Date d = DateParser.parse(date);
						s += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}

					s += ")";
				}

				if (s.length() > 0)
					s += " ";

				s += item.uri;
			}
			else
			{
				// Without a title the share text is the bare URI, or empty when the URI is null or
				// empty.
				s = item.uri;

				if (s == null || s.length() <= 0)
					s = "";
				else
					s = item.uri;
			}
		}

		return getString(R.string.listening_to, s);
	}

	/**
	 * Second step of setting a sound: it stores the pending pair and then asks for storage
	 * permission, through a rationale dialog when the platform says one is due. When permission is
	 * already granted, it calls setAsSound at once and clears the pair. A granted request resumes
	 * in onRequestPermissionsResult.
	 */
	private void requestWritePermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
			    String message = getString(R.string.file_save_permission_request);
			    showPermissionDialog(
				    message,
				    new DialogInterface.OnClickListener()
				    {
					    @Override
					    public void onClick(DialogInterface dialogInterface, int i)
					    {
						    // OK requests the permission with the stored code so the result
						    // handler can map it back; any other button drops the pending pair.
						    switch (i)
						    {
						    case DialogInterface.BUTTON_POSITIVE:
							    ActivityCompat.requestPermissions(
								    Podcast_1620301473_02692b5107.this,
								    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								    pendingRequestCode);
							    break;

						    case DialogInterface.BUTTON_NEGATIVE:
							    pendingRequestCode = -1;
							    pendingItemIndex = -1;
							    break;

						    default:
						    case DialogInterface.BUTTON_NEUTRAL:
							    pendingRequestCode = -1;
							    pendingItemIndex = -1;
							    break;
						    }
					    }
				    },
				    new DialogInterface.OnCancelListener()
				    {
					    @Override
					    public void onCancel(DialogInterface dialog)
					    {
						    // Dismissing the rationale dialog without pressing a button also drops
						    // the pending pair.
						    pendingRequestCode = -1;
						    pendingItemIndex = -1;
					    }
				    });
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			int type;

			// request codes 1-3 map to ringtone types 1, 2 and 4
			switch (requestCode)
			{
			case 1:
				type = 1;
				setAsSound(index, type);
				break;

			case 2:
				type = 2;
				setAsSound(index, type);
				break;

			case 3:
				type = 4;
				setAsSound(index, type);
				break;

			default:
				break;
			}

			// Cleared here because no result callback follows when permission was already held.
			// Codes outside 1 to 3 do nothing but still clear the pair.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing maxAgeMillis as
	 * the max-age extra. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent i = new Intent("com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager.action.LOAD", null, this, Podcast_1620301473_02692b5107_PlaylistManager.class);
		i.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301473_02692b5107_playlist.json");
		i.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(i);
	}

	/**
	 * Background pass over every playlist item that corrects cache records. It unretains records
	 * whose file is gone, marks downloaded files retained or resets them to NONE, and restarts
	 * queued downloads. When the audio service is bound, it also aligns PLAYING, STREAMING and
	 * PAUSED with the player. It returns true when any record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Reads the field once, so the loop keeps one service instance even if onStop nulls
			// the field while the pass runs.
			final AudioCacheService audioCacheService = Podcast_1620301473_02692b5107.this.audioCacheService;
			boolean changed = false;

			if (playlist != null && audioCacheService != null)
			{
				boolean readable = StorageUtils.isReadable();
				boolean writable = StorageUtils.isWritable();

				if (audioService != null)
				{
					// Player state counts only when the service holds this same track list;
					// otherwise the current item is a placeholder from AudioItem.empty().
					boolean sameTrackList = playlist.isSameTrackList(audioService.getPlaylist());
					AudioItem playlistCurrentItem = sameTrackList ? audioService.getCurrentItem() : AudioItem.empty();
					int n = playlist.size();

					// Checks isCancelled on each step, so the cancel in onStop ends a long pass
					// early.
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(playlistCurrentItem);

							if (audioCacheService.isCached(uri))
							{
								CacheItem ci = audioCacheService.getCacheItem(uri);
								// True when storage is unreadable, the record has no file name, or
								// the named file does not exist under the cache service's path.
								boolean missingFile = !(readable && audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(audioCacheService.getFilePath(ci.fileName)).exists());

								// Example: a retained record whose file was removed loses
								// retained. A non-retained DOWNLOADED record becomes retained when
								// its file exists and drops to NONE when it does not.
								if (ci.retained)
								{
									if (missingFile)
									{
										audioCacheService.setRetained(uri, false);
										changed = true;
									}
								}
								else
								{
									if (ci.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (missingFile)
											audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										else
											audioCacheService.setRetained(uri, true);

										changed = true;
									}
								}

								CacheItem.CacheState state = ci.state;

								// Queued downloads restart only with writable storage, and only
								// for remote items that are not live streams.
								if (writable && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
										audioCacheService.startDownload(item.uri, false);
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A record marked PLAYING or STREAMING for an item other than
									// the service's current one on this list is set to STOPPED.
									if (!sameTrackList || !isCurrentItem)
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item's record then mirrors the player: STREAMING or
							// PLAYING while it plays, PAUSED while it is paused. A stopped player
							// leaves the record as it is.
							if (sameTrackList && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									audioCacheService.setStatus(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run; player-related
					// states are left untouched.
					int n = playlist.size();

					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;

							if (audioCacheService.isCached(uri))
							{
								CacheItem ci = audioCacheService.getCacheItem(uri);
								boolean missingFile = !(readable && audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(audioCacheService.getFilePath(ci.fileName)).exists());

								if (ci.retained)
								{
									if (missingFile)
									{
										audioCacheService.setRetained(uri, false);
										changed = true;
									}
								}
								else
								{
									if (ci.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (missingFile)
											audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										else
											audioCacheService.setRetained(uri, true);

										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}

			return changed;
		}

		/**
		 * Nothing to do on cancel; onPostExecute also checks isCancelled before touching the list.
		 */
		@Override
		protected void onCancelled()
		{
			return;
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// Redraws the whole list only when the pass changed a record.
			if(!isCancelled())
			{
				if (changed)
				{
					if (recyclerView != null)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * On connect, reconciles the activity's playlist with the service's. If the service already
	 * holds the same track list, the activity adopts the service's Playlist object and pushes it
	 * to the adapter. If the service holds none or an empty one, it receives the activity's
	 * playlist. A different non-empty list in the service is left alone. A cache sync then starts
	 * and any auto-play request is served.
	 */
	private ServiceConnection createAudioConnection()
	{
		return new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// The binder holds a reference to the service. This field stays set after
				// disconnect and is cleared only in onDestroy.
				audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				serviceBound = true;

				if (playlist != null && audioService != null)
				{
					Playlist newPlaylist = audioService.getPlaylist();

					if (newPlaylist != null && newPlaylist.size() != 0)
					{
						if (playlist.isSameTrackList(newPlaylist))
						{
							playlist = newPlaylist;
							audioService.playerType = 2;
							audioService.setActive(true);

							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								EpisodeListAdapter cacheAdapter = (EpisodeListAdapter) adapter;
								cacheAdapter.setPlaylist(newPlaylist);
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setActive(true);
					}

					cacheSyncTask = new CacheSyncTask();

					if (cacheSyncTask != null)
						cacheSyncTask.execute();

					if (autoPlayTrack >= 0)
					{
						// Auto-play starts only when the service is stopped, or paused on another
						// track list, so current playback is not interrupted; the request is
						// consumed either way.
						if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameTrackList(audioService.getPlaylist())))
							playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}

				// Rebuilds the options menu so onPrepareOptionsMenu can show or hide the
				// go-to-current-track item for the new service state.
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Only the flag is cleared; audioService keeps its last reference.
				serviceBound = false;
			}
		};
	}

	/**
	 * On connect, points the cache service at the shared cache file and preloads this screen's
	 * cache file. It reactivates the audio service when that service holds this track list, hands
	 * the cache to the adapter and starts a sync.
	 */
	private ServiceConnection createCacheConnection()
	{
		return new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				cacheServiceBound = true;

				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preload("Podcast_1620301473_02692b5107_cache.dat");

				if (audioService != null && playlist != null)
				{
					Playlist otherPlaylist = audioService.getPlaylist();
					boolean sameTrackList = playlist.isSameTrackList(otherPlaylist);

					if (sameTrackList)
						audioService.setActive(true);
				}

				// recyclerView is set in onCreate, so it exists here; the adapter may not exist
				// yet while the playlist is still loading.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					EpisodeListAdapter cacheAdapter = (EpisodeListAdapter) adapter;
					cacheAdapter.setCache(audioCacheService);
				}

				cacheSyncTask = new CacheSyncTask();

				if (cacheSyncTask != null)
					cacheSyncTask.execute();
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0)
			{
				cacheServiceBound = false;
				nowPlayingState = null;

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					EpisodeListAdapter cacheAdapter = (EpisodeListAdapter) adapter;
					cacheAdapter.setCache(null);
				}
			}
		};
	}

	/**
	 * Shows live stream info in dialog 2. Posting to the handler runs the dialog calls on the main
	 * thread, whichever thread invoked the listener.
	 */
	private void showTrackInfo(final AudioItem item, final StationInfo result)
	{
		pendingTask = null;
		pendingAudioItem = null;

		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String s = "";
					String newline = System.getProperty("line.separator");

					// Station data fills the title and the status block. Example: song title
					// "Tune" gives the item title, two line breaks, then "Tune". Status 0 selects
					// the offline line and any other status the online line, followed by the
					// listener, peak, max and bitrate lines.
					if (result != null && result != StationInfo.empty())
					{
						trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;

						s = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
						s += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline;
						s += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
						s += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
						s += getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						// Without station data only the item title and description are shown.
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = s;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNotLastBad7Html(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist and stores its enum name under
	 * REPEAT_MODE in the com.LanmeRo.Best.SoundBoardActivity preferences. It shows message as a
	 * toast when the message is non-empty; the options menu passes null to stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Shows refresh progress by expanding the refresh item's action view.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			// the menu item is not there yet; start once the menu is created
			progressWhenReady = true;
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button constant it receives.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Returns false for a null URI or for one equal to lastBad7Html; in that case the status fetch
	 * is skipped and empty station info is shown.
	 */
	private boolean isNotLastBad7Html(String s)
	{
		return (s != null && !s.equals(lastBad7Html));
	}

	/**
	 * First step for ringtone, notification or alarm sounds when the app may not write system
	 * settings. It explains the reason, then opens the system write-settings screen for this
	 * package with request code 50. The pending pair is kept so onActivityResult can continue with
	 * requestWritePermission.
	 */
	private void requestSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

	    String message = getString(R.string.write_settings_permission_request);
	    showPermissionDialog(
		message,
		new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				switch (i)
				{
				case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.LanmeRo.Best"));
						startActivityForResult(intent, 50);
					}
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;

				default:
				case DialogInterface.BUTTON_NEUTRAL:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	// hands the new playlist to the audio service, keeping the service's current track when the tracks match
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a playlist nothing happens. When the service holds no playlist, the
		// new one is handed over directly.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// A service that already holds this very list keeps its own index; only the player
				// state is copied.
				if (servicePlaylist != newPlaylist)
				{
					// A different track list stops here, so the service keeps its own list and
					// nothing is handed over.
					if (!servicePlaylist.isSameTrackList(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();

					// The service's stored index is used only when it is valid and points at the
					// item the service reports as current. Otherwise the current item is searched
					// in the new list by item, then by URI. Example: stored index 5 pointing at
					// another item, with the current item found at 2 in the new list, gives index
					// 2.
					if (!servicePlaylist.isValidIndex(index) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem inServiceItem = audioService.getCurrentItem();

						if (inServiceItem != null)
						{
							index = newPlaylist.indexOf(inServiceItem);

							if (index == -1)
								index = newPlaylist.indexOfUri(inServiceItem.uri);
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 (not found) leaves the new list's own current index as it
					// was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// populateContextMenu reads playbackState from the activity's playlist, so the
				// service's state is copied onto it here.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Looks the title view up lazily. playTrack and onStop clear titleView, so the next call finds
	 * it again.
	 */
	private void setStatusText(String s)
	{
		statusText = s;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(s);
	}

	/**
	 * Starts a track: it sets the track as the playlist's current index, fetches the item from the
	 * adapter, hands the playlist to the service and sends the play action. It does nothing when
	 * the adapter, the item or the audio service is missing.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		AudioItem item = null;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if (adapter != null)
		{
			EpisodeListAdapter cacheAdapter = (EpisodeListAdapter) adapter;
			item = cacheAdapter.getItem(trackIndex);
		}

		if (item != null && audioService != null)
		{
			int seekTo = -1;
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);

			if (audioCacheService != null)
			{
				// Resumes from the cache's saved progress. Example: progress 42000 adds SEEK_TO
				// 42000; a negative value adds no extra.
				seekTo = audioCacheService.getProgress(item.uri);

				if (seekTo >= 0)
					i.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekTo);
			}

			startService(i);
			titleView = null;

			// Binds with the same play intent when no binding exists, so the connection callback
			// later sets audioService.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(i, this.audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks external storage, the playlist and the index, rejects live streams, and refuses
	 * ringtone type 1 on devices without telephony. Otherwise SetRingtoneService receives the
	 * item, the playlist folder and the type. Each failure shows a long toast.
	 */
	private void setAsSound(int index, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || type != 1)
					{
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(i);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a sound type to its display name. Only 1, 2 and 4 are valid; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;

		switch (type)
		{
		case 1:
			resId = R.string.ringtone;
			break;

		case 2:
			resId = R.string.notification_sound;
			break;

		case 4:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new java.lang.IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(resId);
	}

	/**
	 * Yields "podcast_event".
	 */
	private static String getEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Starts a refresh: it registers a fresh playlist (manual expand mode, repeat off) with the
	 * manager, then asks the manager service to fill it from the four resource arrays and save it.
	 * The result arrives as PLAYLIST_EXPANDED in PlaylistManagerReceiver, which stops the progress
	 * started here.
	 */
	private void expandPlaylist()
	{
		Intent i = new Intent("com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1620301473_02692b5107_PlaylistManager.class);
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
		b.key = "Podcast_1620301473_02692b5107/podcast_playlist_21";
		b.expandMode = Playlist.ExpandMode.MANUAL;
		b.shuffleMode = getShuffleMode();
		b.repeatMode = Playlist.RepeatMode.OFF;
		b.itemClassName = "com.LanmeRo.Best.Podcast_1620301473_02692b5107_Episode";
		Playlist list = b.build();
		Podcast_1620301473_02692b5107_PlaylistManager.setCurrentPlaylist(list);

		i.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1620301473_02692b5107_track_files);
		i.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1620301473_02692b5107_track_titles);
		i.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1620301473_02692b5107_track_descriptions);
		i.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1620301473_02692b5107_track_types);
		i.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301473_02692b5107_playlist.json");
		i.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(i);

		this.startRefreshProgress();
	}

	/**
	 * Installs a new EpisodeListAdapter, or updates the existing one with the current playlist and
	 * cache. It then restores the saved scroll position and serves any auto-play request when the
	 * audio service is bound.
	 */
	private void setupAdapter()
	{
		if (this.recyclerView == null)
			return;

		if (this.recyclerView.getAdapter() == null)
		{
			this.recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, this.playlist, audioCacheService, com.LanmeRo.Best.R.layout.podcast_list_row_podcast_1620301473_02692b5107));
		}
		else
		{
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

			if (adapter != null)
			{
				EpisodeListAdapter cacheAdapter = (EpisodeListAdapter) adapter;
				cacheAdapter.setPlaylist(this.playlist);

				// Keeps the adapter's existing cache when the cache service is not bound yet; the
				// connection callback supplies it later.
				if (audioCacheService != null)
					cacheAdapter.setCache(audioCacheService);
			}
		}

		this.restoreListPosition();

		if (this.playlist != null && this.audioService != null)
		{
			// Same rule as onServiceConnected: play only when the service is stopped, or paused on
			// another list. autoPlayTrack is cleared even when nothing played.
			if (autoPlayTrack >= 0)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean sameTrackList = this.playlist.isSameTrackList(audioPlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !sameTrackList))
					this.playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean sameTrackList = this.playlist.isSameTrackList(audioPlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !sameTrackList))
					this.playTrack(0);
			}
			else
			{
				// Without an auto-play request there is nothing to consume, and autoPlayPending is
				// left as it is.
				return;
			}

			autoPlayPending = false;
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// shuffle is fixed to sequential; the fallbacks below never run
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Scrolls to the row saved by saveListPosition in this activity's own preferences, or to row 0
	 * when none was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int i = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(i);
		}
	}

	/**
	 * Saves the first fully visible row (0 when there is none), plus the playlist's playback state
	 * name and current index, to the activity's own preferences. Called from onPause and before a
	 * refresh.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (i == RecyclerView.NO_POSITION)
				i = 0;

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", i);

					if (playlist != null)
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
	 * True only when the audio service is bound and holds this same track list. Transport buttons
	 * and AudioServiceReceiver use it to decide whether the service's state concerns this screen.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null && playlist != null && playlist.isSameTrackList(audioService.getPlaylist()));
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so it returns true.
	 */
	private boolean canWriteSettings()
	{
		boolean ok = true;

		if (Build.VERSION.SDK_INT >= 23)
			ok = Settings.System.canWrite(this);

		return ok;
	}

	/**
	 * Treats a missing TelephonyManager as telephony present; only PHONE_TYPE_NONE counts as
	 * absent.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			hasTelephony = false;

		return hasTelephony;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Collapses the refresh action view when the item exists, and drops a pending progress request
	 * in every case.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		progressWhenReady = false;
	}

	/**
	 * Sets the playlist as the manager's current one before sending the save request, so the
	 * manager service saves this playlist to the JSON file.
	 */
	private void savePlaylist()
	{
		Intent i = new Intent("com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager.action.SAVE", null, this, Podcast_1620301473_02692b5107_PlaylistManager.class);
		i.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301473_02692b5107_playlist.json");
		Podcast_1620301473_02692b5107_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(i);
	}

	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions are ignored. The detail activity gets the index as TRACK_INDEX, the
		// playlist is passed through the manager's current playlist, and the launch runs through
		// AdManager's interstitial.
		if (position < 0)
			return;

		Intent intent = new Intent(this, Podcast_1620301473_02692b5107_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast_1620301473_02692b5107_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.showInterstitial(this, new ActivityLauncher(Podcast_1620301473_02692b5107.this, intent));
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int index)
	{
		// Each entry's group id names the action and its item id carries the track index, which
		// onContextItemSelected decodes. Remote items not yet available in the cache get download,
		// stream and transport entries; other items get play, transport and delete entries.
		if (this.playlist != null && this.playlist.isValidIndex(index))
		{
			AudioItem item = this.playlist.getItem(index);

			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null)
			{
				// Example: a remote, non-local URI that the cache reports as unavailable takes
				// this download branch; a local file or a finished download takes the branch
				// below.
				boolean canDownload = item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isAvailable(item.uri);

				if (canDownload)
				{
					if (cacheMenuEnabled)
					{
						boolean canDownloadAndPlay = false;

						if (audioCacheService != null)
						{
							String uri = item.uri;
							CacheItem.CacheState status = audioCacheService.getStatus(uri);

							// Download entries appear only when the item is not queued,
							// downloading, downloaded or playing; download-and-play is also hidden
							// while the item streams.
							canDownloadAndPlay = (status != CacheItem.CacheState.QUEUED);
							canDownloadAndPlay = canDownloadAndPlay && (status != CacheItem.CacheState.DOWNLOADING);
							canDownloadAndPlay = canDownloadAndPlay && (status != CacheItem.CacheState.DOWNLOADED);
							canDownloadAndPlay = canDownloadAndPlay && (status != CacheItem.CacheState.PLAYING);

							if (canDownloadAndPlay)
							{
								if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
									menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);

								menu.add(12, index, 0, R.string.audio_context_menu_download);
							}
						}
					}

					String uri = item.uri;
					boolean canCancelDownload = audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;

					if (canCancelDownload)
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);

					uri = item.uri;
					boolean menuCanStream = false;

					if (audioCacheService != null)
					{
						CacheItem.CacheState status = audioCacheService.getStatus(uri);
						// Stream (group 14) is offered unless the item is already streaming,
						// downloading, downloaded or playing.
						menuCanStream = (status != CacheItem.CacheState.STREAMING);
						menuCanStream = menuCanStream && (status != CacheItem.CacheState.DOWNLOADING);
						menuCanStream = menuCanStream && (status != CacheItem.CacheState.DOWNLOADED);
						menuCanStream = menuCanStream && (status != CacheItem.CacheState.PLAYING);
					}

					if (menuCanStream)
						menu.add(14, index, 0, R.string.audio_context_menu_stream);

					// Pause, stop and rewind on the player apply only when the service holds this
					// track list and this row is its current item.
					boolean same = (audioService != null && playlist.isSameTrackList(audioService.getPlaylist()));
					boolean currentIsSame = same && playlist.isCurrentIndex(index);
					boolean menuCurrentIsSame = currentIsSame;

					if (menuCurrentIsSame && audioService.isPlaying())
						menu.add(16, index, 0, R.string.audio_context_menu_pause);

					if (menuCurrentIsSame && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, index, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						// When this row is not the active track, rewind is still offered if the
						// cache holds a position past 0, since playTrack resumes from that
						// position.
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// Here the playlist's own playbackState, copied from the service in
					// syncServicePlaylist, decides which entries appear.
					boolean hasPlaylist = (audioService != null && playlist.isSameTrackList(audioService.getPlaylist()))  && playlist.isCurrentIndex(index);
					AudioService.PlaybackState playlistState = playlist.playbackState;
					boolean hasPlayer = hasPlaylist && playlistState != AudioService.PlaybackState.Stopped;
					boolean playing = hasPlayer && (playlistState == AudioService.PlaybackState.Preparing || playlistState == AudioService.PlaybackState.Playing);

					// Play is shown unless this exact row is the current track and playing; pause
					// also counts Preparing as playing.
					if (!hasPlaylist || playlistState != AudioService.PlaybackState.Playing)
						menu.add(15, index, 0, R.string.audio_context_menu_play);

					if (hasPlaylist)
					{
						if (playing)
							menu.add(16, index, 0, R.string.audio_context_menu_pause);

						if (playlistState != AudioService.PlaybackState.Stopped)
							menu.add(17, index, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}

					// Delete appears only for items the cache reports as available.
					if (item != null && audioCacheService.isAvailable(item.uri))
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
				}
			}

			// Group 6 is the track info that onContextItemSelected handles.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);

			if (shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1620301473_02692b5107_activity_title);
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
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared navigation helper whether the parent screen can be reached under the
		// "material" key.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
	    Resources resources = getResources();
	    // Parent activity class names come from the activity_000_classes string array.
	    String[] narray = resources.getStringArray(R.array.activity_000_classes);
	    return narray;
	}

	@Override
	protected void onToolbarSwatchReady(int primarySwatch, int actionSwatch)
	{
		// -1 means no swatch was found, so the previous colour stays.
		if (primarySwatch != -1)
			this.toolbarColor = primarySwatch;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		// Request 50 is the write-settings screen opened by requestSettingsPermission. If the
		// grant now holds and a pair is pending, the flow moves on to the storage permission step;
		// otherwise the pending pair is dropped.
		case 50:
		    if (canWriteSettings())
		    {
			    if (pendingRequestCode != -1 && pendingItemIndex != -1)
				requestWritePermission(pendingRequestCode, pendingItemIndex);
		    }
		    else
		    {
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		    }

		    break;

		default:
		    break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			// Play hands the playlist to the service and plays its current index, or index 0
			// without a playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
					startService(i);

					String eventName = getEventName();
					String screenName = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service holds this list, previous and next go through the service.
				// Otherwise only the playlist's own index moves, and the list is redrawn to show
				// the change.
				if (this.isPlaylistActive())
				{
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (this.isPlaylistActive())
				{
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					mode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
				// the playlist or its mode is missing; each step shows its message as a toast.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String message;

				switch (mode)
				{
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					setRepeatMode(mode, message);
					break;

				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(mode, message);
					break;

				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(mode, message);
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// populateContextMenu stores the track index as the item id; -1 goes to the superclass.
		int playlistIndex = item.getItemId();

		if (playlistIndex != -1)
		{
			boolean saveAndAnalyze = false;
			int groupId = item.getGroupId();

			switch (groupId)
			{
			// Track info: remembers the item and shows progress dialog 3, whose onPrepareDialog
			// starts the fetch.
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(playlistIndex);

					if (audioItem != null)
					{
						this.pendingAudioItem = audioItem;
						this.showDialog(3);
					}
				}

				break;

			// Sound groups 1 to 3 check the write-settings grant first. Without it,
			// requestSettingsPermission runs, and the flow reaches requestWritePermission after
			// the settings screen returns.
			case 1:
				if (allowRingtoneSet)
				{
					if (canWriteSettings())
						requestWritePermission(1, playlistIndex);
					else
						requestSettingsPermission(1, playlistIndex);
				}

				break;

			case 2:
				if (allowNotificationSet)
				{
					if (canWriteSettings())
						requestWritePermission(2, playlistIndex);
					else
						requestSettingsPermission(2, playlistIndex);
				}

				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestWritePermission(3, playlistIndex);
					else
						requestSettingsPermission(3, playlistIndex);
				}

				break;

			// Share sends describeItem's text as plain text through ACTION_SEND.
			case 4:
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(playlistIndex);

						if (audioItem != null)
						{
							String message = describeItem(audioItem);

							if (message.length() == 0)
								message = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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
						startActivity(intent);
				}

				break;

			// Download and play applies only to remote items that are not live streams. The cache
			// service receives an autoplay PendingIntent for this track. Without a bound cache
			// service the same request goes out as a DOWNLOAD intent.
			case 11:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(playlistIndex);

					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = createPlaybackIntent(this, this.playlist, playlistIndex, audioItem.title, requestCode);
						boolean autoplay = true;
						boolean fromUser = false;

						if (pendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(audioItem.uri, fromUser, autoplay, pendingIntent);
							}
							else
							{
								Intent i = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", autoplay);
								i.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(i);
							}

							saveAndAnalyze = true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;

			// Plain download without autoplay, with the same fallback to a DOWNLOAD intent when
			// the cache service is not bound.
			case 12:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(playlistIndex);

					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(audioItem.uri, false);
						}
						else
						{
							Intent i = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
							this.startService(i);
						}
					}
				}

				break;

			case 13:
				if (this.playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = this.playlist.getItem(playlistIndex);

					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}

				break;

			// Stream and play both start the track through playTrack.
			case 14:
			case 15:
				playTrack(playlistIndex);
				saveAndAnalyze = true;
				break;

			// Pause and stop act only on the service's current item of this track list; other rows
			// are ignored.
			case 16:
				{
					boolean canShortcut = false;

					if (audioService != null && playlist != null)
					{
						boolean sameTrackList = playlist.isSameTrackList(audioService.getPlaylist());

						if (sameTrackList && playlist.isCurrentIndex(playlistIndex))
							canShortcut = true;
					}

					if (canShortcut)
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass()); // shortcut
						startService(i);
					}
				}

				break;

			case 17:
				{
					boolean canShortcut = false;

					if (audioService != null && playlist != null)
					{
						boolean sameTrackList = playlist.isSameTrackList(audioService.getPlaylist());

						if (sameTrackList && playlist.isCurrentIndex(playlistIndex))
							canShortcut = true;
					}

					if (canShortcut)
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); // shortcut
						startService(i);
					}
				}

				break;

			// For the active track, rewind seeks the player to 0 and clears the saved progress.
			// For any other row it only clears the saved progress, so the next play starts at the
			// beginning. The list is redrawn after either case.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean canShortcut = false;
					boolean changed = false;
					boolean sameTrackList = playlist.isSameTrackList(audioService.getPlaylist());

					if (sameTrackList && playlist.isCurrentIndex(playlistIndex))
						canShortcut = true;

					if (canShortcut)
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);

						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

				break;

			// Delete goes straight to the cache service when it is bound, otherwise as a DELETE
			// intent that starts it.
			case 19:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(playlistIndex);

					if (audioItem != null)
					{
						if (audioCacheService == null)
						{
							Intent i = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
							this.startService(i);
						}
						else
						{
							audioCacheService.deleteCache(audioItem.uri);
						}
					}
				}

				break;

			default:
				return super.onContextItemSelected(item);
			}

			if (saveAndAnalyze)
			{
				String eventName = getEventName();
				String screenName = getActivityTitleForAnalytics();
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		// Every recognized group counts as handled, even when its checks leave it nothing to do.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the list, restores track info state and reads the auto-play extra, then obtains
		// a playlist in one of the ways described below.
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Podcast_1620301473_02692b5107_activity_title);

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		if (this.themeColor == -1)
			this.themeColor = ResourceHelper.getThemeColor(this);

		// true while track info is shown or still being fetched
		boolean gettingTrackInfo = false;

		// Restores the state saved in onSaveInstanceState. A saved pending item means a track info
		// fetch was interrupted, and it counts as getting track info.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingAudioItem != null)
				gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager service is idle, an expandable playlist is loaded from the saved JSON;
		// otherwise the playlist is built directly from the resource arrays and the adapter is set
		// up at once.
		if (!Podcast_1620301473_02692b5107_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301473_02692b5107_track_types, R.array.Podcast_1620301473_02692b5107_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Max age is 1000*60*60*24 = 86,400,000 ms, one day, or 0 while track info is
				// showing or being fetched.
				long expirationMillis = (!showingTrackInfo && !gettingTrackInfo ? 1000 * 60 * 60 * 24 : 0);
				loadPlaylist(expirationMillis);
			}
			else
			{
				Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
				b.key = "Podcast_1620301473_02692b5107/podcast_playlist_21";
				Playlist.PlaylistBuilder loaded = b.withResources(this, R.array.Podcast_1620301473_02692b5107_track_files, R.array.Podcast_1620301473_02692b5107_track_titles, R.array.Podcast_1620301473_02692b5107_track_descriptions, R.array.Podcast_1620301473_02692b5107_track_types);
				loaded.expandMode = Playlist.ExpandMode.MANUAL;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.itemClassName = "com.LanmeRo.Best.Podcast_1620301473_02692b5107_Episode";
				this.playlist = loaded.build();
				this.setupAdapter();
			}
		}
		else
		{
			// While the manager is busy, the activity waits for its broadcast. Only a fresh start
			// recomputes whether the list is expandable, since a restored state already holds that
			// flag.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301473_02692b5107_track_types, R.array.Podcast_1620301473_02692b5107_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion in progress shows refresh progress, deferred until the menu exists when
			// needed.
			if (Podcast_1620301473_02692b5107_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(Podcast_1620301473_02692b5107.this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();

		if (disp != null)
			displayRotation = disp.getRotation();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		// Dialog 3 is the indeterminate progress shown while track info loads; cancelling it
		// cancels the fetch and drops the pending item.
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dlg)
				{
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingAudioItem = null;
						removeDialog(3);
					}
				}
			});

			break;

		// Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog can fill
		// it and onSaveInstanceState can read its scroll position.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, 
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int button)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId)
		{
		case 2:
			// Fills each section from the trackInfo fields and hides the heading, divider and text
			// of any section that is null or empty; the title falls back to
			// R.string.track_has_no_title.
			if (this.showingTrackInfo && trackInfoView != null)
			{
				TextView textView;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null)
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeading;
				View artistLine;
				artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View albumHeading;
				View albumLine;
				albumHeading = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View yearHeading;
				View yearLine;
				yearHeading = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View shoutcastHeading;
				View shoutcastLine;
				shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View descriptionHeading;
				View descriptionLine;
				descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Posted so the scroll offset is applied after the description text
							// has been set and laid out.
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
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}

			break;

		case 3:
			// Starts the fetch behind dialog 3 for the pending item: StreamInfoTask for live
			// streams, AssetInfoTask for bundled assets and RemoteInfoTask for other URIs. Each
			// successful result ends in dialog 2.
			if (this.pendingAudioItem != null)
			{
				final AudioItem item = this.pendingAudioItem;

				if (item.type.isLiveStream())
				{
					// live streams: fetch the server status unless it failed last time
					if (isNotLastBad7Html(item.uri))
					{
						pendingAudioItem = item;

						StreamInfoTask.DownloadListener streamListener = new StreamInfoTask.DownloadListener()
						{
							@Override
							public void onStationInfo(StationInfo result)
							{
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String url, int code)
							{
								// -1 and -3: the stream has no usable status page, so it isn't asked again.
								if (code == -1 || code == -3)
									lastBad7Html = url;
							}
						};

						StreamInfoTask task = new StreamInfoTask(streamListener);
						pendingTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StationInfo.empty());
					}
				}
				else
				{
					pendingAudioItem = item;

					TrackInfoCallback listener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							// A null result is treated as empty tags, and an empty title falls
							// back to the item's title.
							TrackInfo tags = info != null ? info : TrackInfo.empty();
							String title = tags.title, artist = tags.artist, album = tags.album, year = tags.year;
							pendingTask = null;
							pendingAudioItem = null;
							removeDialog(3);
							trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};

					boolean isAsset = item.isAsset();

					if (isAsset)
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;

						try
						{
							final String filename = item.uri;
							String pathname = filename;

							// Assets are opened under the playlist's folder when one is set.
							// Example: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								pathname = playlist.folder + "/" + filename;

							AssetFileDescriptor afd = this.getAssets().openFd(pathname);
							task.execute(afd);
						}
						catch (IOException e)
						{
							// An asset that cannot be opened clears the pending state and
							// dismisses the progress dialog without showing info.
							e.printStackTrace();
							pendingTask = null;
							pendingAudioItem = null;

							if (this.handler != null)
							{
								this.handler.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With no pending item there is nothing to fetch, so the progress dialog is
				// dismissed.
				if (this.handler != null)
				{
					this.handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}

			break;

		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is pinned to the toolbar when allowed and removed otherwise.
		if (allowShareMenu)
		{
			MenuItem item = menu.findItem(R.id.share);

			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(item != null)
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

		// The refresh item is kept only when needRefreshAction is set; a progress request made
		// before this point starts now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady)
				this.startRefreshProgress();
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
		AdManager.loadBanner(Podcast_1620301473_02692b5107.this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running info fetch so it cannot call back into the finished activity.
		if (this.pendingTask != null)
		{
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}

		this.pendingAudioItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent i;

		switch (item.getItemId())
		{
		case R.id.share:
			{
				String message = "";

				// Share text prefers, while the service is active, its now-playing text (unless
				// that is the no-track string) plus the current URI. Otherwise it uses
				// describeItem of the playlist's current item, with the app name as the last
				// fallback.
				if (audioService != null && audioService.isActive())
				{
					String name = audioService.getNowPlayingText();

					if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, name);

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null)
					{
						if (message.length() > 0)
							message += " ";

						message += audioItem.uri;
					}
				}
				else if (playlist != null)
				{
					int currentTrack = playlist.getCurrentIndex();

					if (currentTrack != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						message = describeItem(currentItem);
					}
				}

				if (message.length() == 0)
					message = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
			}

			handled = true;
			break;

		case R.id.preferences:
			i = new Intent(this, PodcastPreferences.class);
			startActivity(i);
			handled = true;
			break;

		case R.id.goto_current_track:
			{
				boolean ok = false;

				// Opens the current track's detail screen only when the service holds this track
				// list and the list has a current index; otherwise it shows a toast.
				if (playlist != null && audioService != null)
				{
					boolean sameTrackList = playlist.isSameTrackList(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();

					if (sameTrackList && currentIndex != -1)
					{
						Intent intent = new Intent(Podcast_1620301473_02692b5107.this, Podcast_1620301473_02692b5107_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast_1620301473_02692b5107_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						ok = true;
					}
				}

				handled = true;

				if (!ok)
					Toast.makeText(Podcast_1620301473_02692b5107.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}

			break;

		case R.id.refresh:
			// Saves the scroll position before the refresh replaces the playlist, so setupAdapter
			// can restore it afterwards.
			saveListPosition();
			expandPlaylist();
			String eventName = getEventName();
			String screenName = getActivityTitleForAnalytics();

			handled = true;
			break;

		case R.id.shuffle_mode_off:
			{
				// shuffle off
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			}

			break;

		case R.id.shuffle_mode_on:
			{
				// shuffle on
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			}

			break;

		case R.id.repeat_mode_off:
            // repeat off
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}

			break;

		case R.id.repeat_mode_single:
            // repeat one
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}

			break;

		case R.id.repeat_mode_all:
            // repeat all
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}

			break;

		case R.id.stop:
            // stop
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); // direct
				startService(intent);
			}

			handled = true;
			break;
		}

		boolean result = handled || super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the scroll position, playback state name and current index each time the screen
		// loses focus.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shows the go-to-current-track item only when the service holds this track list with a
		// current index; supportInvalidateOptionsMenu calls re-run this check.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);

		if (menuItem != null)
		{
			boolean canGotoPlayingSong = false;

			if (this.playlist != null && this.audioService != null)
			{
				boolean sameTrackList = this.playlist.isSameTrackList(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				if (sameTrackList && currentIndex != -1)
					canGotoPlayingSong = true;
			}

			menuItem.setVisible(canGotoPlayingSong);
		}

		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1, 2 and 3 map to sound types 1, 2 and 4, as in requestWritePermission; a denied
		// or empty result does nothing. The pending pair is cleared for every code.
		int type;

		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				type = 1;
				setAsSound(pendingItemIndex, type);
			}

			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				type = 2;
				setAsSound(pendingItemIndex, type);
			}

			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				type = 4;
				setAsSound(pendingItemIndex, type);
			}

			break;

		default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Returning to the screen refreshes an expandable playlist according to the manager's last
		// status: EXPANDED expands again, SAVED reloads with a one-day max age, and other states
		// do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Podcast_1620301473_02692b5107_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change recreation; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The keys written here are the ones onCreate reads back.
		if (pendingAudioItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);

		savedInstanceState.putString("LastBad7Html", lastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (this.showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				// The scroll offset is taken from the live dialog view so the recreated dialog can
				// restore it.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Re-reads the preferred player type each time the screen becomes visible.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Binds the audio service with a START intent and player type 2; the connection callback
		// fills audioService.
		if (!serviceBound && !serviceBinding)
		{
			this.serviceBinding = true;
			Intent intent = new Intent("com.LanmeRo.Best.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, with BIND_IMPORTANT. When it is still
		// bound from before, only its cache files are re-pointed.
		if (!cacheServiceBound && !cacheServiceBinding)
		{
			cacheServiceBinding = true;
			Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && audioCacheService != null)
		{
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Podcast_1620301473_02692b5107_cache.dat");
		}

		// Each receiver is registered only when its field is null. onStop unregisters and nulls
		// all four, so each start registers them once.
		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.cacheReceiver = new AudioCacheServiceReceiver();

			if (this.cacheReceiver != null)
				this.localBroadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				this.localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				this.localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				this.localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding.
		if (playlistExpandable)
			if (!Podcast_1620301473_02692b5107_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			this.unbindService(audioConnection);
			serviceBound = false;
			this.serviceBinding = false;
		}

		// Detaches the cache from the adapter and asks for the cache to be saved before the cache
		// service reference is nulled below.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if (adapter != null)
		{
			EpisodeListAdapter cacheAdapter = (EpisodeListAdapter) adapter;
			cacheAdapter.setCache(null);
		}

		AudioCacheService.requestSave(this, audioCacheService);

		if (cacheServiceBound || cacheServiceBinding)
		{
			this.unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The dropped views are looked up again when next needed.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void setContentView()
	{
		setContentView(com.LanmeRo.Best.R.layout.audio_main);
	}

	/**
	 * Applies player broadcasts to the list and the time display; broadcasts are ignored unless
	 * the service holds this screen's track list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlaylistActive())
				return;

			if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
				int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Position updates move the seek bar and the elapsed-time label, but only when
					// a seek bar is attached.
					int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					if (currentTimeView == null)
						currentTimeView = (TextView) findViewById(R.id.time_current);

					if (currentTimeView != null)
						currentTimeView.setText(TimeFormatter.formatTime(position));
				}
			}
			else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action))
			{
				// Player errors replace the title text.
				String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");

				if (errorMessage != null)
					setStatusText(errorMessage);
			}
		}
	}

	/**
	 * Reacts to cache broadcasts. Status changes redraw the list, DELETED shows a toast when the
	 * file belongs to this playlist, LOADED of either known cache file starts a new sync, and
	 * errors that carry text are shown as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && playlist != null)
					playlist.indexOfUri(uri);
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1)
				{
					Toast.makeText(Podcast_1620301473_02692b5107.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action))
			{
				String cacheFilename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");

				if (cacheFilename != null && (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast_1620301473_02692b5107_cache.dat")))
				{
					cacheSyncTask = new CacheSyncTask();

					if (cacheSyncTask != null)
						cacheSyncTask.execute();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");

				if (message != null && message.length() > 0)
					Toast.makeText(Podcast_1620301473_02692b5107.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
	 * current playlist with repeat off and the screen's shuffle mode, sync it into the service and
	 * rebuild the adapter; LOADED also saves it. NOT_LOADED triggers an expansion, and EXPANDED or
	 * an expansion error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean isCreate = "com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean isUpdate = false;

			if (isCreate)
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the previous playlist. It is true when the service holds no playlist
				// or the same tracks.
				isUpdate = (Podcast_1620301473_02692b5107.this.audioService != null && (Podcast_1620301473_02692b5107.this.audioService.getPlaylist() == null || Podcast_1620301473_02692b5107.this.audioService.getPlaylist().isSameTrackList(Podcast_1620301473_02692b5107.this.playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Podcast_1620301473_02692b5107_PlaylistManager.getCurrentPlaylist();

				if (managerPlaylist != null)
				{
					Podcast_1620301473_02692b5107.this.playlist = managerPlaylist;
					Podcast_1620301473_02692b5107.this.playlist.repeatMode = repeatMode;
					Podcast_1620301473_02692b5107.this.playlist.shuffleMode = shuffleMode;

					Podcast_1620301473_02692b5107.this.syncServicePlaylist(Podcast_1620301473_02692b5107.this.playlist);

					Podcast_1620301473_02692b5107.this.setupAdapter();
					Podcast_1620301473_02692b5107.this.savePlaylist();

					if (isUpdate)
					{
						// For such a service the new playlist object is handed over again after
						// syncServicePlaylist, including when that method returned early.
						Podcast_1620301473_02692b5107.this.audioService.setPlaylist(Podcast_1620301473_02692b5107.this.playlist);
						Podcast_1620301473_02692b5107.this.audioService.playerType = 2;
					}

					Podcast_1620301473_02692b5107.this.supportInvalidateOptionsMenu();
				}
			}
			else if ("com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				Podcast_1620301473_02692b5107.this.expandPlaylist();
			}
			else if ("com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				isUpdate = (Podcast_1620301473_02692b5107.this.audioService != null && (Podcast_1620301473_02692b5107.this.audioService.getPlaylist() == null || Podcast_1620301473_02692b5107.this.audioService.getPlaylist().isSameTrackList(Podcast_1620301473_02692b5107.this.playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist managerPlaylist = Podcast_1620301473_02692b5107_PlaylistManager.getCurrentPlaylist();

				if (managerPlaylist != null)
				{
					Podcast_1620301473_02692b5107.this.playlist = managerPlaylist;
					Podcast_1620301473_02692b5107.this.playlist.repeatMode = repeatMode;
					Podcast_1620301473_02692b5107.this.playlist.shuffleMode = shuffleMode;

					Podcast_1620301473_02692b5107.this.syncServicePlaylist(Podcast_1620301473_02692b5107.this.playlist);

					Podcast_1620301473_02692b5107.this.setupAdapter();

					if (isUpdate)
					{
						Podcast_1620301473_02692b5107.this.audioService.setPlaylist(Podcast_1620301473_02692b5107.this.playlist);
						Podcast_1620301473_02692b5107.this.audioService.playerType = 2;
					}

					Podcast_1620301473_02692b5107.this.supportInvalidateOptionsMenu();
				}

				Podcast_1620301473_02692b5107.this.stopRefreshProgress();
			}
			else if ("com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// no UI changes needed
			}
			else if ("com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
					case ERROR_EXPANDING:
						Podcast_1620301473_02692b5107.this.stopRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Each run shows or hides the elapsed-time label and flips timeVisible, so repeated runs make
	 * the label blink; without the label nothing changes.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(
		new Runnable()
		{
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
					timeVisible = !timeVisible;
				}
			}
		});

	/**
	 * Refreshes the seek bar and elapsed-time label from the service position, showing 0:00 when
	 * the position is -1. It reposts itself after 1000 ms only while the service plays, so it
	 * stops on its own once playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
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
							currentTimeView = (TextView) findViewById(R.id.time_current);

						if (currentTimeView != null)
							currentTimeView.setText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);

						if (currentTimeView == null)
							currentTimeView = (TextView) findViewById(R.id.time_current);

						if (currentTimeView != null)
							currentTimeView.setText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
}

/*
 * Shows one podcast episode from the current playlist and controls its playback and offline
 * caching through two bound services, an audio player service and an audio cache service. onStart
 * loads the episode picked by the saved or launching track index, binds both services and
 * registers three local broadcast receivers. onStop saves the cache, unbinds, unregisters and
 * drops some view references, so the service fields may be null at any time and are checked before
 * use. Buttons, the options menu and the context menu call a bound service directly or, when it is
 * not bound, start it with an action Intent. Broadcasts about playback state, position, downloads
 * and cache status are matched against the shown track's file and update the seek bar, status
 * text, play/pause buttons and menu visibility.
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

public class Podcast_1620301738_0f21a8c1dc_Episode extends AndromoActivity
{
	/**
	 * Static gate read by onPrepareOptionsMenu and the context menu before any download action is
	 * offered; onPrepareOptionsMenu and updateMenuItems also declare a local of the same name that
	 * shadows it.
	 */
	private static boolean showDownloadActions = true;

	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it about the parent screen.
	 */
	private static AndromoActivity.ActivityHelper activityHelper_ = new AndromoActivity.ActivityHelper();
	/**
	 * Holds a resource id looked up by name in onCreate; -1 means not yet looked up, so the lookup
	 * runs once per instance.
	 */
	int themeColor = -1;

	/**
	 * Set in audioConnection.onServiceConnected and cleared in onStop or on disconnect, so it is
	 * non-null only while the player service is bound.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true once connected; bindingPlayer is true from the bind request on, so
	 * onStart does not request a second bind and onStop knows to unbind even before the connection
	 * arrives.
	 */
	private boolean serviceBound;
	private boolean bindingPlayer;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;

	private AudioCacheService audioCacheService;
	/**
	 * Same pairing as the player flags: cacheBound after connection, cacheBinding from the bind
	 * request, both cleared together in onStop.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheServiceReceiver cacheReceiver;

	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	/**
	 * Index of the episode shown in this screen, not necessarily the one the player is on; -1
	 * means none, and it is saved under the key "Track" across recreation.
	 */
	private int currentTrack = -1;
	private boolean showShare = true;
	/**
	 * Preferred player type used by the Play button and context item 15; onStart replaces this
	 * default with the stored preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Runs the delayed status refresh after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * These menu item references stay null until onCreateOptionsMenu runs, so every update method
	 * checks them first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private int toolbarColor;
	/**
	 * Tint for the play/pause icons and texts until applyToolbarColor replaces it with the toolbar
	 * theme's text color or a supplied color.
	 */
	private int colorTint = -536870913;
	private boolean blinkState;

	/**
	 * Single listener instances, reused when setPlayPauseVisible swaps which one the buttons area
	 * forwards to.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1620301738_0f21a8c1dc_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper_.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int fallbackColor)
	{
		// A swatch of -1 means no swatch color, so the background colors stay as laid out; the
		// fallback still goes to applyToolbarColor, which itself treats -1 as the theme color.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}

			linearLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(fallbackColor);
	}

	@Override
	public void onBackPressed()
	{
		// finish is called before the superclass handling, so the activity is closed even if the
		// base class would do something else on back.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1620301738_0f21a8c1dc_activity_title);

		// The music_controls stub is filled with the episode controls layout; -1 is View.NO_ID, so
		// the inflated view keeps the id from its own layout.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(-1);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up lazily and cached in fields; setPlayPauseVisible does the same
		// null check, so either path can run first.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons for a context menu makes a long press open the menu built in
			// onCreateContextMenu.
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

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if (themeColor == -1)
		{
			themeColor = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc");
		}

		// Restores the shown track index written by onSaveInstanceState; onStart uses it instead
		// of the launching Intent when it is not -1.
		if (savedInstanceState != null)
		{
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null)
			{
				if (currentTrack != -1)
				{
					loadTrack(currentTrack);
				}
			}
		}

		if (playlist != null && currentTrack == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1620301738_0f21a8c1dc_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		// Loads the banner into the content ad area; onDelayedAdLoad repeats this when ads become
		// ready later.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Lets the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Applies the theme's toolbar text color right away; onToolbarSwatchReady may repaint with
		// another color later.
		applyToolbarColor(-1);
	}

	// Tints the player controls and texts; -1 takes the color from the toolbar theme.
	private void applyToolbarColor(int color)
	{
		// With -1 the tint comes from the toolbar theme's text color; if that theme attribute does
		// not resolve, colorTint keeps its previous value.
		if (color == -1)
		{
			int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				color = ThemeUtils.getTextColor(this, attr);
				colorTint = color;
			}
		}
		else
		{
			colorTint = color;
		}

		// The same tint is applied to both buttons and all five texts, so the controls stay
		// uniform on the colored header.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(colorTint);
		}

		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(colorTint);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(colorTint);
		}

		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(colorTint);
		}

		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(colorTint);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The four items are kept so onPrepareOptionsMenu, updateMenuItems and
		// updateGotoCurrentItem can change their visibility without searching the menu again.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing on, the share item is pinned to the toolbar with its own icon; otherwise it
		// is removed from the menu.
		if (showShare)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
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
		// Go-to-current is shown only when the player holds this same playlist, that playlist has
		// a current index, and it differs from the shown track; example: shown track 2 while the
		// player is on 5 shows it, both on 5 hides it.
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(samePlaylist && (currentIndex != -1) && (currentIndex != currentTrack));
			}
			else
			{
				gotoCurrentItem.setVisible(false);
			}
		}

		// Without the cache service or a playlist the cache state cannot be read, so all three
		// download items are hidden in the else branch.
		if (showDownloadActions && (audioCacheService != null) && (playlist != null))
		{
			String fromUri = getCurrentFile();
			// Download actions apply only to remote items not yet in the cache; local and asset
			// items never get them.
			boolean showDownloadActions = false;
			AudioItem item = playlist.getItem(currentTrack);
			if ((item != null) && item.isRemote())
			{
				if (!audioCacheService.isAvailable(fromUri))
				{
					showDownloadActions = true;
				}
			}

			if (downloadItem != null)
			{
				// Download also needs canDownload, which rules out files already queued,
				// downloading, downloaded or playing.
				downloadItem.setVisible(showDownloadActions && canDownload(fromUri));
			}

			if (cancelDownloadItem != null)
			{
				// Cancel is shown only while the file is queued or downloading.
				cancelDownloadItem.setVisible(showDownloadActions && isQueuedOrDownloading(fromUri));
			}

			if (deleteItem != null)
			{
				// Delete depends only on the file being available in the cache, not on the
				// download-action flag above.
				deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.isAvailable(getCurrentFile()));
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
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;

		int itemId = item.getItemId();
		// Cases that return true are handled entirely here; cases that break build an Intent that
		// is started after the switch.
		switch (itemId)
		{
			case R.id.cancel_download:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}

				return true;
			case R.id.delete:
				// Use the service directly if it is bound, otherwise send an Intent.

				if (audioCacheService != null)
				{
					audioCacheService.deleteCache(getCurrentFile());
				}
				else
				{
					intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}

				return true;
			case R.id.download:
				// Use the service directly if it is bound, otherwise send an Intent.

				if (audioCacheService != null)
				{
					// The false argument mirrors the AUTOPLAY extra set to false in the Intent
					// branch below.
					audioCacheService.startDownload(getCurrentFile(), false);
				}
				else
				{
					intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					// Jumps the screen to the track the playlist marks as current; -1 means
					// nothing is current and only a message is shown.
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						loadTrack(currentIndex);
						return true;
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
						toast.show();
						return true;
					}
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
					return true;
				}
			}
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			// Rewind acts only when the player holds this playlist; it resets the player, the
			// saved position of the playlist's current item and, if that item is the shown track,
			// the seek bar.
			case R.id.rewind:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null))
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}

					// getSeekBar also caches the view in seekBar, which is why the next lines can
					// use the field directly.
					if (getSeekBar() != null)
					{
						if (isCurrentPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}

				return true;
			case R.id.share:
				// Falls back to the activity title when there is no playlist; with a playlist but
				// no item at currentTrack the message becomes empty.
				String message = getTitle().toString();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(currentTrack);
					message = "";
					if (audioItem != null)
					{
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						message = title;
						// Builds "title (details) uri"; example: title "Ep 1", artist "A", album
						// "B" and a parsable date give "Ep 1 (A, B, <short date>) <uri>", with
						// only an album "Ep 1 (B, <short date>) <uri>".
						if (hasArtist || hasAlbum || hasDate)
						{
							message += " (";
							if (hasArtist)
							{
								message += artist;
								if (hasAlbum)
								{
									message += ", " + album;
								}

								if (hasDate)
								{
									// A date string that DateParser cannot parse is left out
									// rather than shown raw.
									Date trackDate = DateParser.parse(date);
									if (trackDate != null)
									{
										message += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								message += album;
								if (hasDate)
								{
									Date trackDate = DateParser.parse(date);
									if (trackDate != null)
									{
										message += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								Date trackDate = DateParser.parse(date);
								if (trackDate != null)
								{
									message += DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							message += ")";
						}

						message += " " + audioItem.uri;
					}
				}

				// A plain-text send Intent lets the user choose the app that shares the message.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
				break;
			case R.id.stop:
				// STOP is sent as an Intent to the player service only when it holds this
				// playlist, so another screen's playback is not stopped.
				if (isPlaylistActive())
				{
					startService(new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(contextMenu, view, menuInfo);

		if (contextMenu == null)
		{
			return;
		}

		// The header is set before the early returns, so the menu has a title even when no cache
		// service or playlist is available.
		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without the cache service or a playlist no items are added at all.
		if (audioCacheService == null)
		{
			return;
		}

		if (playlist == null)
		{
			return;
		}

		// Items are chosen by item kind: remote files not yet cached get download, cancel and
		// stream choices; cached or non-remote files get play, pause and stop.
		AudioItem item = playlist.getItem(currentTrack);
		if ((item != null) && item.isRemote())
		{
			if (!audioCacheService.isAvailable(getCurrentFile()))
			{
				// Ids 11 to 19 passed to addMenuItem are the ids handled by onContextItemSelected,
				// so both must change together.
				if (showDownloadActions && canDownload(getCurrentFile()))
				{
					addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
				}

				// Streaming is offered only when the file is in none of the states streaming,
				// downloading, downloaded, playing or paused.
				boolean canStream = false;

				String uri = getCurrentFile();
				if (audioCacheService != null)
				{
					CacheItem.CacheState state = audioCacheService.getStatus(uri);
					canStream = (state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING) && (state != CacheItem.CacheState.PAUSED);
				}

				if (canStream)
				{
					addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
				}

				// isCurrentPlaying is checked first, so audioService is known to be non-null when
				// isPlaying is called.
				if (isCurrentPlaying() && audioService.isPlaying())
				{
					addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
				}

				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// When the player service is not bound, isCurrentPlaying is false, so the play
				// item is always added and the service is never called.
				if (audioService == null)
				{
					if (!(isCurrentPlaying() && audioService.isPlaying()))
					{
						addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!(isCurrentPlaying() && audioService.isPlaying()))
					{
						addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
					}

					if (isCurrentPlaying() && audioService.isPlaying())
					{
						addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
		}
		else
		{
			if (audioService == null)
			{
				if (!(isCurrentPlaying() && audioService.isPlaying()))
				{
					addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
				}
			}
			else
			{
				if (!(isCurrentPlaying() && audioService.isPlaying()))
				{
					addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
				}

				if (isCurrentPlaying() && audioService.isPlaying())
				{
					addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
				}

				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind is offered only once the seek bar has moved past its start.
		if (seekBar != null)
		{
			if (seekBar.getProgress() > 0)
			{
				addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
			}
		}

		// The delete item is added for any file the cache reports as available, whichever branch
		// ran above.
		if (audioCacheService.isAvailable(getCurrentFile()))
		{
			addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Looks the id up first, so calling this twice with one id adds a single item.
	 */
	private static void addMenuItem(ContextMenu contextMenu, int itemId, int title)
	{
		// Add the item only if the menu doesn't already contain it.

		MenuItem item = contextMenu.findItem(itemId);
		if (item == null)
		{
			contextMenu.add(0, itemId, 0, title);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		switch (itemId)
		{
			case 11:
				// Download and play
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(currentTrack);
					if (item != null)
					{
						// A fresh request code keeps this PendingIntent from matching an earlier
						// one with an equal Intent, so each download carries its own autoplay
						// target.
						int requestCode = RequestCodes.next();
						// The pending intent points at the shown track of this playlist and is
						// handed to the cache service, or sent in the AUTOPLAY_INTENT extra when
						// the service is not bound.
						PendingIntent autoPlayIntent = Podcast_1620301738_0f21a8c1dc.createPlayPendingIntent(this, playlist, currentTrack, item.title, requestCode);

						// The pending intent starts playback once the download is complete.

						if (audioCacheService != null)
						{
							audioCacheService.enqueueDownload(getCurrentFile(), false, true, autoPlayIntent);
						}
						else
						{
							Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
							intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}

				break;
			case 12:
				// Download
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFile(), false);
				}
				else
				{
					Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
					startService(intent);
				}

				break;
			case 13:
				// Cancel Download
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}

				break;
			case 14:
				// Stream
				startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				break;
			case 15:
				// Play with the preferred player type
				startPlayback(playerType);
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause playback if the current track is the track being played by the playlist.

				if (isCurrentPlaying())
				{
					pausePlayback();
				}
				break;
			case 17:
				// Stop playback if this playlist is the one loaded in the player.

				if (isPlaylistActive())
				{
					Intent intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			case 18:
				// Rewind
				if (isPlaylistActive())
				{
					// Same rewind steps as the options menu rewind item.
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null))
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null)
						{
							audioCacheService.setProgress(item.uri, 0);
						}
					}

					if (getSeekBar() != null)
					{
						if (isCurrentPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				break;
			case 19:
				// Use the service directly if it is bound, otherwise send an Intent.

				if (audioCacheService != null)
				{
					audioCacheService.deleteCache(getCurrentFile());
				}
				else
				{
					Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}

				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Stores the shown index under the key read back in onCreate.
		savedInstanceState.putInt("Track", currentTrack);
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
	public void onStart()
	{
		super.onStart();
		
		// Takes the manager's current playlist only if none is held yet, so a playlist adopted
		// from the player service in onServiceConnected is kept.
		if (playlist == null)
		{
			playlist = Podcast_1620301738_0f21a8c1dc_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			int trackIndex = 0;

			// A restored index wins over the launching Intent; if both are -1 no track is loaded
			// and the screen stays empty until a service supplies one.
			if (currentTrack != -1)
			{
				loadTrack(currentTrack);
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

		// Read on every start so a changed preference applies when the user returns to this
		// screen.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindingPlayer stops a second bind while the first is still pending; startAndBindService
		// may also have started one.
		if (!serviceBound)
		{
			if (!bindingPlayer)
			{
				bindingPlayer = true;
				Intent service = new Intent("com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class);
				// The value 2 is the player type this class uses throughout: startPlayback and the
				// service connection set it, and the STATE_CHANGED handler only reacts to
				// broadcasts carrying 2.
				int flags = 2;
				service.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", flags);
				bindService(service, audioConnection, BIND_AUTO_CREATE);
			}
		}

		if (!cacheBound)
		{
			if (!cacheBinding)
			{
				cacheBinding = true;
				Intent service = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				// The cache service is started as well as bound, so it keeps running after onStop
				// unbinds it.
				startService(service);
				bindService(service, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
			}
		}
		else
		{
			// When the cache service is still bound from earlier, the cache files are named again
			// here, since onServiceConnected will not run.
			if (audioCacheService != null)
			{
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preload("Podcast_1620301738_0f21a8c1dc_cache.dat");
			}
		}

		// Each receiver is created and registered once per start and set back to null in onStop,
		// so the null check prevents double registration.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (downloadReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// Replacing the Intent means a later onStart that reads getIntent sees the new track
			// index.
			setIntent(intent);

			// Keeps the current playlist when the manager returns none.
			Playlist newPlaylist = Podcast_1620301738_0f21a8c1dc_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}

			// The Intent may carry the track index of the episode to display.

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saving is requested before the cache service reference is cleared below.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbinds even if the connection is still pending, then clears the flags so the next
		// onStart binds again.
		if (serviceBound || bindingPlayer)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindingPlayer = false;
			audioService = null;
		}

		if (cacheBound || cacheBinding)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropping these references lets progressUpdater stop reposting itself, because it returns
		// early when seekBar is null; they are looked up again on the next use.
		statusText = null;
		seekBar = null;
	}

	private void startPlayback(PlayerType requestedPlayerType)
	{
		if (playlist == null)
		{
			return;
		}

		// An index outside the playlist does nothing, and so does a restricted item.
		if (playlist.isValidIndex(currentTrack))
		{
			// When the player is bound it is given this playlist and activated before the PLAY
			// Intent arrives.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(currentTrack);
			if (item != null)
			{
				// Local and asset files need no cache: PLAY starts at the seek bar's position,
				// which is also stored as the file's saved progress.
				if (item.isLocal() || item.isAsset())
				{
					Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
					int position = getSeekProgress();
					intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", position);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(item.uri, position);
					}
					// The status shows Playing at once, before the player reports back through
					// STATE_CHANGED.
					showCacheStatus(CacheItem.CacheState.PLAYING);
					startAndBindService(intent);
				}
				else if (item.isRestricted())
				{
				}
				else
				{
					// Remote files need the cache service; without it the user only gets an error
					// message.
					if (item.isRemote())
					{
						if (audioCacheService != null)
						{
							// Play from the cache if the file is there, stream if requested,
							// otherwise start a download that plays when finished.

							if (audioCacheService.isAvailable(item.uri))
							{
								Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", currentTrack);
								intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
								int position = getSeekProgress();
								intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", position);
								audioCacheService.setProgress(item.uri, position);
								// Shows Streaming only when the player is already on this file in
								// streaming mode, otherwise Playing.
								showCacheStatus(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								startAndBindService(intent);
							}
							else
							{
								// A stream request plays the remote file directly; any other
								// player type downloads it first, with autoplay.
								if (requestedPlayerType == PlayerType.STREAM)
								{
									Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", currentTrack);
									intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
									int position = getSeekProgress();
									intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", position);
									audioCacheService.setProgress(item.uri, position);
									// The reverse choice of the cached case: Playing only when the
									// player is already on this file and not streaming.
									showCacheStatus(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isStreaming()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
									startAndBindService(intent);
								}
								else
								{
									// The download starts only if canDownload allows it, the uri
									// is not empty and storage is writable; the seek position is
									// saved first so playback after the download can resume there.
									String uri = item.uri;
									if (canDownload(uri))
									{
										if (uri != null)
										{
											if (uri.length() > 0)
											{
												if (StorageUtils.isWritable())
												{
													audioCacheService.setProgress(item.uri, getSeekProgress());
													// Passing true requests playback once the download
													// finishes; a false result is reported with a
													// message.
													boolean success = audioCacheService.startDownload(uri, true);
													if (!success)
													{
														Toast toast = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
														toast.show();
													}
												}
												else
												{
													Toast toast = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
													toast.show();
												}
											}
										}
									}
								}
							}
						}
						else
						{
							Toast toast = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
			}
		}
	}

	private void startAndBindService(Intent intent)
	{
		// Starting before binding keeps the service alive after this activity unbinds.
		startService(intent);

		// When already bound no new connection callback will come, so the seek bar is refreshed
		// here instead.
		if (!serviceBound)
		{
			bindingPlayer = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	// Returns the seek bar, looking it up if needed.

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	private void pausePlayback()
	{
		// Pauses only when the player is on the same playlist and the same track as shown; the
		// cache status is set to PAUSED before the PAUSE Intent is sent.
		if ((audioService == null) || (playlist == null))
		{
			return;
		}

		if (playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == currentTrack))
		{
			if (audioCacheService != null)
			{
				String currentFile = getCurrentFile();
				audioCacheService.setStatus(currentFile, CacheItem.CacheState.PAUSED);
			}

			Intent intent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private void setPlayPauseVisible(boolean showPause)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			// The whole buttons area forwards clicks to whichever action matches the visible
			// button.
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

	private void resetProgress()
	{
		// Resets both the bar and the current time text; the total time is left as it is.
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	private void setTotalTimeText(String time)
	{
		if (timeTotalText == null)
		{
			timeTotalText = (TextView)findViewById(R.id.time_total);
		}

		if (timeTotalText != null)
		{
			timeTotalText.setText(time);
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (timeCurrentText == null)
		{
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentText != null)
		{
			timeCurrentText.setText(time);
		}
	}

	private void setStatusText(String text)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(text);
		}
	}

	private void showCacheStatus(CacheItem.CacheState cacheState)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			// STOPPED and READY clear the status text; every other state shows its own label.
			if ((cacheState == CacheItem.CacheState.STOPPED) || (cacheState == CacheItem.CacheState.READY))
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState defaultState)
	{
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
		{
			state = audioCacheService.getStatus(file);
		}

		// NONE from the cache, or no cache service, gives the caller's default; example: NONE with
		// default PLAYING shows Playing.
		return (state == CacheItem.CacheState.NONE) ? defaultState : state;
	}

	private CacheItem.CacheState getCacheState(String file)
	{
		// Unlike resolveCacheState, this returns NONE when the cache service is not bound.
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
		{
			state = audioCacheService.getStatus(file);
		}

		return state;
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void startBlink()
	{
		// Blinking needs the current time view to have been looked up already; setCurrentTimeText
		// caches it.
		if (blinkHelper != null)
		{
			if (timeCurrentText != null)
			{
				blinkHelper.start();
				timeCurrentText.setVisibility(View.VISIBLE);
			}
		}
	}

	private void stopBlink()
	{
		if (blinkHelper != null)
		{
			blinkHelper.stop();
		}
	}

	/**
	 * Each tick flips timeCurrentText between visible and invisible, using blinkState as the
	 * toggle.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer
	(
		new Runnable()
		{
			public void run()
			{
				if (timeCurrentText == null)
				{
					return;
				}

				timeCurrentText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	);

	/**
	 * Refreshes the seek bar while this track plays and reposts itself every 1000 ms; it stops
	 * once seekBar is null, the player is unbound or neither playing nor paused.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (seekBar == null)
			{
				return;
			}

			if (audioService == null)
			{
				return;
			}

			if (!(audioService.isPlaying() || audioService.isPaused()))
			{
				return;
			}

			// The bar is moved only when the player is on this playlist and track, but the repost
			// below happens whenever the player is playing.
			boolean samePlaylist = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
			boolean sameTrack = (audioService.trackIndex == currentTrack);

			if (samePlaylist && sameTrack)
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
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Returns false without the cache service; a file with status NONE can be downloaded.
	 */
	private boolean canDownload(String currentFile)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheState state = audioCacheService.getStatus(currentFile);

		return (state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
	}

	private void updateMenuItems()
	{
		// Counts whether any visibility changed, so the options menu is invalidated only when
		// something differs.
		int changed = 0;

		if ((audioCacheService != null) && (playlist != null))
		{
			String file = getCurrentFile();
			boolean showDownloadActions = false;

			AudioItem item = playlist.getItem(currentTrack);
			if ((item != null) && item.isRemote())
			{
				if (!audioCacheService.isAvailable(file))
				{
					showDownloadActions = true;
				}
			}

			if (downloadItem != null)
			{
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = showDownloadActions && canDownload(file);
				if (oldVisible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					changed = 1;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean oldVisible = cancelDownloadItem.isVisible();
				// Here the cancel item follows isDownloading, which does not include the QUEUED
				// state.
				boolean newVisible = showDownloadActions && isDownloading(file);
				if (oldVisible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					changed = 1;
				}
			}

			if (deleteItem != null)
			{
				boolean oldVisible = deleteItem.isVisible();
				boolean newVisible = (item != null) && item.isRemote() && audioCacheService.isAvailable(getCurrentFile());
				if (oldVisible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					changed = 1;
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					changed = 1;
				}
			}

			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					changed = 1;
				}
			}

			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					changed = 1;
				}
			}
		}

		if (changed != 0)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private boolean isCurrentFile(String file)
	{
		// Empty or null names never match, so broadcasts without a file cannot be taken for the
		// shown track.
		return ((file != null) && (file.length() > 0) && file.equals(getCurrentFile()));
	}

	/**
	 * Returns "" when there is no playlist or no item at currentTrack, never null.
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null)
			{
				return item.uri;
			}
		}

		return "";
	}

	private boolean isDownloading(String file)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		else
		{
			// Without the cache service this is false rather than asking for the status.
			return (audioCacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING);
		}
	}

	private boolean isQueuedOrDownloading(String file)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		else
		{
			CacheItem.CacheState state = audioCacheService.getStatus(file);
			return (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);
		}
	}

	private boolean isCurrentTrack()
	{
		// True when the shown track is the playlist's current index, whether or not anything
		// plays.
		return (playlist != null) && (playlist.getCurrentIndex() == currentTrack);
	}

	private boolean isPlaylistActive()
	{
		// True when the player holds this same playlist, whichever track it is on.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isCurrentPlaying()
	{
		// True only when the player holds this playlist and is on the shown track.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == currentTrack);
	}

	/**
	 * Clicks start playback with the preferred player type.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			startPlayback(playerType);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Returns 0 when the seek bar view is not in the layout.
	 */
	private int getSeekProgress()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Go-to-current is shown when the player holds this playlist and the playlist's current index
	 * differs from the shown one; the menu is rebuilt only on change.
	 */
	private void updateGotoCurrentItem()
	{
		if (gotoCurrentItem != null)
		{
			boolean oldVisible = gotoCurrentItem.isVisible();
			boolean newVisible = ((audioService != null) && (currentTrack != -1) && isPlaylistActive() && !isCurrentTrack());
			if (oldVisible != newVisible)
			{
				gotoCurrentItem.setVisible(newVisible);

				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * An index with no item is ignored and currentTrack stays as it was.
	 */
	private void loadTrack(int trackIndex)
	{
		if (playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			// currentTrack is set first because the helpers called below read it through
			// getCurrentFile and the playlist.
			currentTrack = trackIndex;

			String title = item.title;
			String description = item.description;

			// Show the publication date relative to now when it can be parsed.

			String pubDate = "";
			// Parsed dates are shown relative to now, for example a few days ago; an unparsable
			// string is shown as it is.
			if ((item.date != null) && (item.date.length() > 0)) {
				Date date = DateParser.parse(item.date);
				Date currentDate = new Date();

				if (date != null) {
					pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				} else {
					pubDate = item.date;
				}
			}

			TextView textView = (TextView)findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText(title);
			}

			textView = (TextView)findViewById(R.id.track_text);
			String text = null;
			if (currentTrack != -1) {
				if (playlist != null) {
					// Shows a one-based position; example: index 0 in a playlist of 12 shows 1 of
					// 12.
					text = getString(R.string.x_of_y, currentTrack + 1, playlist.size());

					if (textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			textView = (TextView)findViewById(R.id.date_text);
			if ((pubDate != null) && (pubDate.length() > 0)) {
				if (textView != null) {
					textView.setText(pubDate);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			textView = (TextView)findViewById(R.id.description_text);
			if (textView != null) {
				// A null description is replaced by the no-description string; an empty one is
				// shown as empty.
				textView.setText((description == null) ? getString(R.string.no_description) : description);
			}

			textView = (TextView)findViewById(R.id.artist_heading);
			View viewSeparator = findViewById(R.id.artist_line);
			TextView textViewArtist = (TextView)findViewById(R.id.artist_text);
			String artist = "";
			if (artist.length() > 0) {
				if (textView != null) {
					textView.setVisibility(View.VISIBLE);
				}

				if (viewSeparator != null) {
					viewSeparator.setVisibility(View.VISIBLE);
				}

				if (textViewArtist != null) {
					textViewArtist.setText(artist);
					textViewArtist.setVisibility(View.VISIBLE);
				}
			} else {
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}

				if (viewSeparator != null) {
					viewSeparator.setVisibility(View.GONE);
				}

				if (textViewArtist != null) {
					textViewArtist.setVisibility(View.GONE);
				}
			}

			// The status text is taken from the cache service before the seek bar is restored.
			updateCacheStatus(item.uri);

			CacheItem.CacheState state = getCacheState(item.uri);
			// The download progress bar stays visible only while the file is downloading.
			if (state != CacheItem.CacheState.DOWNLOADING) {
				hideDownloadProgress();
			}

			// Max is item.duration times 1000; example: 90 gives a max of 90000. It is set before
			// restoreCacheProgress because a seek bar clamps progress to its max.
			int duration = item.duration;
			if (duration > 0) {
				setTotalTimeText(TimeFormatter.formatDuration(item.duration));

				if (getSeekBar() != null) {
					seekBar.setMax(item.duration * 1000);
				}
			}

			// Restore the position saved in the cache.

			restoreCacheProgress(item.uri);

			// Menu updates and state syncing run last so they see the new currentTrack and views.
			updateGotoCurrentItem();
			updateMenuItems();
			syncPlaybackState();
			getActivityTitleForAnalytics();

			new StringBuilder("Podcast (").append(ResourceHelper.getResourceName(this, themeColor)).append(")");
		}
	}

	/**
	 * Does nothing when the cache service is not bound.
	 */
	private void updateCacheStatus(String uri)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheState state = audioCacheService.getStatus(uri);
			showCacheStatus(state);
		}
	}

	private void restoreCacheProgress(String uri)
	{
		if (audioCacheService != null)
		{
			// Positions are stored per uri by the cache service, so each episode resumes where it
			// was left.
			int position = audioCacheService.getProgress(uri);
			// A position of 0 or less puts the bar back to 0:00.
			if (position > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			}
			else
			{
				resetProgress();
			}
		}
	}

	// Brings the controls in line with the player's current state.

	private void syncPlaybackState()
	{
		// With no player bound, the controls keep the state set by loadTrack.
		if (audioService == null)
		{
			return;
		}

		// The pause button is shown only while the player is playing.
		boolean playerIsActive = audioService.isPlaying();

		setPlayPauseVisible(playerIsActive);

		AudioService.PlaybackState state = audioService.getState();
		if (state == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();

			startBlink();

			// Playing, paused, stopped and preparing are handled the same way as in the
			// STATE_CHANGED broadcast, so a reloaded track matches a live update.
			showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			stopBlink();

			showCacheStatus(CacheItem.CacheState.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetProgress();

			startBlink();

			showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			startBlink();
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(currentTrack);
				// Buffering is shown only for remote items that are not already in the cache.
				if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(item.uri)))
				{
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	private void updateSeekBar()
	{
		// The seek bar is looked up again on each call because onStop cleared the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}

		if (audioService == null)
		{
			return;
		}

		// Player values are used only when the player is prepared and on this playlist and track;
		// otherwise the position saved in the cache is shown.
		boolean samePlaylist = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
		boolean sameTrack = (audioService.trackIndex == currentTrack);

		if (audioService.isPrepared() && samePlaylist && sameTrack)
		{
			// Here max comes from the player's duration, replacing the item duration set by
			// loadTrack.
			seekBar.setMax(audioService.getDuration());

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

			int duration = audioService.getDuration();
			if (duration > 0)
			{
				setTotalTimeText(TimeFormatter.formatTime(duration));
			}
			else
			{
				setTotalTimeText("0:00");
			}

			if (audioService.isPlaying())
			{
				// Starts the once-per-second progressUpdater only while playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			AudioItem item = null;
			if (playlist != null)
			{
				item = playlist.getItem(currentTrack);
			}

			if ((audioCacheService != null) && (item != null))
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
				// Without a cache service or item the bar returns to 0 and the time text is left
				// unchanged.
				seekBar.setProgress(0);
			}
		}

		// A new listener is set on every call, replacing the previous one.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser)
				{
					if (audioService != null)
					{
						boolean samePlaylist = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
						boolean sameTrack = (audioService.trackIndex == currentTrack);

						// A user drag seeks the player only when it is on this track, but the time
						// text and the cached position change either way, so a drag on a stopped
						// episode sets where the next play starts.
						if (samePlaylist && sameTrack)
						{
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.formatTime(progress));
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentFile(), progress);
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

		// The pause button is shown only when the player is playing this playlist and track.
		setPlayPauseVisible(audioService.isPlaying() && samePlaylist && sameTrack);
	}

	/**
	 * Decides on connection whether the screen adopts the player's playlist or hands its own to
	 * the player.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service; a null result returns before
			// serviceBound is set.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			if (audioService == null)
			{
				return;
			}

			serviceBound = true;

			// The seek bar is refreshed first so it reflects the player before the playlist is
			// swapped.
			updateSeekBar();

			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// A matching playlist is replaced by the player's object, so later isSameAs
					// and index checks use the player's state.
					if (playlist.isSameAs(servicePlaylist))
					{
						// Use the service's copy of the playlist.

						playlist = servicePlaylist;
					}
					else
					{
						// A different playlist replaces the player's one only when the player is
						// not preparing, playing or paused, so active playback elsewhere is not
						// interrupted.
						AudioService.PlaybackState serviceState = servicePlaylist.playbackState;
						if (!(serviceState == AudioService.PlaybackState.Preparing) && !(serviceState == AudioService.PlaybackState.Playing) && !(serviceState == AudioService.PlaybackState.Paused))
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				else
				{
					// A player with a null or empty playlist simply takes this one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Rebuilds the options menu so go-to-current and download items reflect the now
				// bound player.
				supportInvalidateOptionsMenu();

				if (audioService != null)
				{
					// Stops the time blink when the shown track is the paused current item of the
					// player.
					if (playlist.getCurrentIndex() == currentTrack)
					{
						if (audioService.state == AudioService.PlaybackState.Paused)
						{
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null)
							{
								if (audioItem.isSameAs(audioService.getCurrentItem()))
								{
									stopBlink();
								}
							}
						}
					}
				}
			}
			else
			{
				// No playlist loaded yet: take the service's playlist if it belongs to this activity.

				Playlist servicePlaylist = audioService.getPlaylist();
				// With no playlist of its own, the screen adopts the player's non-empty playlist
				// only if it uses player type 2 and names this activity's class, in full or by
				// fragment.
				if (servicePlaylist != null)
				{
					if (servicePlaylist.size() > 0)
					{
						if (audioService.getPlayerType() == 2)
						{
							String activityClassName = Podcast_1620301738_0f21a8c1dc_Episode.this.getClass().getName();
							if (activityClassName.equals(servicePlaylist.className) || activityClassName.contains(servicePlaylist.classNameFragment))
							{
								playlist = servicePlaylist;
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Clearing both fields makes later calls treat the player as unbound.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Once connected, names the cache files, then refreshes status, saved progress and menu items
	 * for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The reference may be null; cacheBound is still set, and the following steps are
			// skipped.
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			if (audioCacheService != null)
			{
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preload("Podcast_1620301738_0f21a8c1dc_cache.dat");
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(currentTrack);
					if (item != null)
					{
						updateCacheStatus(item.uri);

						boolean isCurrentItem = (audioService != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.trackIndex == currentTrack);

						// Saved progress is restored only when the player is not on this track,
						// because then updateSeekBar already shows the live position.
						if (!isCurrentItem)
						{
							restoreCacheProgress(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Clearing the reference makes the menu and context-menu code hide cache actions.
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Handles the player's local broadcasts; only STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED
	 * and ERROR change the screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must be the name of a PlaybackState constant, because valueOf
				// below throws for any other string.
				String audioState = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
				int currentPlayerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");

				// Update the controls only when the broadcast is about the track shown here.

				if ((currentPlayerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == currentTrack) && currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// Applied only when the broadcast is for player type 2, the shown track is the
					// playlist's current one and the player's item is that same item.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(audioState);

					setPlayPauseVisible(state == AudioService.PlaybackState.Playing);

					if (state == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();

						startBlink();

						showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						stopBlink();

						showCacheStatus(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetProgress();

						startBlink();

						showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						startBlink();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(currentTrack);
							if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(item.uri)))
							{
								setStatusText(getString(R.string.buffering));
							}
						}
					}

					// Go-to-current is updated only on a transition to Playing.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(audioState);
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						updateGotoCurrentItem();
					}
				}
				else
				{
					// A state change for another track resets the controls to the not-playing
					// look.
					resetProgress();

					setPlayPauseVisible(false);

					startBlink();
				}
			}
			else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action))
			{
				// Positions for other files are ignored, and the accepted ones are also stored in
				// the cache so the episode can resume there.
				String file = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				if (isCurrentFile(file))
				{
					int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}

					// Save the position in the cache.

					if (audioCacheService != null)
					{
						audioCacheService.setProgress(file, position);
					}
				}
			}
			else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the player to its new track when it holds this playlist and the track
				// differs from the shown one.
				int trackIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
				// Follows the player to its new track in this playlist unless it is already shown.
				if ((trackIndex != currentTrack) && isPlaylistActive())
				{
					loadTrack(trackIndex);
				}
			}
			else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action))
			{
				// A player error is shown as the ERROR status only while the player is bound.
				if (audioService != null)
				{
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows download progress, cancellation and errors from the file downloader for the shown
	 * track only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				// Matches the FROM_URI extra against the shown file; an empty uri never matches.
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()))
				{
					long progress = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);

					// With a known total the text shows progress out of the total and the bar is
					// updated; with a total of 0 only the downloaded byte count is shown.
					if (total > 0)
					{
						setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both byte counts go through toProgressValue before reaching the
						// ProgressBar, which takes int values.
						int progressValue = TimeFormatter.toProgressValue(progress);
						int totalValue = TimeFormatter.toProgressValue(total);

						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}

						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalValue);
							downloadProgress.setProgress(progressValue);
							// The bar hides itself once progress reaches the total.
							downloadProgress.setVisibility(((progressValue < totalValue) ? View.VISIBLE : View.GONE));
						}
					}
					else
					{
						setStatusText(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					showCacheStatus(CacheItem.CacheState.CANCELLED);

					hideDownloadProgress();

					updateMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader is shown; otherwise the generic
					// ERROR label is used.
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheStatus(CacheItem.CacheState.ERROR);
					}

					hideDownloadProgress();

					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Applies cache service broadcasts for the shown file to the status text, progress bar and
	 * menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
				// Reacts to either of the two cache file names given to setCurrentFile and
				// preload.
				if (uri != null && (uri.equals("audio_cache.dat") || uri.equals("Podcast_1620301738_0f21a8c1dc_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()))
				{
					updateMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()))
				{
					// Hides the progress bar, refreshes the menu and shows Downloaded whether the
					// file was just fetched or was already cached.
					hideDownloadProgress();

					updateMenuItems();

					showCacheStatus(CacheItem.CacheState.DOWNLOADED);

					// Store the downloaded status, with the player's position if there is one.

					if (fromUri != null && audioCacheService != null && playlist != null)
					{
						// -1 means no player position; a position is stored with the status only
						// while the player is playing or paused on this track.
						int position = -1;
						if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						{
							position = audioService.getPosition();
						}

						if (position != -1)
						{
							audioCacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
						}
						else
						{
							audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action))
			{
				// The status shows Deleted at once, and a delayed task replaces it with the real
				// state.
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()))
				{
					setStatusText(context.getString(R.string.status_deleted));

					// After 4500 ms the status becomes Playing or Paused from the player, or the
					// cache's status for the file, and the menu is refreshed.
					if (handler != null)
					{
						handler.postDelayed
						(
							new Runnable()
							{
								public void run()
								{
									// Replace the Deleted message with the current status.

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
										else
										{
											if (audioCacheService != null)
											{
												showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
											}
										}
									}
									else
									{
										if (audioCacheService != null)
										{
											showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
										}
									}

									updateMenuItems();
								}
							},
							4500	// Show the Deleted message for a few seconds.
						);
					}

					Toast toast = Toast.makeText(Podcast_1620301738_0f21a8c1dc_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// A cancellation shows CANCELLED and refreshes the menu; the progress bar is left
				// as it is.
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()))
				{
					showCacheStatus(CacheItem.CacheState.CANCELLED);

					updateMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheStatus(CacheItem.CacheState.ERROR);
					}

					updateMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// This broadcast names the file in the FILE extra, not FROM_URI, and STATUS must
				// be a CacheState constant name for valueOf.
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()))
				{
					String statusString = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
					if (statusString != null)
					{
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
						showCacheStatus(status);

						updateMenuItems();
					}
				}
			}
		}
	}
}

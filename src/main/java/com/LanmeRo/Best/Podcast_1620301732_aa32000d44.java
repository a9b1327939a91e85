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
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The screen is its own click listener for the transport buttons and its own adapter callback:
 * TrackClickListener opens an episode screen for a tapped row, and ContextMenuListener lets the
 * adapter ask this class to fill a long-press menu for a row position.
 */
public class Podcast_1620301732_aa32000d44 extends AndromoActivity
  implements View.OnClickListener, EpisodeListAdapter.TrackClickListener, EpisodeListAdapter.ContextMenuListener
{
  /**
   * Static and initialised to true, so the download entries in populateContextMenu are offered on
   * every instance of this screen.
   */
  private static boolean sDownloadMenuItem = true;
  protected RecyclerView mRecyclerView;
  protected LinearLayoutManager mLayoutManager;
  /**
   * -1 marks an unset colour; onCreate fills it from ResourceHelper only while it is still -1, and
   * it is later passed to ResourceHelper.getAppName when share text is built.
   */
  int mThemeColor = -1;
  private AudioService mAudioService;
  /**
   * The bound and connecting flags together stop onStart from binding twice: a bind is issued only
   * when both are false, connecting is set before bindService returns, and onStop unbinds when
   * either is true.
   */
  private boolean mAudioServiceBound = false;
  private AudioServiceReceiver mAudioServiceReceiver;
  private boolean mAudioServiceConnecting = false;
  private SetRingtoneReceiver mSetRingtoneReceiver;
  private CacheSyncTask mCacheSyncTask;
  private AudioCacheServiceReceiver mAudioCacheReceiver;
  private PlaylistManagerReceiver mPlaylistManagerReceiver;
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  private SeekBar mSeekBar;
  private TextView mCurrentTimeView;
  private TextView mTitleView;
  private String mStatusText;
  private View mTrackInfoView;
  /**
   * The mTrackInfo fields hold what dialog 2 displays; they are written before showDialog(2),
   * saved in onSaveInstanceState and read back in onCreate so the dialog can be rebuilt with the
   * same text after a configuration change.
   */
  boolean mShowingTrackInfo;
  int mTrackInfoScrollY;
  String mTrackInfoTitle;
  String mTrackInfoAlbum;
  String mTrackInfoArtist;
  String mTrackInfoYear;
  String mTrackInfoShoutcast;
  String mTrackInfoDescription;
  /**
   * The item whose details are being fetched. It is non-null only between the context action and
   * the lookup's end or cancellation; onCreate treats a restored non-null value as an unfinished
   * lookup.
   */
  AudioItem mGettingTrackInfo;
  /**
   * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
   * cancel it.
   */
  TrackInfoTask mTrackInfoTask;
  /**
   * The last stream URL whose status lookup failed with code -3 or -1; isNewHtml compares against
   * it. It is volatile so a write made in a lookup callback is visible to the next isNewHtml check
   * on another thread.
   */
  volatile String mLastBad7Html;
  private MenuItem mRefreshMenuItem;
  /**
   * Records that the refresh spinner was requested before the refresh menu item existed;
   * onCreateOptionsMenu starts the spinner once the item is available.
   */
  private boolean mStartProgressWhenReady;
  /**
   * When true the refresh item stays in the options menu; it is set for expandable playlists and
   * carried across recreation in the saved state.
   */
  private boolean mNeedRefreshAction;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean mRetainingConfig;
  private boolean mPlaylistIsExpandable;
  /**
   * mAutoPlayTrack holds the track index from the launch intent's AutoPlayTrack extra, -1 meaning
   * none. Whichever of refreshAdapter and the audio service connection first sees both a playlist
   * and a service consumes it and resets it to -1.
   */
  private boolean mAutoPlayPending;
  private int mAutoPlayTrack = -1;

  private Playlist mPlaylist;
  private CacheSnapshot mCacheProvider;
  /**
   * Which sound type (1, 2 or 3) is waiting for a permission result, or -1; it also serves as the
   * request code passed to requestPermissions.
   */
  private int mPendingPermissionRequest = -1;

  /**
   * The playlist position that the pending permission request will set as a sound, or -1.
   */
  private int mPendingPermissionPosition = -1;

  /**
   * Static, so every instance shares one helper; isParentReachable asks it whether the parent
   * screen can be reached.
   */
  private static AndromoActivity.ActivityHelper sActivityHelper = new AndromoActivity.ActivityHelper();

  private int mSwatchColor;

  /**
   * Keeps the toolbar swatch colour, ignoring -1 so an unset swatch does not overwrite an earlier
   * one.
   */
  protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
  {
    if (swatchColor != -1)
      this.mSwatchColor = swatchColor;
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  protected boolean isParentReachable() {
    return sActivityHelper.isReachable(this, "material");
  }

  protected boolean isDetailActivity() {
    return false;
  }

  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast_1620301732_aa32000d44_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  protected void onUserLeaveHint()
  {
  }

  /**
   * Every playlist this screen builds or adopts takes its shuffle mode from here: onCreate,
   * expandPlaylist and both playlist broadcasts call it.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
    if (mode == null)
    {
      if (mPlaylist != null)
        mode = mPlaylist.shuffleMode;
      else if (mAudioService != null)
        mode = mAudioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Sets up the list, restores dialog and menu state from a saved bundle, reads the auto-play
   * extra, then either builds the playlist now, asks the playlist manager to load it, or leaves a
   * load already running to report back by broadcast.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Stored before onStart runs, because onStart and onStop register and unregister every local
    // receiver through this manager.
    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast_1620301732_aa32000d44_activity_title);
    mRecyclerView = ((RecyclerView)findViewById(R.id.recycler));
    mRecyclerView.setHasFixedSize(true);
    mLayoutManager = new LinearLayoutManager(this);
    mRecyclerView.setLayoutManager(mLayoutManager);
    // Only resolves the theme colour when it is still the -1 default.
    if (mThemeColor == -1)
      mThemeColor = ResourceHelper.getThemeColor(this);

    boolean notDoneLoading = false;

    // A saved bundle means the screen is being recreated, so dialog contents, spinner and refresh
    // state are restored before the playlist is requested.
    if (savedInstanceState != null)
    {
      this.mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.mLastBad7Html = savedInstanceState.getString("LastBad7Html");
      this.mGettingTrackInfo = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      // A restored in-flight item shows a lookup was interrupted; this forces a fresh playlist
      // load below.
      if (this.mGettingTrackInfo != null) {
        notDoneLoading = true;
      }
      this.mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      // The dialog's scroll offset defaults to 0 when onSaveInstanceState did not store one.
      this.mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.mStatusText = savedInstanceState.getString("StatusText");
      // Re-shows a status or error message that was on screen before recreation.
      if (this.mStatusText != null)
      {
        setTitleText(this.mStatusText);
      }
      this.mStartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent launchIntent = getIntent();
    if (launchIntent != null)
    {
      // -1 means no track should start automatically.
      this.mAutoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
      launchIntent.getBooleanExtra("fromNotification", false);
    }
    this.mAutoPlayPending = false;

    // When the manager is already loading or expanding, a new request is not made; its broadcast
    // will deliver the playlist to the receiver registered in onStart.
    if (!Podcast_1620301732_aa32000d44_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Expandability is decided from the track-type and track-file resource arrays.
      this.mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301732_aa32000d44_track_types, R.array.Podcast_1620301732_aa32000d44_track_files);
      if (this.mPlaylistIsExpandable)
      {
        this.mNeedRefreshAction = true;
        // A max age of 0 is passed when the track info dialog was open or a lookup was unfinished;
        // otherwise 86400000 ms, that is 24 hours, is passed as the allowed age of the stored
        // playlist.
        long maxAgeMillisecs = 0L;
        if ((this.mShowingTrackInfo) || (notDoneLoading))
          maxAgeMillisecs = 0L;
        else {
          maxAgeMillisecs = 86400000L;
        }
        requestPlaylistLoad(maxAgeMillisecs);
      }
      else
      {
        // Non-expandable playlists are built here synchronously from the files, titles,
        // descriptions and types arrays, and no manager round trip is needed.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // expandPlaylist builds with this same key, so both paths describe the same playlist.
        builder.key = "Podcast_1620301732_aa32000d44/podcast_playlist_28";
        builder = builder.withResources(this, R.array.Podcast_1620301732_aa32000d44_track_files, R.array.Podcast_1620301732_aa32000d44_track_titles, R.array.Podcast_1620301732_aa32000d44_track_descriptions, R.array.Podcast_1620301732_aa32000d44_track_types);

        builder.expandMode = Playlist.ExpandMode.MANUAL;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        builder.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        builder.repeatMode = repeatMode;
        builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301732_aa32000d44_Episode";
        // refreshAdapter below creates the adapter with this playlist, and starts auto-play if the
        // audio service is already bound.
        this.mPlaylist = builder.build();
        refreshAdapter();
      }
    }
    else
    {
      // A fresh launch during a running load still has to decide expandability; after recreation
      // the saved bundle already supplied both flags.
      if (savedInstanceState == null)
      {
        this.mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301732_aa32000d44_track_types, R.array.Podcast_1620301732_aa32000d44_track_files);
        this.mNeedRefreshAction = this.mPlaylistIsExpandable;
      }
      // Shows the spinner for an expansion in progress; if the menu is not built yet,
      // startRefreshSpinner only records the request.
      if (Podcast_1620301732_aa32000d44_PlaylistManager.isExpanding(this))
      {
        startRefreshSpinner();
      }
    }
    setVolumeControlStream(3);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // The display rotation is stored in mRotation.
    WindowManager wm = (WindowManager)getSystemService("window");
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      this.mRotation = display.getRotation();
    }
  }

  /**
   * Wraps buildPlayIntent in a service PendingIntent; the download-and-play action hands it to the
   * cache service as the autoplay intent, and the caller's requestCode keeps each such
   * PendingIntent distinct.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
  {
    PendingIntent pendingIntent = null;
    pendingIntent = PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);

    return pendingIntent;
  }
  /**
   * Builds a PLAY intent for the audio service carrying the track index, player type 2, the
   * playlist id when a playlist is given, the manager prefix and the title when non-empty, plus a
   * PendingIntent that starts a playlist load from the JSON file.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
    Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
    if (playlist != null)
    {
      intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
    }
    // The prefix is added even when playlist is null.
    intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1620301732_aa32000d44_PlaylistManager.getPrefix());
    if ((trackTitle != null) && (!trackTitle.isEmpty()))
    {
      intent.putExtra("com.LanmeRo.Best.extra.TITLE", trackTitle);
    }
    // The load PendingIntent gets its own fresh code from RequestCodes.next().
    Intent loadIntent = Podcast_1620301732_aa32000d44_PlaylistManager.createLoadIntent(context, "Podcast_1620301732_aa32000d44_playlist.json");

    PendingIntent pendingIntent = null;
    pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
    intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
    return intent;
  }

  /**
   * Builds "listening to" text as title, then a bracketed artist, album and formatted date where
   * present, then the URI. Example: title "Intro", artist "Host", album empty, date empty gives
   * "Intro (Host) " followed by the URI. With an empty title only the URI is used, and a null item
   * gives the listening_to string with an empty argument.
   */
  private String buildNowPlayingText(AudioItem audioItem)
  {
    String trackName = "";
    if (audioItem != null)
    {
      String itemTitle = audioItem.title;
      // A non-empty title selects the detailed form; an empty or null title falls back to the URI
      // alone.
      if ((itemTitle != null) && (itemTitle.length() > 0))
      {
        String itemArtist = audioItem.artist;
        String itemAlbum = audioItem.album;
        String itemYear = audioItem.date;
        boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
        boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
        boolean hasYear = (itemYear != null) && (itemYear.length() > 0);
        // The bracket is only opened when at least one of artist, album or date is present, so a
        // title with none of them becomes "title " plus the URI.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          itemTitle = itemTitle + " (";
          // Separators depend on what came first: the first present field is written bare and
          // later ones get ", " before them. Example: artist missing, album "S2", date present
          // gives "(S2, <date>)".
          if (hasArtist)
          {
            itemTitle = itemTitle + itemArtist;
            if (hasAlbum)
            {
              itemTitle = itemTitle + ", " + itemAlbum;
            }
            if (hasYear) {
              // The date string is parsed with DateParser and formatted for the user's locale
              // through DateUtils.formatDateTime.
              Date date = DateParser.parse(itemYear);

              String timeText = DateUtils.formatDateTime(this, date.getTime(), 524304);

              itemTitle = itemTitle + ", " + timeText;
            }
          }
          else if (hasAlbum) {
            itemTitle = itemTitle + itemAlbum;
            if (hasYear) {
              Date date = DateParser.parse(itemYear);

              String timeText = DateUtils.formatDateTime(this, date.getTime(), 524304);

              itemTitle = itemTitle + ", " + timeText;
            }
          }
          else if (hasYear) {
            Date date = DateParser.parse(itemYear);

            String timeText = DateUtils.formatDateTime(this, date.getTime(), 524304);

            itemTitle = itemTitle + timeText;
          }

          itemTitle = itemTitle + ")";
        }
        // itemTitle is non-empty at this point, so a single space always separates it from the
        // URI.
        if (itemTitle.length() > 0)
        {
          itemTitle = itemTitle + " ";
        }

        trackName = itemTitle + audioItem.uri;
      }
      else
      {
        // Without a title, a non-empty URI becomes the whole track name; a null or empty URI
        // leaves trackName as "".
        itemTitle = audioItem.uri;
        if ((itemTitle != null) && (itemTitle.length() > 0))
        {
          trackName = audioItem.uri;
        }
      }
    }

    // The result is always passed through the listening_to format string, so even a null item
    // yields that string with an empty argument.
    return getString(R.string.listening_to, trackName);
  }

  /**
   * Builds the two managed dialogs: id 2 shows track details, id 3 is an indeterminate progress
   * dialog shown while they are fetched. Other ids go to the superclass.
   */
  protected Dialog onCreateDialog(int id)
  {
    String title = null;
    Dialog dialog = null;
    switch (id)
    {
    case 2:
      // The inflated view is kept in a field because onPrepareDialog fills it and
      // onSaveInstanceState reads its scroll offset.
      this.mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      // OK and cancel both clear mShowingTrackInfo, so a later saved state no longer reports the
      // dialog as open and onPrepareDialog stops filling it.
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.mTrackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          Podcast_1620301732_aa32000d44.this.mShowingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog)
        {
          Podcast_1620301732_aa32000d44.this.mShowingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      title = getString(R.string.getting_track_info);
      dialog = progressDialog;
      progressDialog.setMessage(title);
      progressDialog.setIndeterminate(true);
      // Cancelling the progress dialog cancels the lookup, clears the in-flight item and removes
      // dialog 3 so the next request gets a freshly created dialog.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog) {
          if (Podcast_1620301732_aa32000d44.this.mTrackInfoTask != null)
          {
            Podcast_1620301732_aa32000d44.this.mTrackInfoTask.cancel(true);
            Podcast_1620301732_aa32000d44.this.mTrackInfoTask = null;
            Podcast_1620301732_aa32000d44.this.mGettingTrackInfo = null;
            Podcast_1620301732_aa32000d44.this.removeDialog(3);
          }
        }
      });
      break;
    // Unknown ids are handed to the superclass.
    default:
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Called each time a managed dialog is shown, including re-showing after recreation. For id 2 it
   * copies the mTrackInfo fields into the view; for id 3 it starts the lookup for
   * mGettingTrackInfo, so preparing the progress dialog is what begins fetching.
   */
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    TextView textView = null;
    switch (id)
    {
    case 2:
      // Nothing is filled unless the dialog is marked as showing and its view was inflated in
      // onCreateDialog.
      if ((this.mShowingTrackInfo) && (this.mTrackInfoView != null))
      {
        textView = (TextView)this.mTrackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // An empty or null title shows the track_has_no_title text instead.
          textView.setText((this.mTrackInfoTitle == null) || (this.mTrackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.mTrackInfoTitle);
        }

        // Artist, album, year, status and description each follow one pattern: heading, separator
        // line and text are made visible when the value is non-empty and are all hidden otherwise,
        // so empty sections take no space.
        View heading = this.mTrackInfoView.findViewById(R.id.artist_heading);
        View line = this.mTrackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)this.mTrackInfoView.findViewById(R.id.artist_text);
        if ((this.mTrackInfoArtist != null) && (this.mTrackInfoArtist.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(this.mTrackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = this.mTrackInfoView.findViewById(R.id.album_heading);
        line = this.mTrackInfoView.findViewById(R.id.album_line);
        textView = (TextView)this.mTrackInfoView.findViewById(R.id.album_text);
        if ((this.mTrackInfoAlbum != null) && (this.mTrackInfoAlbum.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(this.mTrackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = this.mTrackInfoView.findViewById(R.id.year_heading);
        line = this.mTrackInfoView.findViewById(R.id.year_line);
        textView = (TextView)this.mTrackInfoView.findViewById(R.id.year_text);
        if ((this.mTrackInfoYear != null) && (this.mTrackInfoYear.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(this.mTrackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = this.mTrackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.mTrackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)this.mTrackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.mTrackInfoShoutcast != null) && (this.mTrackInfoShoutcast.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(this.mTrackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = this.mTrackInfoView.findViewById(R.id.description_heading);
        line = this.mTrackInfoView.findViewById(R.id.description_line);
        textView = (TextView)this.mTrackInfoView.findViewById(R.id.description_text);
        // The description section also restores the saved scroll offset, since it is the part that
        // can be long enough to scroll.
        if ((this.mTrackInfoDescription != null) && (this.mTrackInfoDescription.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(this.mTrackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // The scroll view is looked up inside the dialog's own view, not the activity layout.
            final ScrollView scrollView = (ScrollView)this.mTrackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
              // restore the saved scroll offset once the layout has run
              scrollView.post(new Runnable() {
                public void run() {
                  scrollView.scrollTo(0, Podcast_1620301732_aa32000d44.this.mTrackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
      }
      break;
    // A restored mGettingTrackInfo makes this branch run again after recreation, which restarts
    // the lookup that was interrupted.
    case 3:
        final AudioItem audioItem = this.mGettingTrackInfo;
        if (audioItem != null)
        {
          // Live streams get station status from StreamInfoTask, local assets get tags through
          // AssetInfoTask, and other items get tags through RemoteInfoTask; all paths end by
          // removing dialog 3.
          if (audioItem.type.isLiveStream())
          {
            // A stream whose lookup last failed is not queried again and goes straight to an empty
            // station result.
            if (isNewHtml(audioItem.uri))
            {
              this.mGettingTrackInfo = audioItem;

              final StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener()
              {
                public void onStationInfo(StationInfo stationInfo) {
                  Podcast_1620301732_aa32000d44.this.showTrackInfo(audioItem, stationInfo);
                }

                public void onError(String url, int code) {
                  // Codes -3 and -1 mean the stream has no usable status page: it is not asked again.
                  if (code == -3 || code == -1)
                    Podcast_1620301732_aa32000d44.this.mLastBad7Html = url;
                  Podcast_1620301732_aa32000d44.this.removeDialog(3);
                }
              };

              // The task is stored so a cancelled progress dialog or onDestroy can stop it.
              StreamInfoTask task = new StreamInfoTask(callback);
              this.mTrackInfoTask = task;

              task.execute(new String[] { audioItem.uri });
            }
            else
            {
              // StationInfo.empty() makes showTrackInfo show only the item's title and description
              // with no status block.
              showTrackInfo(audioItem, StationInfo.empty());
            }
          }
          else
          {
            // Non-stream items use the shared TrackInfoCallback, which removes dialog 3, copies
            // the tags into the fields and opens dialog 2.
            this.mGettingTrackInfo = audioItem;
            TrackInfoCallback callback = new TrackInfoCallback()
            {
              public void onTrackInfo(TrackInfo info)
              {
                // The file's tags fill artist, album and year; without tags they stay empty.
                Podcast_1620301732_aa32000d44 activity = Podcast_1620301732_aa32000d44.this;
                activity.removeDialog(3);
                activity.mTrackInfoTask = null;
                activity.mGettingTrackInfo = null;
                activity.mTrackInfoTitle = audioItem.title;
                activity.mTrackInfoArtist = info != null ? info.artist : "";
                activity.mTrackInfoAlbum = info != null ? info.album : "";
                activity.mTrackInfoYear = info != null ? info.year : "";
                activity.mTrackInfoShoutcast = "";
                activity.mTrackInfoDescription = audioItem.description;
                activity.mTrackInfoScrollY = 0;
                activity.mShowingTrackInfo = true;
                activity.showDialog(2);
              }
            };
            // Assets are opened from the app's assets, so the path must be relative to the asset
            // root.
            if (audioItem.isAsset())
            {
              AssetInfoTask task = new AssetInfoTask(callback);
              this.mTrackInfoTask = task;

              AssetFileDescriptor afd = null;
              try
              {
                String path = null;
                path = audioItem.uri;

                // A non-empty playlist folder is prefixed. Example: folder "audio" and URI
                // "ep1.mp3" open "audio/ep1.mp3"; a null or "" folder opens "ep1.mp3".
                String folder = this.mPlaylist != null ? this.mPlaylist.folder : null;
                if ((folder != null) && (!"".equals(folder)))
                {
                  path = folder + "/" + path;
                }
                afd = getAssets().openFd(path);
                task.execute(new AssetFileDescriptor[] { afd });
              }
              catch (IOException e)
              {
                e.printStackTrace();
                this.mTrackInfoTask = null;
                this.mGettingTrackInfo = null;
                if (this.handler != null)
                {
                  this.handler.post(new Runnable()
                  {
                    public void run()
                    {
                      Podcast_1620301732_aa32000d44.this.removeDialog(3);
                    }
                  });
                }
                // Leaves the switch so the remote-task branch is not reached after a failed open.
                break;
              }
            }
            else
            {
              // Remote items have their URI passed to RemoteInfoTask.
              RemoteInfoTask task = new RemoteInfoTask(callback);
              this.mTrackInfoTask = task;

              task.execute(new String[] { audioItem.uri });
            }
          }
        }
        else if (this.handler != null)
        {
          this.handler.post(new Runnable()
          {
            public void run()
            {
              Podcast_1620301732_aa32000d44.this.removeDialog(3);
            }
          });
        }
        break;
    }
  }

  /**
   * Returns true for a non-null URL that differs from the last failed one. Example: after a
   * failure on URL A, isNewHtml(A) is false and isNewHtml(B) is true; null is always false.
   */
  private boolean isNewHtml(String html)
  {
    if ((html != null) && (!html.equals(this.mLastBad7Html)))
    {
      return true;
    }

    return false;
  }

  /**
   * Inflates the list options, then drops share or refresh entries that this screen does not use;
   * the refresh item is kept in a field so the spinner can be attached to it.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    // shareMenuEnabled decides whether the toolbar share item stays; when removed, it cannot be
    // selected in onOptionsItemSelected.
    if (shareMenuEnabled)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(2);

        if (item != null)
        {
          item.setShowAsAction(2);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // A spinner requested before this point, through mStartProgressWhenReady, is started now that
    // the item exists.
    if (this.mNeedRefreshAction)
    {
      this.mRefreshMenuItem = menu.findItem(R.id.refresh);
      if (this.mStartProgressWhenReady)
        startRefreshSpinner();
    }
    else {
      this.mRefreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Shows "go to current track" only when this screen's playlist is the one the audio service
   * holds and it has a current index; supportInvalidateOptionsMenu after a bind or playlist change
   * makes this run again.
   */
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null)
    {
      boolean visible = false;
      if ((this.mPlaylist != null) && (this.mAudioService != null))
      {
        // Both conditions are needed: a matching playlist with index -1 has no track to open.
        boolean samePlaylist = this.mPlaylist.isSameAs(this.mAudioService.getPlaylist());
        int currentIndex = this.mPlaylist.getCurrentIndex();
        if ((samePlaylist) && (currentIndex != -1))
          visible = true;
      }
      item.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles toolbar items; an item returns true only when handled here, so unmatched items and
   * repeat items without a playlist fall through to the superclass.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    Intent intent = null;

    switch (item.getItemId())
    {
      // Opens the episode screen for the service's current track, publishing this playlist through
      // setCurrentPlaylist before starting it; otherwise shows no_current_track.
      case R.id.goto_current_track:
        boolean success = true;
        if ((this.mPlaylist == null) || (this.mAudioService == null))
        {
          success = false;
        }
        else
        {
          boolean samePlaylist = this.mPlaylist.isSameAs(this.mAudioService.getPlaylist());
          int currentIndex = this.mPlaylist.getCurrentIndex();
          success = (samePlaylist) && (currentIndex != -1);
          if (success)
          {
            intent = new Intent(this, Podcast_1620301732_aa32000d44_Episode.class);
            intent.addFlags(67108864);
            intent.putExtra("TRACK_INDEX", currentIndex);
            Podcast_1620301732_aa32000d44_PlaylistManager.setCurrentPlaylist(this.mPlaylist);
            startActivity(intent);
          }
        }
        if (!success)
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        handled = true;
        break;
      // Refresh saves the list position and playback state first, then asks the manager to
      // re-expand the playlist and starts the spinner.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      // Repeat items act only when a playlist exists; without one handled stays false.
      case R.id.repeat_mode_all:
        if (this.mPlaylist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (this.mPlaylist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.mPlaylist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      // Share text comes from the audio service when it has a track, from this playlist's current
      // item when it does not, and finally from the app name. Example: service text "Ep 3" and
      // item URI U give "listening to Ep 3" plus " " plus U.
      case R.id.share:
        String shareText = "";
        // Without a service track, the playlist's current item is used only when its index is set.
        if ((this.mAudioService == null) || (!this.mAudioService.hasTrack()))
        {
          if ((this.mPlaylist != null) && (this.mPlaylist.getCurrentIndex() != -1)) {
            shareText = buildNowPlayingText(this.mPlaylist.getCurrentItem());
          }
        }
        else
        {
          String trackName = this.mAudioService.getNowPlayingText();
          // The service's no_track placeholder counts as no text, so it never appears inside the
          // share message.
          if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track))))
          {
            shareText = getString(R.string.listening_to, trackName);
          }
          // The URI is appended even when the now-playing text was rejected, in which case it
          // becomes the whole message.
          AudioItem audioItem = this.mAudioService.getCurrentItem();
          if (audioItem != null)
          {
            if (shareText.length() > 0)
            {
              shareText = shareText + " ";
            }
            shareText = shareText + audioItem.uri;
          }

        }

        // If nothing produced text, the app name is shared instead.
        if (shareText.length() == 0)
        {
          shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this,
                  this.mThemeColor));
        }
        Intent sharingIntent = new Intent("android.intent.action.SEND");
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(sharingIntent);

        handled = true;
        break;
      case R.id.shuffle_mode_off:
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        break;
      }
      case R.id.shuffle_mode_on:
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        break;
      }
      // Stop is sent to the audio service as an intent built from its own stop action and class.
      case R.id.stop:
        if (this.mAudioService != null)
        {
          intent = new Intent(this.mAudioService.getStopAction(), null, this, this.mAudioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
    }

    return (handled) || (super.onOptionsItemSelected(item));
  }

  /**
   * Handles the transport buttons and the repeat indicator by id; every branch checks the service
   * or playlist it needs before acting.
   */
  public void onClick(View v)
  {
      Intent intent = null;

      if (v != null)
      {
          int id = v.getId();
          // Play hands this playlist to the service first, so the PLAY intent's index refers to
          // this list.
          if (id == R.id.play)
          {
              if (this.mAudioService != null)
              {
                  this.mAudioService.setPlaylist(this.mPlaylist);
                  this.mAudioService.playerType = 2;

                  intent = new Intent(this.mAudioService.getPlayAction(), null, this, this.mAudioService.getClass());
                  // Without a playlist the index sent is 0.
                  intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", this.mPlaylist != null ? this.mPlaylist.getCurrentIndex() : 0);
                  intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                  startService(intent);
                  getEventName();
                  getActivityTitleForAnalytics();
              }
          }
          else if (id == R.id.pause)
          {
              if (this.mAudioService != null)
              {
                  intent = new Intent(this.mAudioService.getPauseAction(), null, this, this.mAudioService.getClass());
                  startService(intent);
              }
          }
          else if (id == R.id.stop)
          {
              if (this.mAudioService != null)
              {
                  intent = new Intent(this.mAudioService.getStopAction(), null, this, this.mAudioService.getClass());
                  startService(intent);
              }
          }
          else if (id == R.id.prev)
          {
              if (isCurrentPlaylistPlaying())
              {
                  intent = new Intent(this.mAudioService.getPreviousAction(), null, this, this.mAudioService.getClass());
                  startService(intent);
              }
              else if (this.mPlaylist != null)
              {
                  this.mPlaylist.previous();

                  RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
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
          else if (id == R.id.next)
          {
              if (isCurrentPlaylistPlaying())
              {
                  intent = new Intent(this.mAudioService.getNextAction(), null, this, this.mAudioService.getClass());
                  startService(intent);
              }
              else if (this.mPlaylist != null)
              {
                  this.mPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                  RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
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
          else if (id == R.id.indicator_shuffle)
          {
              Playlist.ShuffleMode mode;
              String message;
              if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
              {
                  mode = Playlist.ShuffleMode.SHUFFLE;
                  message = getString(R.string.audio_shuffle_is_on);
              }
              else
              {
                  mode = Playlist.ShuffleMode.SEQUENTIAL;
                  message = getString(R.string.audio_shuffle_is_off);
              }
          }
          else if (id == R.id.indicator_repeat)
          {
              Playlist.RepeatMode mode = (this.mPlaylist != null) && (this.mPlaylist.repeatMode != null) ? this.mPlaylist.repeatMode : Playlist.RepeatMode.OFF;

              Playlist.RepeatMode repeat = mode;
              String message;
              switch (repeat)
              {
                  case OFF:
                      repeat = Playlist.RepeatMode.ONE_TRACK;
                      message = getString(R.string.repeating_current_song);
                      setRepeatMode(repeat, message);
                      break;
                  case ONE_TRACK:
                      repeat = Playlist.RepeatMode.ALL_TRACKS;
                      message = getString(R.string.repeating_all_songs);
                      setRepeatMode(repeat, message);
                      break;
                  case ALL_TRACKS:
                      repeat = Playlist.RepeatMode.OFF;
                      message = getString(R.string.repeat_is_off);
                      setRepeatMode(repeat, message);
                      break;
              }
          }
      }
  }

  /**
   * Applies a repeat mode to the service and the playlist, persists it, and shows an optional
   * message. Example: ALL_TRACKS is stored as the string "ALL_TRACKS" under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.mAudioService != null)
      this.mAudioService.setRepeatMode(repeatMode);
    if (this.mPlaylist != null)
      this.mPlaylist.repeatMode = repeatMode;
    // The preferences file has a fixed name, so the repeat mode is stored outside this activity's
    // own preferences.
    SharedPreferences prefs = getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    // Null or empty messages skip the toast; the menu path passes null. One Toast is kept in the
    // toast field and reused, its text replaced on each call.
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Stores the text in mStatusText so onSaveInstanceState keeps it, and looks the title view up
   * lazily because onStop and playTrack clear the cached reference.
   */
  private void setTitleText(String text)
  {
    this.mStatusText = text;
    if (this.mTitleView == null)
      this.mTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.mTitleView != null)
      this.mTitleView.setText(text);
  }

  /**
   * Asks the playlist manager to load the JSON playlist file; the receiver registered in onStart
   * listens for the manager's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
   */
  private void requestPlaylistLoad(long maxAgeMillisecs)
  {
    Intent loadIntent = new Intent("com.LanmeRo.Best.Podcast_1620301732_aa32000d44.PlaylistManager.action.LOAD", null, this, Podcast_1620301732_aa32000d44_PlaylistManager.class);

    loadIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301732_aa32000d44_playlist.json");

    // The max age goes to the manager unchanged: onCreate passes 0 or 86400000, and onRestart
    // passes 86400000.
    loadIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(loadIntent);
  }

  /**
   * Finishes a stream lookup: clears the in-flight state immediately, then on the handler's thread
   * removes dialog 3, fills the info fields from the station data and opens dialog 2.
   */
  private void showTrackInfo(final AudioItem audioItem, final StationInfo stationInfo)
  {
    this.mTrackInfoTask = null;
    this.mGettingTrackInfo = null;
    // The UI work is posted because this method is also the StreamInfoTask callback.
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        public void run()
        {
          Podcast_1620301732_aa32000d44.this.removeDialog(3);
          // An empty result, either null or the StationInfo.empty() instance itself, shows just
          // the item title and no status text.
          if ((stationInfo == null) || (stationInfo == StationInfo.empty()))
          {
            Podcast_1620301732_aa32000d44.this.mTrackInfoTitle = audioItem.title;
            Podcast_1620301732_aa32000d44.this.mTrackInfoShoutcast = "";
          }
          else
          {
            // With a song title, it follows the item title after two line separators. Example:
            // "Radio One", separator, separator, "Now Song".
            String nl = System.getProperty("line.separator");
            if (stationInfo.getSongTitle().length() > 0)
            {
              Podcast_1620301732_aa32000d44.this.mTrackInfoTitle = (audioItem.title + nl + nl + stationInfo.getSongTitle());
            }
            else
            {
              Podcast_1620301732_aa32000d44.this.mTrackInfoTitle = audioItem.title;
            }
            StringBuilder sb = new StringBuilder();
            // The status block has five lines: online or offline from the status field, current
            // and unique listeners, peak, maximum and bitrate, each joined by the system line
            // separator.
            sb.append(Podcast_1620301732_aa32000d44.this.getString(stationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(nl);
            sb.append(Podcast_1620301732_aa32000d44.this.getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners));
            sb.append(nl);
            sb.append(Podcast_1620301732_aa32000d44.this.getString(R.string.metadata_peak_listeners, stationInfo.peakListeners));
            sb.append(nl);
            sb.append(Podcast_1620301732_aa32000d44.this.getString(R.string.metadata_max_listeners, stationInfo.maxListeners));
            sb.append(nl);
            sb.append(Podcast_1620301732_aa32000d44.this.getString(R.string.metadata_bitrate, stationInfo.bitrate));
            Podcast_1620301732_aa32000d44.this.mTrackInfoShoutcast = sb.toString();
          }

          Podcast_1620301732_aa32000d44.this.mTrackInfoArtist = "";
          Podcast_1620301732_aa32000d44.this.mTrackInfoAlbum = "";
          Podcast_1620301732_aa32000d44.this.mTrackInfoYear = "";
          Podcast_1620301732_aa32000d44.this.mTrackInfoDescription = audioItem.description;
          Podcast_1620301732_aa32000d44.this.mTrackInfoScrollY = 0;
          Podcast_1620301732_aa32000d44.this.mShowingTrackInfo = true;
          Podcast_1620301732_aa32000d44.this.showDialog(2);

          Podcast_1620301732_aa32000d44.this.isNewHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * Both buttons share one click listener, which receives the pressed button as the which
   * argument; the cancel listener covers back-press and outside touches.
   */
  private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * True only for a non-null cache, a non-empty file name and an existing file at the path the
   * cache service gives for that name.
   */
  private boolean cachedFileExists(AudioCacheService cacheService, String fileName)
  {
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(cacheService.getFilePath(fileName)).exists());
  }

  /**
   * Stores the pending type and position, then either asks for storage permission or, when already
   * granted, sets the sound at once. Types map to sound types 1 to 1, 2 to 2 and 3 to 4, matching
   * onRequestPermissionsResult.
   */
  private void requestStoragePermissionThenSet(int type, int trackIndex)
  {
    this.mPendingPermissionRequest = type;
    this.mPendingPermissionPosition = trackIndex;
    // Any result other than 0 from checkSelfPermission leads to a request.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      boolean showRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");

      // When a rationale is due, the request is made only after the user confirms the explanation
      // dialog; declining or cancelling clears the pending fields.
      if (showRequestPermissionRationale)
      {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which)
            {
              case -2:
                Podcast_1620301732_aa32000d44.this.mPendingPermissionRequest = -1;
                Podcast_1620301732_aa32000d44.this.mPendingPermissionPosition = -1;
                break;
              case -1:
                // The pending type is used as the request code, so onRequestPermissionsResult can
                // tell which sound type was being set.
                ActivityCompat.requestPermissions(Podcast_1620301732_aa32000d44.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast_1620301732_aa32000d44.this.mPendingPermissionRequest);
                break;
              default:
                Podcast_1620301732_aa32000d44.this.mPendingPermissionRequest = -1;
                Podcast_1620301732_aa32000d44.this.mPendingPermissionPosition = -1;
              }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            Podcast_1620301732_aa32000d44.this.mPendingPermissionRequest = -1;
            Podcast_1620301732_aa32000d44.this.mPendingPermissionPosition = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
      } else {
        // Without a rationale the request is made at once, again with the type as the request
        // code.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      }

    }
    else
    {
      // Permission is already present, so the sound is set now. Example: type 3 calls
      // setAsSound(trackIndex, 4).
      switch (type)
      {
        case 1:
          setAsSound(trackIndex, 1);
          break;
        case 2:
          setAsSound(trackIndex, 2);
          break;
        case 3:
          setAsSound(trackIndex, 4);
      }

      // Pending fields are cleared after a direct set so a later permission result cannot repeat
      // it.
      this.mPendingPermissionRequest = -1;
      this.mPendingPermissionPosition = -1;
    }
  }

  /**
   * Request codes 1 to 3 are the types used by requestStoragePermissionThenSet; a granted result
   * sets the pending position's sound, with code 3 mapped to sound type 4.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == 0))
        {
          setAsSound(this.mPendingPermissionPosition, 1);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == 0))
        {
          setAsSound(this.mPendingPermissionPosition, 2);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == 0))
        {
          setAsSound(this.mPendingPermissionPosition, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Pending fields are cleared whether or not permission was granted, so a stale position cannot
    // be used later.
    this.mPendingPermissionRequest = -1;
    this.mPendingPermissionPosition = -1;
  }

  /**
   * Stores the pending type and position, then asks the user to open the system write-settings
   * screen; onActivityResult continues the chain with request code 50.
   */
  private void requestWriteSettingsThenSet(int type, int trackIndex)
  {
    this.mPendingPermissionRequest = type;
    this.mPendingPermissionPosition = trackIndex;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        switch (which)
        {
          case -2:
            Podcast_1620301732_aa32000d44.this.mPendingPermissionRequest = -1;
            Podcast_1620301732_aa32000d44.this.mPendingPermissionPosition = -1;
            break;
          case -1:
            // The data URI names this app's package so the settings screen opens for it.
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.LanmeRo.Best"));
            Podcast_1620301732_aa32000d44.this.startActivityForResult(intent, 50);
            break;
          default:
            Podcast_1620301732_aa32000d44.this.mPendingPermissionRequest = -1;
            Podcast_1620301732_aa32000d44.this.mPendingPermissionPosition = -1;
          }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        Podcast_1620301732_aa32000d44.this.mPendingPermissionRequest = -1;
        Podcast_1620301732_aa32000d44.this.mPendingPermissionPosition = -1; } } ;
    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  /**
   * After the write-settings screen returns, the chain continues into the storage-permission step
   * with the stored type and position, or the pending fields are cleared if writing is still not
   * allowed.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        // Both pending fields must still be set, since the dialog listeners may have cleared them.
        if ((this.mPendingPermissionRequest != -1) && (this.mPendingPermissionPosition != -1))
          requestStoragePermissionThenSet(this.mPendingPermissionRequest, this.mPendingPermissionPosition);
      }
      else
      {
        this.mPendingPermissionRequest = -1;
        this.mPendingPermissionPosition = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * On API 23 and later the system write permission must be checked; older versions report true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23)
    {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  /**
   * True when there is no telephony manager or the phone type is non-zero; setAsSound uses this to
   * refuse ringtones (sound type 1) on devices without a phone type.
   */
  private boolean isCellularPhone()
  {
    TelephonyManager manager = (TelephonyManager)getSystemService("phone");

    return (manager == null) || (manager.getPhoneType() != 0);
  }

  /**
   * True only when external storage reports the "mounted" state.
   */
  private static boolean isExternalStorageMounted()
  {
    String state = Environment.getExternalStorageState();

    return "mounted".equals(state);
  }

  /**
   * Sends one playlist item to SetRingtoneService as a ringtone, notification or alarm sound after
   * checking, in order, external storage, the playlist, the index, that it is not a live stream,
   * and for ringtones that the device is a phone. Each failing check shows its own toast instead.
   */
  private void setAsSound(int trackIndex, int soundType)
  {
    if (isExternalStorageMounted())
    {
      if (this.mPlaylist != null)
      {
        AudioItem audioItem = null;
        if (this.mPlaylist.isValidIndex(trackIndex))
        {
          audioItem = this.mPlaylist.getItem(trackIndex);
        }

        if (audioItem != null)
        {
          // Live streams cannot be set as a sound; the toast names the sound type through
          // getSoundTypeName.
          if (audioItem.type.isLiveStream())
          {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else {
            // Notification and alarm sounds are allowed on any device; only type 1 also needs
            // isCellularPhone.
            if ((isCellularPhone()) || (soundType != 1))
            {
              // The service gets the item, the playlist folder and the sound type.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", this.mPlaylist.folder);
              intent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", soundType);
              startService(intent);
            }
            else
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                      .show();
            }
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
              .show();
  }

  /**
   * Maps sound types to their display names: 4 alarm, 1 ringtone, 2 notification. Type 3 and any
   * other value throw IllegalArgumentException, so callers must pass only 1, 2 or 4.
   */
  private String getSoundTypeName(int soundType)
  {
    int resId = 0;
    switch (soundType)
    {
      case 4:
        resId = R.string.alarm_sound;
        break;
      case 1:
        resId = R.string.ringtone;
        break;
      case 2:
        resId = R.string.notification_sound;
        break;
      case 3:
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    return getString(resId);
  }

  /**
   * Returns "podcast_event".
   */
  private static String getEventName() {
    return "Podcast".toLowerCase() + "_event";
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Saves the dialog, lookup, spinner and status state that onCreate reads back.
   */
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // The in-flight item is stored only while a lookup runs; its presence tells onCreate to force
    // a fresh playlist load.
    if (this.mGettingTrackInfo != null)
    {
      outState.putParcelable("GettingTrackInfo", this.mGettingTrackInfo);
    }
    outState.putString("LastBad7Html", this.mLastBad7Html);

    outState.putBoolean("ShowingTrackInfo", this.mShowingTrackInfo);
    // The scroll offset is read from the live view only while the dialog shows; otherwise no
    // offset is stored and onCreate falls back to 0.
    if ((this.mShowingTrackInfo) && (this.mTrackInfoView != null))
    {
      View scrollView = this.mTrackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null)
      {
        this.mTrackInfoScrollY = scrollView.getScrollY();

        outState.putInt("TrackInfoScrollY", this.mTrackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.mTrackInfoTitle);
    outState.putString("TrackInfoAlbum", this.mTrackInfoAlbum);
    outState.putString("TrackInfoArtist", this.mTrackInfoArtist);
    outState.putString("TrackInfoYear", this.mTrackInfoYear);
    outState.putString("TrackInfoShoutcast", this.mTrackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.mTrackInfoDescription);

    // The stored keys match the names onCreate reads, and must change together.
    outState.putBoolean("StartProgressWhenActionReady", this.mStartProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.mNeedRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.mPlaylistIsExpandable);

    outState.putString("StatusText", this.mStatusText);
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * On return to an expandable playlist, the ad is refreshed and the manager's stored status
   * decides the next step: EXPANDED re-runs the expansion, SAVED requests a load that accepts a
   * copy up to 86400000 ms old.
   */
  protected void onRestart()
  {
    super.onRestart();
    if (this.mPlaylistIsExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Podcast_1620301732_aa32000d44_PlaylistManager.getStoredStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        requestPlaylistLoad(86400000L);
      }
    }
  }

  /**
   * Marks that a configuration change is underway; onPause resets the flag.
   */
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.mRetainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the first visible row and the playlist's playback state on every pause, so
   * restoreScrollPosition can return to the same row.
   */
  public void onPause()
  {
    super.onPause();

    savePlaybackState();

    this.mRetainingConfig = false;
  }

  public void onResume()
  {
    super.onResume();
  }

  /**
   * Binds the audio service, starts and binds the cache service, and registers the four local
   * receivers that onStop later removes.
   */
  public void onStart()
  {
    super.onStart();

    // The player type preference is read again on each start.
    this.mPlaybackMode = PodcastPreferences.getPlayerType(this);
    // The audio service is bound with a START intent of player type 2; mAudioConnection receives
    // it.
    if ((!this.mAudioServiceBound) && (!this.mAudioServiceConnecting))
    {
      this.mAudioServiceConnecting = true;
      Intent startIntent = new Intent("com.LanmeRo.Best.audio.action.START", null, this, AudioService.class);

      startIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
      bindService(startIntent, this.mAudioConnection, 1);
    }
    // The cache service is started as well as bound, so unbinding in onStop does not by itself end
    // it.
    if ((!this.mAudioCacheBound) && (!this.mAudioCacheConnecting))
    {
      this.mAudioCacheConnecting = true;
      Intent startIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

      startService(startIntent);
      bindService(startIntent, this.mCacheConnection, 65);
    }
    else if ((this.mAudioCacheBound) && (this.mAudioCacheService != null))
    {
      this.mAudioCacheService.setCurrentFile("audio_cache.dat");
      this.mAudioCacheService.preload("Podcast_1620301732_aa32000d44_cache.dat");
    }

    // Each receiver is created and registered only when its field is null; onStop unregisters it
    // and sets the field back to null.
    if (this.mAudioCacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");

      filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
      filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
      filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");
      this.mAudioCacheReceiver = new AudioCacheServiceReceiver();
      if (this.mAudioCacheReceiver != null) {
        localBroadcastManager.registerReceiver(this.mAudioCacheReceiver, filter);
      }
    }
    // The audio service receiver ignores every broadcast unless the service holds this screen's
    // playlist.
    if (this.mAudioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");

      filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
      filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
      filter.addAction("com.LanmeRo.Best.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");
      this.mAudioServiceReceiver = new AudioServiceReceiver();
      if (this.mAudioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(this.mAudioServiceReceiver, filter);
      }
    }
    // Ringtone results arrive on this receiver as RINGTONE_SET or ERROR.
    if (this.mSetRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");
      this.mSetRingtoneReceiver = new SetRingtoneReceiver();
      if (this.mSetRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(this.mSetRingtoneReceiver, filter);
      }
    }
    // Playlist manager results for this screen's playlist arrive here: loaded, not loaded, saved,
    // expanded and errors.
    if (this.mPlaylistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.LanmeRo.Best.Podcast_1620301732_aa32000d44.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.LanmeRo.Best.Podcast_1620301732_aa32000d44.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.LanmeRo.Best.Podcast_1620301732_aa32000d44.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.LanmeRo.Best.Podcast_1620301732_aa32000d44.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.LanmeRo.Best.Podcast_1620301732_aa32000d44.PlaylistManager.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");
      this.mPlaylistManagerReceiver = new PlaylistManagerReceiver();
      if (this.mPlaylistManagerReceiver != null)
        localBroadcastManager.registerReceiver(this.mPlaylistManagerReceiver, filter);
    }
  }

  /**
   * Tears down in reverse of onStart, after saving the expandable playlist and cache state so
   * nothing is lost while the screen is hidden.
   */
  public void onStop()
  {
    super.onStop();

    // The playlist is saved only when the manager is not already saving or expanding it.
    if (this.mPlaylistIsExpandable)
    {
      if (!Podcast_1620301732_aa32000d44_PlaylistManager.isSavingOrExpanding(this))
      {
        savePlaylist();
      }
    }
    // A running sync is cancelled because the service references it reads are about to be dropped.
    if (this.mCacheSyncTask != null)
    {
      this.mCacheSyncTask.cancel(true);
      this.mCacheSyncTask = null;
    }
    // Either flag means a bind was issued, so an unbind is owed even if the connection never
    // completed.
    if (this.mAudioServiceBound || this.mAudioServiceConnecting)
    {
      unbindService(this.mAudioConnection);
      this.mAudioServiceBound = false;
      this.mAudioServiceConnecting = false;
    }
    // The adapter's cache is detached before the cache service reference goes away.
    EpisodeListAdapter adapter = (EpisodeListAdapter)this.mRecyclerView.getAdapter();

    if (adapter != null)
    {
      adapter.setCache((CacheSnapshot) null);
    }
    // The save request uses mAudioCacheService before the unbind below sets it to null.
    AudioCacheService.requestSave(this, this.mAudioCacheService);
    // The cache service field is cleared on unbind, so later code sees no cache until the next
    // connection.
    if (this.mAudioCacheBound || this.mAudioCacheConnecting)
    {
      unbindService(this.mCacheConnection);
      this.mAudioCacheBound = false;
      this.mAudioCacheConnecting = false;
      this.mAudioCacheService = null;
    }
    // Receivers are unregistered and nulled so the next onStart registers them again.
    if (this.mAudioCacheReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(this.mAudioCacheReceiver);
      this.mAudioCacheReceiver = null;
    }

    if (this.mAudioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(this.mAudioServiceReceiver);
      this.mAudioServiceReceiver = null;
    }

    if (this.mSetRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(this.mSetRingtoneReceiver);
      this.mSetRingtoneReceiver = null;
    }

    if (this.mPlaylistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(this.mPlaylistManagerReceiver);
      this.mPlaylistManagerReceiver = null;
    }

    // View references are dropped; setTitleText and progressUpdater look them up again when
    // needed.
    this.mTitleView = null;
    this.mSeekBar = null;

    // Clears the spinner and any pending spinner request.
    stopRefreshSpinner();
  }

  /**
   * Cancels an unfinished lookup and drops the in-flight item and the service reference before the
   * activity is destroyed.
   */
  public void onDestroy()
  {
    if (this.mTrackInfoTask != null)
    {
      this.mTrackInfoTask.cancel(true);
      this.mTrackInfoTask = null;
    }
    this.mGettingTrackInfo = null;

    this.mAudioService = null;
    super.onDestroy();
  }

  /**
   * Creates the list adapter on first use or updates its playlist and cache afterwards, restores
   * the saved scroll row, then starts any auto-play that was waiting for both the playlist and the
   * audio service.
   */
  private void refreshAdapter()
  {
    if (this.mRecyclerView == null)
      return;
    // The adapter is created once with this activity as context and both listeners, plus the
    // playlist, cache service and row layout.
    if (this.mRecyclerView.getAdapter() == null)
    {
      this.mRecyclerView.setAdapter(new EpisodeListAdapter(this, this, this, this.mPlaylist, this.mAudioCacheService, R.layout.podcast_list_row_podcast_1620301732_aa32000d44));
    }
    else
    {
      EpisodeListAdapter adapter = (EpisodeListAdapter)this.mRecyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(this.mPlaylist);
        if (this.mAudioCacheService != null)
          adapter.setCache(this.mAudioCacheService);
      }
    }
    // The stored list row is applied each time the adapter is refreshed.
    restoreScrollPosition();

    // Auto-play needs both the playlist and the service; until both exist, the pending values are
    // left for onServiceConnected.
    if ((this.mPlaylist == null) || (this.mAudioService == null))
    {
      return;
    }
    // A requested track plays only if the service is stopped or is paused on another playlist.
    // Example: AutoPlayTrack 3 while paused on this same playlist does not play, but the request
    // is still cleared to -1.
    if (this.mAutoPlayTrack >= 0)
    {
      boolean samePlaylist = this.mPlaylist.isSameAs(this.mAudioService.getPlaylist());

      if ((this.mAudioService.isStopped()) || ((this.mAudioService.isPaused()) && (!samePlaylist)))
      {
        playTrack(this.mAutoPlayTrack);
      }
      this.mAutoPlayTrack = -1;
    }
    else
    {
      // Without a specific track, a pending auto-play starts track 0 under the same stopped or
      // paused-elsewhere rule.
      if (!this.mAutoPlayPending)
        return;
      boolean samePlaylist = this.mPlaylist.isSameAs(this.mAudioService.getPlaylist());

      if ((this.mAudioService.isStopped()) || ((this.mAudioService.isPaused()) && (!samePlaylist)))
      {
        playTrack(0);
      }
    }
    // Reached only when a request was handled, so it is never repeated.
    this.mAutoPlayPending = false;
  }

  /**
   * Makes position the current index, gives the playlist to the audio service, and sends a PLAY
   * intent that resumes from the cache's saved progress when there is one.
   */
  private void playTrack(int position)
  {
    if (this.mPlaylist != null)
    {
      // The index is set first so the playlist and adapter agree on the current item.
      this.mPlaylist.setCurrentIndex(position);
    }
    // The item is taken from the adapter; if it is null or no service is bound, nothing is played.
    EpisodeListAdapter adapter = (EpisodeListAdapter)this.mRecyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null)
    {
      audioItem = adapter.getItem(position);
    }

    if ((audioItem != null) && (this.mAudioService != null))
    {
      this.mAudioService.setPlaylist(this.mPlaylist);
      this.mAudioService.playerType = 2;
      this.mAudioService.setActive(true);

      Intent playIntent = new Intent(this.mAudioService.getPlayAction(), null, this, this.mAudioService.getClass());

      playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", position);

      // Saved progress of 0 or more is sent as the seek position; a negative value sends no seek.
      if (this.mAudioCacheService != null)
      {
        int seekTo = this.mAudioCacheService.getProgress(audioItem.uri);

        if (seekTo >= 0)
        {
          playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekTo);
        }
      }
      startService(playIntent);

      // Dropped so the title view is looked up again on the next status update.
      this.mTitleView = null;
      // The PLAY intent doubles as the bind intent when the service is not yet bound.
      if (!this.mAudioServiceBound)
      {
        this.mAudioServiceConnecting = true;
        bindService(playIntent, this.mAudioConnection, 1);
      }
    }
  }

  /**
   * Builds a playlist with this screen's key and modes but no resources, makes it the manager's
   * current playlist, and asks the manager to fill it from the resource arrays and save it; the
   * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.LanmeRo.Best.Podcast_1620301732_aa32000d44.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1620301732_aa32000d44_PlaylistManager.class);

    // Only the key, expand mode, shuffle, repeat and item class are set here; the items come from
    // the resource ids in the intent.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = "Podcast_1620301732_aa32000d44/podcast_playlist_28";
    builder.expandMode = Playlist.ExpandMode.MANUAL;
    Playlist.ShuffleMode shuffleMode = getShuffleMode();
    builder.shuffleMode = shuffleMode;
    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    builder.repeatMode = repeatMode;
    builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301732_aa32000d44_Episode";
    Playlist builtPlaylist = builder.build();

    // The built playlist reaches the manager through setCurrentPlaylist, not through the intent.
    Podcast_1620301732_aa32000d44_PlaylistManager.setCurrentPlaylist(builtPlaylist);
    expandIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1620301732_aa32000d44_track_files);

    expandIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1620301732_aa32000d44_track_titles);
    expandIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1620301732_aa32000d44_track_descriptions);
    expandIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1620301732_aa32000d44_track_types);
    expandIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301732_aa32000d44_playlist.json");

    // The manager is asked to save after expanding, which is why the EXPANDED handler, unlike
    // LOADED, does not call savePlaylist.
    expandIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    // Starts the spinner now, or records the request if the menu is not built yet.
    startRefreshSpinner();
  }

  /**
   * Asks the playlist manager to save this screen's playlist to the JSON file.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.LanmeRo.Best.Podcast_1620301732_aa32000d44.PlaylistManager.action.SAVE", null, this, Podcast_1620301732_aa32000d44_PlaylistManager.class);

    saveIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301732_aa32000d44_playlist.json");

    // The intent carries only the file name; the playlist to save is placed with
    // setCurrentPlaylist just before the service is started.
    Podcast_1620301732_aa32000d44_PlaylistManager.setCurrentPlaylist(this.mPlaylist);
    startService(saveIntent);
  }

  /**
   * Gives the service a newly loaded playlist while keeping its position: if the service holds an
   * equivalent playlist in a different object, the current track's index is carried over, then the
   * playback state is copied and the new playlist is handed to the service. A non-equivalent
   * service playlist is left untouched.
   */
  private void syncServicePlaylist(Playlist playlist)
  {
    if ((this.mAudioService != null) && (playlist != null))
    {
      Playlist currentPlaylist = this.mAudioService.getPlaylist();
      if (currentPlaylist != null)
      {
        Playlist.prepare();
        // Carrying the index over is only needed when the objects differ; the same object already
        // has it.
        if (currentPlaylist != playlist)
        {
          // A service playing a different playlist keeps it; this screen's playlist is not pushed
          // over it.
          if (!currentPlaylist.isSameAs(playlist))
          {
            return;
          }
          // The service's own index is trusted only when it points at the item the service is
          // actually playing.
          int playlistIndex = currentPlaylist.getCurrentIndex();
          if ((!currentPlaylist.isValidIndex(playlistIndex)) || (!AudioItem.areSame(currentPlaylist.getItem(playlistIndex), this.mAudioService.getCurrentItem())))
          {
            AudioItem currentTrack = this.mAudioService.getCurrentItem();
            if (currentTrack != null)
            {
              // Otherwise the playing item is searched for in the new playlist, first as an item
              // and then by URI. Example: if the item moved from 2 to 5 in a refreshed feed, index
              // 5 is used.
              playlistIndex = playlist.indexOf(currentTrack);
              if (playlistIndex == -1)
              {
                playlistIndex = playlist.indexOfUri(currentTrack.uri);
              }
            }
            else
            {
              playlistIndex = -1;
            }
          }
          if (playlist.isValidIndex(playlistIndex))
          {
            playlist.setCurrentIndex(playlistIndex);
          }
        }
        // The new playlist takes the service's playback state, which populateContextMenu reads
        // later.
        playlist.playbackState = this.mAudioService.getState();
      }
      // Reached also when the service had no playlist, which hands it this one.
      this.mAudioService.setPlaylist(playlist);
      this.mAudioService.playerType = 2;
    }
  }

  /**
   * True when the service and playlist both exist and the service holds a playlist matching this
   * one; playback state is not consulted.
   */
  private boolean isCurrentPlaylistPlaying()
  {
    return (this.mAudioService != null) && (this.mPlaylist != null) && (this.mPlaylist.isSameAs(this.mAudioService.getPlaylist()));
  }

  /**
   * Scrolls to the row stored under listIndex in this activity's preferences, or row 0 when none
   * was stored.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      int index = prefs.getInt("listIndex", 0);
      if (this.mLayoutManager != null)
      {
        this.mLayoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Stores the first fully visible row as listIndex, plus the playlist's playback state name and
   * current index when a playlist exists.
   */
  private void savePlaybackState()
  {
    int index = 0;
    if (this.mLayoutManager != null)
    {
      // -1 means no row is fully visible, for example an empty list, and is stored as 0.
      index = this.mLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1)
        index = 0;
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);

          if (this.mPlaylist != null)
          {
            // The state is stored by enum name and the index as is, which may be -1 when no track
            // is current.
            editor.putString("playerState", this.mPlaylist.playbackState.name());
            editor.putInt("currentTrack", this.mPlaylist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Expands the refresh item's action view when the item exists; otherwise sets
   * mStartProgressWhenReady so onCreateOptionsMenu starts it later.
   */
  private void startRefreshSpinner()
  {
    if (this.mRefreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.mRefreshMenuItem);

      this.mStartProgressWhenReady = false;
    }
    else
    {
      this.mStartProgressWhenReady = true;
    }
  }

  /**
   * Collapses the refresh item if present and always clears the pending request, so a late menu
   * build does not restart the spinner.
   */
  private void stopRefreshSpinner()
  {
    if (this.mRefreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.mRefreshMenuItem);
    }
    this.mStartProgressWhenReady = false;
  }

  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Opens the episode screen for a tapped row, publishing this playlist first; negative positions
   * are ignored. The launch happens through AdManager.showInterstitial with an ActivityLauncher
   * holding the intent.
   */
  @Override
  public void onTrackClick(int position)
  {
      if (position >= 0)
      {
          Intent intent = new Intent(this, Podcast_1620301732_aa32000d44_Episode.class);
          intent.addFlags(67108864);
          intent.putExtra("TRACK_INDEX", position);

          Podcast_1620301732_aa32000d44_PlaylistManager.setCurrentPlaylist(this.mPlaylist);

          AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
      }
  }

  /**
   * Fills a row's long-press menu: each entry uses its group id as the action and the row position
   * as its item id, which onContextItemSelected reads back. Download, stream, playback and delete
   * entries need the cache service; track info and, when enabled, share are added for any valid
   * row.
   */
  @Override
  public void populateContextMenu(ContextMenu menu, int position)
  {
      AudioItem audioItem = null;

      if ((this.mPlaylist != null) && (this.mPlaylist.isValidIndex(position)))
      {
          audioItem = this.mPlaylist.getItem(position);
          if (audioItem != null)
          {
              menu.setHeaderTitle(audioItem.title);
          }
          else
          {
              menu.setHeaderTitle(R.string.audio_context_menu_title);
          }
          boolean isCurrentPlaylist;
          // With no cache service bound, only track info and share are offered.
          if (this.mAudioCacheService != null)
          {
              // Remote items that are neither local nor already available in the cache get
              // download and stream entries; other items get play controls and delete.
              if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.isLocal()) && (!this.mAudioCacheService.isAvailable(audioItem.uri)))
              {
                  // Download entries are offered only when the item is not queued, downloading,
                  // downloaded or playing, and "download and play" is also held back while the
                  // item streams.
                  if (sDownloadMenuItem)
                  {
                      CacheItem.CacheState downloadState;
                      boolean canDownload = (this.mAudioCacheService != null)
                              && ((downloadState = this.mAudioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED)
                              && (downloadState != CacheItem.CacheState.DOWNLOADING)
                              && (downloadState != CacheItem.CacheState.DOWNLOADED)
                              && (downloadState != CacheItem.CacheState.PLAYING);
                      if (canDownload)
                      {
                          boolean streaming = this.mAudioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.STREAMING;
                          if (!streaming)
                          {
                              menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                          }

                          menu.add(12, position, 0, R.string.audio_context_menu_download);
                      }
                  }
                  // Cancel is offered only during an active download.
                  boolean canCancelDownload = (this.mAudioCacheService != null) && (this.mAudioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING);
                  if (canCancelDownload) menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

                  CacheItem.CacheState streamState;
                  // Stream is offered unless the item is already streaming, downloading,
                  // downloaded or playing.
                  boolean canStream = (this.mAudioCacheService != null)
                          && ((streamState = this.mAudioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING)
                          && (streamState != CacheItem.CacheState.DOWNLOADING)
                          && (streamState != CacheItem.CacheState.DOWNLOADED)
                          && (streamState != CacheItem.CacheState.PLAYING);
                  if (canStream)
                  {
                      menu.add(14, position, 0, R.string.audio_context_menu_stream);
                  }

                  // Pause, stop and rewind apply to the service's current track, so they need this
                  // playlist to be the service's and the row to be its current index.
                  isCurrentPlaylist = (this.mAudioService != null) && (this.mPlaylist.isSameAs(this.mAudioService.getPlaylist()));

                  boolean enabled = (isCurrentPlaylist) && (this.mPlaylist.isCurrentIndex(position));

                  if ((enabled) && (this.mAudioService.isPlaying()))
                  {
                      menu.add(16, position, 0, R.string.audio_context_menu_pause);
                  }
                  if ((enabled) && ((this.mAudioService.isPlaying()) || (this.mAudioService.isPaused())))
                  {
                      menu.add(17, position, 0, R.string.audio_context_menu_stop);
                      if ((this.mAudioService != null) && (this.mAudioService.getPosition() > 0))
                      {
                          menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                      }
                  }
                  else
                  {
                      // Rows that are not current offer rewind only when the cache holds a saved
                      // position above 0.
                      int playTimeSecs = this.mAudioCacheService.getProgress(audioItem.uri);
                      if (playTimeSecs > 0)
                      {
                          menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                      }
                  }
              }
              else
              {
                  // The same current-track test applies in the cached or local branch.
                  isCurrentPlaylist = (this.mAudioService != null) && (this.mPlaylist.isSameAs(this.mAudioService.getPlaylist()));

                  boolean enabled = (isCurrentPlaylist) && (this.mPlaylist.isCurrentIndex(position));

                  // The state comes from the playlist object, which syncServicePlaylist and the
                  // service connection keep in step with the service.
                  AudioService.PlaybackState state = this.mPlaylist.playbackState;

                  // Play is offered on every row except the current one while it is playing.
                  // Example: the current row while paused shows play, stop and possibly rewind.
                  if ((!enabled) || (state != AudioService.PlaybackState.Playing))
                  {
                      menu.add(15, position, 0, R.string.audio_context_menu_play);
                  }
                  if (enabled)
                  {
                      if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
                      {
                          menu.add(16, position, 0, R.string.audio_context_menu_pause);
                      }

                      // Stop is offered for the current row in any state except Stopped.
                      if (state != AudioService.PlaybackState.Stopped)
                      {
                          menu.add(17, position, 0, R.string.audio_context_menu_stop);
                      }

                      if ((this.mAudioService != null) && (this.mAudioService.getPosition() > 0))
                      {
                          menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                      }
                  }
                  else
                  {
                      int playTimeSecs = this.mAudioCacheService.getProgress(audioItem.uri);
                      if (playTimeSecs > 0)
                      {
                          menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                      }
                  }

                  // Delete is offered once the item is available in the cache.
                  if ((audioItem != null) && (this.mAudioCacheService.isAvailable(audioItem.uri)))
                  {
                      menu.add(19, position, 0, R.string.audio_context_menu_delete);
                  }
              }
          }
          // Group 6 is the track info that onContextItemSelected handles.
          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
          // Share appears only while shareEnabled is set, matching the check in
          // onContextItemSelected.
          if (this.shareEnabled)
          {
              menu.add(4, position, 0, R.string.audio_context_menu_share);
          }
      }
  }

  /**
   * Runs the action chosen from a row's context menu, using the group id as the action and the
   * item id as the row position.
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    int menuItemIndex = 0;
    int requestCode = 0;

    AudioItem audioItem = null;
    // An item id of -1 carries no row, so it goes to the superclass.
    if ((menuItemIndex = item.getItemId()) != -1)
    {
      requestCode = item.getGroupId();
      Intent intent = null;

      // The group id selects the action and the item id carries the track position, so every
      // context menu entry must be added with the track position as its item id. Groups 11–19 and
      // 4 match the entries built in populateContextMenu.
      switch (requestCode)
      {
        // Groups 1 to 3 set a ringtone, notification or alarm sound, each gated by its canSet
        // flag; the write-settings step comes first when needed, then storage permission, and
        // finally setAsSound.
        case 1:
          if (this.canSetRingtone)
          {
            if (canWriteSettings())
            {
              requestStoragePermissionThenSet(1, menuItemIndex);
            }
            else
            {
              requestWriteSettingsThenSet(1, menuItemIndex);
            }
          }
          break;
        case 2:
          if (this.canSetNotification)
          {
            if (canWriteSettings())
            {
              requestStoragePermissionThenSet(2, menuItemIndex);
            }
            else
            {
              requestWriteSettingsThenSet(2, menuItemIndex);
            }
          }
          break;
        case 3:
          if (this.canSetAlarm)
          {
            if (canWriteSettings())
            {
              requestStoragePermissionThenSet(3, menuItemIndex);
            }
            else
            {
              requestWriteSettingsThenSet(3, menuItemIndex);
            }
          }
          break;
        // Share builds text for the chosen row and sends it with an ACTION_SEND chooser-less
        // intent; a missing playlist or item shows an error instead.
        case 4:
          if (this.shareEnabled)
          {
            String text = "";
            int errorResId = 0;
            if (this.mPlaylist != null)
            {
              audioItem = this.mPlaylist.getItem(menuItemIndex);
              if (audioItem != null)
              {
                text = buildNowPlayingText(audioItem);
                if (text.length() == 0)
                {
                  text = getString(R.string.listening_to, ResourceHelper.getAppName(this, this.mThemeColor));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
              }
              else
              {
                errorResId = R.string.error_could_not_get_selected_item;
              }
            }
            else
            {
              errorResId = R.string.error_no_playlist;
            }
            if (errorResId != 0)
            {
              Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
              intent = null;
            }
            if (intent != null)
            {
              startActivity(intent);
            }
          }
          break;
        // Track info records the item and shows progress dialog 3; its onPrepareDialog starts the
        // actual lookup.
        case 6:
          if (this.mPlaylist != null)
          {
            AudioItem selectedTrack = this.mPlaylist.getItem(menuItemIndex);
            if (selectedTrack != null)
            {
              this.mGettingTrackInfo = selectedTrack;
              showDialog(3);
            }
          }
          break;
        // Download and play applies only to remote, non-stream items; the download is queued with
        // a play PendingIntent so playback can start when it finishes.
        case 11:
          if (this.mPlaylist != null)
          {
            AudioItem selectedTrack = this.mPlaylist.getItem(menuItemIndex);
            if ((selectedTrack != null) && (selectedTrack.isRemote()) && (!selectedTrack.type.isLiveStream()))
            {
              // A fresh request code keeps this PendingIntent from matching one made for an
              // earlier download.
              int download_request_id = RequestCodes.next();

              PendingIntent playIntent = createPlayPendingIntent(this, this.mPlaylist, menuItemIndex, selectedTrack.title, download_request_id);
              if (playIntent != null)
              {
                // With the cache service bound the download is enqueued directly; otherwise a
                // DOWNLOAD intent with AUTOPLAY extras starts the service.
                if (this.mAudioCacheService != null)
                {
                  this.mAudioCacheService.enqueueDownload(selectedTrack.uri, false, true, playIntent);
                }
                else
                {
                  Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", selectedTrack.uri);

                  downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", playIntent);
                  startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              }
              else
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
          break;
        // Plain download uses the same remote, non-stream check, through the bound service or a
        // DOWNLOAD intent with AUTOPLAY false.
        case 12:
          if (this.mPlaylist != null)
          {
            AudioItem selectedTrack = this.mPlaylist.getItem(menuItemIndex);
            if ((selectedTrack != null) && (selectedTrack.isRemote()) && (!selectedTrack.type.isLiveStream()))
            {
              if (this.mAudioCacheService != null)
              {
                this.mAudioCacheService.startDownload(selectedTrack.uri, false);
              }
              else
              {
                Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", selectedTrack.uri);

                downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
          break;
        // Cancel needs the bound cache service; there is no intent fallback for it.
        case 13:
          if ((this.mPlaylist != null) && (this.mAudioCacheService != null))
          {
            AudioItem selectedTrack = this.mPlaylist.getItem(menuItemIndex);
            if (selectedTrack != null)
            {
              this.mAudioCacheService.cancelDownload(selectedTrack.uri);
            }
          }

          break;
        // Stream and play both go through playTrack, which resumes from saved progress.
        case 14:
        case 15:
          playTrack(menuItemIndex);
          getEventName();
          getActivityTitleForAnalytics();

          break;
        // Pause and stop act only on the service's current track of this playlist, and are sent as
        // intents after reactivating the service with player type 2.
        case 16:
          if ((this.mAudioService != null) && (this.mPlaylist != null) && (this.mPlaylist.isSameAs(this.mAudioService.getPlaylist())) && (this.mPlaylist.isCurrentIndex(menuItemIndex)))
          {
            this.mAudioService.playerType = 2;

            this.mAudioService.setActive(true);

            intent = new Intent(this.mAudioService.getPauseAction(), null, this, this.mAudioService.getClass());
            startService(intent);
          }
          break;
        case 17:
          if ((this.mAudioService != null) && (this.mPlaylist != null) && (this.mPlaylist.isSameAs(this.mAudioService.getPlaylist())) && (this.mPlaylist.isCurrentIndex(menuItemIndex)))
          {
            this.mAudioService.playerType = 2;

            this.mAudioService.setActive(true);

            intent = new Intent(this.mAudioService.getStopAction(), null, this, this.mAudioService.getClass());
            startService(intent);
          }
          break;
        // Rewind on the service's current track seeks to 0 and clears saved progress; on any other
        // row it only clears the saved progress. The list is redrawn when either happened.
        case 18:
          boolean refresh = false;
          if ((this.mAudioService != null) && (this.mPlaylist != null))
          {
            if ((this.mPlaylist.isSameAs(this.mAudioService.getPlaylist())) && (this.mPlaylist.isCurrentIndex(menuItemIndex)))
            {
              this.mAudioService.playerType = 2;

              this.mAudioService.setActive(true);

              this.mAudioService.seekTo(0);

              if (this.mAudioCacheService != null)
              {
                this.mAudioCacheService.setProgress(this.mPlaylist.getUri(menuItemIndex), 0);
              }

              refresh = true;
            }
            else if (this.mAudioCacheService != null)
            {
              this.mAudioCacheService.setProgress(this.mPlaylist.getUri(menuItemIndex), 0);

              refresh = true;
            }
            if (refresh)
            {
              RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }

            }

          }

          break;
        // Delete removes the cached file through the bound service or a DELETE intent naming the
        // URI.
        case 19:
          if (this.mPlaylist != null)
          {
            audioItem = this.mPlaylist.getItem(menuItemIndex);
            if (audioItem != null)
            {
              if (this.mAudioCacheService != null)
              {
                this.mAudioCacheService.deleteCache(audioItem.uri);
              }
              else
              {
                Intent deleteIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
              }
            }
          }
          break;
        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
        default:
          return super.onContextItemSelected(item);
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Receives the audio service binding, then gives the service this playlist or adopts the
   * service's matching one, starts a cache sync, runs any pending auto-play and rebuilds the menu.
   */
  private ServiceConnection mAudioConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is cast to ServiceBinder, whose serviceReference yields the AudioService
      // instance.
      Podcast_1620301732_aa32000d44.this.mAudioService = ((AudioService)((ServiceBinder)binder).serviceReference.get());

      Podcast_1620301732_aa32000d44.this.mAudioServiceBound = true;
      if ((Podcast_1620301732_aa32000d44.this.mPlaylist != null) && (Podcast_1620301732_aa32000d44.this.mAudioService != null))
      {
        Playlist currentPlaylist = Podcast_1620301732_aa32000d44.this.mAudioService.getPlaylist();
        // A service with no playlist, or an empty one, takes this screen's playlist.
        if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
        {
          Podcast_1620301732_aa32000d44.this.mAudioService.setPlaylist(Podcast_1620301732_aa32000d44.this.mPlaylist);
          Podcast_1620301732_aa32000d44.this.mAudioService.playerType = 2;
          Podcast_1620301732_aa32000d44.this.mAudioService.setActive(true);
        }
        else if (Podcast_1620301732_aa32000d44.this.mPlaylist.isSameAs(currentPlaylist))
        {
          // When the service already holds an equivalent playlist, this screen adopts that object,
          // so both share one current index and playback state, and the adapter switches to it.
          Podcast_1620301732_aa32000d44.this.mPlaylist = currentPlaylist;
          Podcast_1620301732_aa32000d44.this.mAudioService.playerType = 2;
          Podcast_1620301732_aa32000d44.this.mAudioService.setActive(true);

          EpisodeListAdapter adapter = (EpisodeListAdapter)Podcast_1620301732_aa32000d44.this.mRecyclerView.getAdapter();

          if (adapter != null){
            adapter.setPlaylist(currentPlaylist);
          }
        }
        // A new sync task is started on every connection, replacing the field's previous task.
        Podcast_1620301732_aa32000d44.this.mCacheSyncTask = Podcast_1620301732_aa32000d44.this.new CacheSyncTask();
        if (Podcast_1620301732_aa32000d44.this.mCacheSyncTask != null)
          Podcast_1620301732_aa32000d44.this.mCacheSyncTask.execute(new Void[0]);
        // Auto-play rules match refreshAdapter: a requested track plays only when the service is
        // stopped or paused on another playlist.
        if (Podcast_1620301732_aa32000d44.this.mAutoPlayTrack >= 0)
        {
          boolean samePlaylist = Podcast_1620301732_aa32000d44.this.mPlaylist.isSameAs(Podcast_1620301732_aa32000d44.this.mAudioService.getPlaylist());

          if ((Podcast_1620301732_aa32000d44.this.mAudioService.isStopped()) || ((Podcast_1620301732_aa32000d44.this.mAudioService.isPaused()) && (!samePlaylist)))
          {
            Podcast_1620301732_aa32000d44.this.playTrack(Podcast_1620301732_aa32000d44.this.mAutoPlayTrack);
          }
          Podcast_1620301732_aa32000d44.this.mAutoPlayTrack = -1;
          Podcast_1620301732_aa32000d44.this.mAutoPlayPending = false;
        }
        else if (Podcast_1620301732_aa32000d44.this.mAutoPlayPending)
        {
          Podcast_1620301732_aa32000d44.this.playTrack(0);
          Podcast_1620301732_aa32000d44.this.mAutoPlayPending = false;
        }
      }
      // Rebuilds the menu so onPrepareOptionsMenu can show the current-track item.
      supportInvalidateOptionsMenu();
    }

    // Only the bound flag is cleared; the service reference is kept until onDestroy.
    public void onServiceDisconnected(ComponentName name)
    {
      Podcast_1620301732_aa32000d44.this.mAudioServiceBound = false;
    }
  };
  /**
   * The canSet flags gate the ringtone, notification and alarm context actions; shareEnabled gates
   * the context share entry and shareMenuEnabled the toolbar share item.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotification = false;
  private boolean canSetAlarm = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private AudioCacheService mAudioCacheService;
  private boolean mAudioCacheBound;
  private boolean mAudioCacheConnecting;
  /**
   * Replaced in onStart by the player type stored in PodcastPreferences.
   */
  private PlayerType mPlaybackMode = PlayerType.STREAM;
  private boolean mTimeBlinkVisible = false;
  private int mRotation = -1;
  /**
   * Created with the activity, so posted runnables run on the main thread; lookup callbacks use it
   * to touch dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Receives the audio cache binding, selects the shared and per-screen cache files, reactivates
   * the audio service when it holds this playlist, attaches the cache to the adapter and starts a
   * cache sync.
   */
  private ServiceConnection mCacheConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      Podcast_1620301732_aa32000d44.this.mAudioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceReference.get());

      Podcast_1620301732_aa32000d44.this.mAudioCacheBound = true;
      // The shared cache file is made current and this screen's own file is preloaded; a LOADED
      // broadcast for either name triggers another sync in AudioCacheServiceReceiver.
      Podcast_1620301732_aa32000d44.this.mAudioCacheService.setCurrentFile("audio_cache.dat");
      Podcast_1620301732_aa32000d44.this.mAudioCacheService.preload("Podcast_1620301732_aa32000d44_cache.dat");

      // The service is reactivated only when it is playing this screen's playlist.
      if ((Podcast_1620301732_aa32000d44.this.mAudioService != null) && (Podcast_1620301732_aa32000d44.this.mPlaylist != null) && (Podcast_1620301732_aa32000d44.this.mPlaylist.isSameAs(Podcast_1620301732_aa32000d44.this.mAudioService.getPlaylist())))
      {
        Podcast_1620301732_aa32000d44.this.mAudioService.setActive(true);
      }

      EpisodeListAdapter adapter = (EpisodeListAdapter)Podcast_1620301732_aa32000d44.this.mRecyclerView.getAdapter();

      if (adapter != null){
        adapter.setCache(Podcast_1620301732_aa32000d44.this.mAudioCacheService);
      }
      // Starts a sync so cache states reflect files that may have appeared or vanished while
      // unbound.
      Podcast_1620301732_aa32000d44.this.mCacheSyncTask = Podcast_1620301732_aa32000d44.this.new CacheSyncTask();
      if (Podcast_1620301732_aa32000d44.this.mCacheSyncTask != null)
        Podcast_1620301732_aa32000d44.this.mCacheSyncTask.execute(new Void[0]);
    }

    // Detaches the cache from the adapter so rows stop reading it; mAudioCacheService itself is
    // cleared only in onStop.
    public void onServiceDisconnected(ComponentName name)
    {
      Podcast_1620301732_aa32000d44.this.mAudioCacheBound = false;
      Podcast_1620301732_aa32000d44.this.mCacheProvider = null;

      EpisodeListAdapter adapter = (EpisodeListAdapter)Podcast_1620301732_aa32000d44.this.mRecyclerView.getAdapter();

      if (adapter != null)
        adapter.setCache((CacheSnapshot) null);
    }
  };

  /**
   * Each run flips the current-time view between shown and hidden and then inverts
   * mTimeBlinkVisible for the next run.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    public void run() {
      if (Podcast_1620301732_aa32000d44.this.mCurrentTimeView != null)
      {
        Podcast_1620301732_aa32000d44.this.mCurrentTimeView.setVisibility(Podcast_1620301732_aa32000d44.this.mTimeBlinkVisible ? 0 : 4);
        Podcast_1620301732_aa32000d44.this.mTimeBlinkVisible = !Podcast_1620301732_aa32000d44.this.mTimeBlinkVisible;
      }
    }
  });

    private int defaultPosition = -536870913;
    private int defaultDuration = -536870913;
    /**
     * Copies the service position into the seek bar and time label, then reschedules itself one
     * second later while the service is playing, so updates stop on their own when playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (Podcast_1620301732_aa32000d44.this.mAudioService != null)
            {
                if (Podcast_1620301732_aa32000d44.this.mSeekBar != null)
                {
                    int currentTime = Podcast_1620301732_aa32000d44.this.mAudioService.getPosition();

                    // A position of -1 means none is known; the label then shows "0:00".
                    if (currentTime != -1)
                    {
                        Podcast_1620301732_aa32000d44.this.mSeekBar.setProgress(currentTime);

                        if (Podcast_1620301732_aa32000d44.this.mCurrentTimeView == null){
                            Podcast_1620301732_aa32000d44.this.mCurrentTimeView = ((TextView)Podcast_1620301732_aa32000d44.this.findViewById(R.id.time_current));}

                        if (Podcast_1620301732_aa32000d44.this.mCurrentTimeView != null)
                        {
                            Podcast_1620301732_aa32000d44.this.mCurrentTimeView.setText(TimeFormatter.formatTime(currentTime));
                        }
                    }
                    else
                    {
                        Podcast_1620301732_aa32000d44.this.mSeekBar.setProgress(currentTime);

                        if (Podcast_1620301732_aa32000d44.this.mCurrentTimeView == null)
                            Podcast_1620301732_aa32000d44.this.mCurrentTimeView = ((TextView)Podcast_1620301732_aa32000d44.this.findViewById(R.id.time_current));
                        if (Podcast_1620301732_aa32000d44.this.mCurrentTimeView != null)
                            Podcast_1620301732_aa32000d44.this.mCurrentTimeView.setText("0:00");
                    }
                    // Rescheduling goes through the seek bar, so the loop needs a non-null seek
                    // bar as well as a playing service.
                    if (Podcast_1620301732_aa32000d44.this.mAudioService.isPlaying())
                        Podcast_1620301732_aa32000d44.this.mSeekBar.postDelayed(Podcast_1620301732_aa32000d44.this.progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Shared by every setRepeatMode call.
     */
    private Toast toast = null;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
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
     * Applies playlist manager results: a loaded or expanded playlist replaces this screen's one,
     * NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.Podcast_1620301732_aa32000d44.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before mPlaylist is replaced, so it reflects whether the service held
                // the old playlist or none at all.
                boolean isCurrentPlaylist = (Podcast_1620301732_aa32000d44.this.mAudioService != null) && ((Podcast_1620301732_aa32000d44.this.mAudioService.getPlaylist() == null) || (Podcast_1620301732_aa32000d44.this.mAudioService.getPlaylist().isSameAs(Podcast_1620301732_aa32000d44.this.mPlaylist)));

                // Repeat is reset to OFF and shuffle taken from getShuffleMode, so the loaded
                // playlist does not keep the modes it was saved with.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = Podcast_1620301732_aa32000d44.this.getShuffleMode();

                Playlist playlist = Podcast_1620301732_aa32000d44_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Podcast_1620301732_aa32000d44.this.mPlaylist = playlist;
                    Podcast_1620301732_aa32000d44.this.mPlaylist.repeatMode = repeatMode;
                    Podcast_1620301732_aa32000d44.this.mPlaylist.shuffleMode = shuffleMode;
                    Podcast_1620301732_aa32000d44.this.syncServicePlaylist(Podcast_1620301732_aa32000d44.this.mPlaylist);
                    Podcast_1620301732_aa32000d44.this.refreshAdapter();
                    // The loaded playlist is written back to the JSON file right after it is
                    // installed.
                    Podcast_1620301732_aa32000d44.this.savePlaylist();
                    if (isCurrentPlaylist)
                    {
                        Podcast_1620301732_aa32000d44.this.mAudioService.setPlaylist(Podcast_1620301732_aa32000d44.this.mPlaylist);
                        Podcast_1620301732_aa32000d44.this.mAudioService.playerType = 2;
                    }
                    Podcast_1620301732_aa32000d44.this.supportInvalidateOptionsMenu();
                }
            }
            else if ("com.LanmeRo.Best.Podcast_1620301732_aa32000d44.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist was available, so it is built from resources by the manager.
                Podcast_1620301732_aa32000d44.this.expandPlaylist();
            }
            else if ("com.LanmeRo.Best.Podcast_1620301732_aa32000d44.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The expanded path mirrors the loaded one, but does not save, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean isCurrentPlaylist = (Podcast_1620301732_aa32000d44.this.mAudioService != null) && ((Podcast_1620301732_aa32000d44.this.mAudioService.getPlaylist() == null) || (Podcast_1620301732_aa32000d44.this.mAudioService.getPlaylist().isSameAs(Podcast_1620301732_aa32000d44.this.mPlaylist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = Podcast_1620301732_aa32000d44.this.getShuffleMode();

                Playlist playlist = Podcast_1620301732_aa32000d44_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Podcast_1620301732_aa32000d44.this.mPlaylist = playlist;
                    Podcast_1620301732_aa32000d44.this.mPlaylist.repeatMode = repeatMode;
                    Podcast_1620301732_aa32000d44.this.mPlaylist.shuffleMode = shuffleMode;
                    Podcast_1620301732_aa32000d44.this.syncServicePlaylist(Podcast_1620301732_aa32000d44.this.mPlaylist);
                    Podcast_1620301732_aa32000d44.this.refreshAdapter();
                    if (isCurrentPlaylist)
                    {
                        Podcast_1620301732_aa32000d44.this.mAudioService.setPlaylist(Podcast_1620301732_aa32000d44.this.mPlaylist);
                        Podcast_1620301732_aa32000d44.this.mAudioService.playerType = 2;
                    }
                    Podcast_1620301732_aa32000d44.this.supportInvalidateOptionsMenu();
                }

                // The spinner stops even if no playlist came back.
                Podcast_1620301732_aa32000d44.this.stopRefreshSpinner();
            }
            else if ("com.LanmeRo.Best.Podcast_1620301732_aa32000d44.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.LanmeRo.Best.Podcast_1620301732_aa32000d44.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is turned into a PlaylistStatus with valueOf, which throws for a
                // name that is not one of its constants.
                String statusText = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");

                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            Podcast_1620301732_aa32000d44.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies cache service events: status changes redraw the list, a reloaded cache file triggers
     * a sync, a deletion inside this playlist and any error message are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Status changes redraw every row because any row's download or play state may have
            // changed.
            if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = Podcast_1620301732_aa32000d44.this.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (Podcast_1620301732_aa32000d44.this.mPlaylist != null))
                {
                    Podcast_1620301732_aa32000d44.this.mPlaylist.indexOfUri(fromUri);
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (Podcast_1620301732_aa32000d44.this.mPlaylist != null))
                {
                    Podcast_1620301732_aa32000d44.this.mPlaylist.indexOfUri(fromUri);
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                // The deletion toast appears only for URIs that belong to this playlist.
                if ((fromUri != null) && (fromUri.length() > 0) && (Podcast_1620301732_aa32000d44.this.mPlaylist != null) && (Podcast_1620301732_aa32000d44.this.mPlaylist.indexOfUri(fromUri) != -1))
                {
                    Toast.makeText(Podcast_1620301732_aa32000d44.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action))
            {
                // Only this screen's two cache files trigger a sync and redraw.
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                if ((filename != null) && ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast_1620301732_aa32000d44_cache.dat"))))
                {
                    Podcast_1620301732_aa32000d44.this.mCacheSyncTask = Podcast_1620301732_aa32000d44.this.new CacheSyncTask();
                    if (Podcast_1620301732_aa32000d44.this.mCacheSyncTask != null)
                        Podcast_1620301732_aa32000d44.this.mCacheSyncTask.execute(new Void[0]);
                    RecyclerView.Adapter adapter = Podcast_1620301732_aa32000d44.this.mRecyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action))
            {
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action))
            {
                // Errors with empty or null messages are not shown.
                String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0))
                    Toast.makeText(Podcast_1620301732_aa32000d44.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Walks the playlist in the background, aligning each cache entry with its file on storage and
     * with the audio service's playback state, and reports whether anything changed; onPostExecute
     * redraws the list only if so and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheSyncTask()
        {
        }

        protected void onCancelled()
        {
        }

        /**
         * A cancelled task does not touch the list, since onStop may already have detached the
         * cache.
         */
        protected void onPostExecute(Boolean changed)
        {
            if (!isCancelled())
            {
                if ((changed) && (Podcast_1620301732_aa32000d44.this.mRecyclerView != null))
                {
                    RecyclerView.Adapter adapter = Podcast_1620301732_aa32000d44.this.mRecyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Reads the activity's playlist and service fields from the background thread, taking the
         * cache service once into a local so a later null assignment does not affect this run.
         */
        protected Boolean doInBackground(Void[] params)
        {
            boolean changed = false;
            // With no playlist or cache the loop is skipped and false is returned.
            AudioCacheService cache = Podcast_1620301732_aa32000d44.this.mAudioCacheService;

            if ((Podcast_1620301732_aa32000d44.this.mPlaylist != null) && (cache != null))
            {
                boolean isExternalStorageMounted = StorageUtils.isExternalStorageAvailable();

                boolean downloadingAvailable = StorageUtils.canDownload();
                int trackIndex;
                AudioItem audioItem;
                String mediaFileUri;
                boolean isCurrentTrack;
                CacheItem cacheItem;
                CacheItem.CacheState state;
                // With an audio service the playback states are reconciled too; without one only
                // the file checks below run.
                if (Podcast_1620301732_aa32000d44.this.mAudioService != null)
                {
                    boolean samePlaylist = Podcast_1620301732_aa32000d44.this.mPlaylist.isSameAs(Podcast_1620301732_aa32000d44.this.mAudioService.getPlaylist());

                    // isCurrentTrack is only used together with samePlaylist, so its value for
                    // another playlist's items does not affect the result.
                    AudioItem currentTrack = samePlaylist ? Podcast_1620301732_aa32000d44.this.mAudioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = Podcast_1620301732_aa32000d44.this.mPlaylist.size();

                    // The loop checks isCancelled on every step so a cancel from onStop ends it
                    // early.
                    for (trackIndex = 0; (trackIndex < numTracks) && (!isCancelled()); trackIndex++)
                    {
                        audioItem = Podcast_1620301732_aa32000d44.this.mPlaylist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            mediaFileUri = audioItem.uri;
                            isCurrentTrack = audioItem.isSameAs(currentTrack);
                            // Retained entries whose file has gone lose their retained flag;
                            // downloaded entries not yet retained become retained when the file
                            // exists, or fall back to NONE when it does not.
                            if (cache.isCached(mediaFileUri))
                            {
                                cacheItem = cache.getCacheItem(mediaFileUri);
                                if (cacheItem.retained)
                                {
                                    boolean mediaFileExists = (isExternalStorageMounted) && (Podcast_1620301732_aa32000d44.this.cachedFileExists(cache, cacheItem.fileName));
                                    if (!mediaFileExists)
                                    {
                                        cache.setRetained(mediaFileUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean mediaFileExists = (isExternalStorageMounted) && (Podcast_1620301732_aa32000d44.this.cachedFileExists(cache, cacheItem.fileName));
                                    if (mediaFileExists)
                                    {
                                        cache.setRetained(mediaFileUri, true);
                                    }
                                    else
                                    {
                                        cache.setStatus(mediaFileUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued items start downloading when downloading is possible,
                                // only for remote non-stream items; a PLAYING or STREAMING state
                                // on a track that is not the service's current one is reset to
                                // STOPPED.
                                state = cacheItem.state;
                                if ((downloadingAvailable) && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if ((audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
                                    {
                                        cache.startDownload(audioItem.uri, false);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrentTrack)))
                                {
                                    cache.setStatus(mediaFileUri, CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match what the service reports.
                            if ((samePlaylist) && (isCurrentTrack))
                            {
                                if (Podcast_1620301732_aa32000d44.this.mAudioService.isPlaying())
                                {
                                    if (Podcast_1620301732_aa32000d44.this.mAudioService.isStreaming())
                                    {
                                        cache.setStatus(mediaFileUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cache.setStatus(mediaFileUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (Podcast_1620301732_aa32000d44.this.mAudioService.isPaused())
                                {
                                    cache.setStatus(mediaFileUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the retained and downloaded file checks run, so no
                    // playback state is changed.
                    int numTracks = Podcast_1620301732_aa32000d44.this.mPlaylist.size();
                    for (trackIndex = 0; (trackIndex < numTracks) && (!isCancelled()); trackIndex++)
                    {
                        audioItem = Podcast_1620301732_aa32000d44.this.mPlaylist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            mediaFileUri = audioItem.uri;
                            if (cache.isCached(mediaFileUri))
                            {
                                cacheItem = cache.getCacheItem(mediaFileUri);
                                if (cacheItem.retained)
                                {
                                    boolean mediaFileExists = (isExternalStorageMounted) && (Podcast_1620301732_aa32000d44.this.cachedFileExists(cache, cacheItem.fileName));
                                    if (!mediaFileExists)
                                    {
                                        cache.setRetained(mediaFileUri, false);
                                        changed = true; }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean mediaFileExists = (isExternalStorageMounted) && (Podcast_1620301732_aa32000d44.this.cachedFileExists(cache, cacheItem.fileName));
                                    if (mediaFileExists)
                                    {
                                        cache.setRetained(mediaFileUri, true);
                                    }
                                    else
                                    {
                                        cache.setStatus(mediaFileUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (Podcast_1620301732_aa32000d44.this.mPlaylist != null)
            {
                AudioCacheService cacheService = Podcast_1620301732_aa32000d44.this.mAudioCacheService;
            }

            return Boolean.valueOf(changed);
        }
    }

    /**
     * Applies audio service events to this screen: state changes redraw the list, position changes
     * update the seek bar and time label, and error messages replace the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();


            // Broadcasts about another playlist are ignored, so this screen only reacts to its own
            // playback.
            if (!Podcast_1620301732_aa32000d44.this.isCurrentPlaylistPlaying())
            {
                return;
            }
            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = Podcast_1620301732_aa32000d44.this.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are applied only while the seek bar reference exists; onStop
                // clears it.
                if (Podcast_1620301732_aa32000d44.this.mSeekBar != null)
                {
                    int currentTime = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);

                    Podcast_1620301732_aa32000d44.this.mSeekBar.setProgress(currentTime);

                    if (Podcast_1620301732_aa32000d44.this.mCurrentTimeView == null)
                        Podcast_1620301732_aa32000d44.this.mCurrentTimeView = ((TextView)Podcast_1620301732_aa32000d44.this.findViewById(R.id.time_current));
                    if (Podcast_1620301732_aa32000d44.this.mCurrentTimeView != null)
                    {
                        Podcast_1620301732_aa32000d44.this.mCurrentTimeView.setText(TimeFormatter.formatTime(currentTime));
                    }
                }
            }
            else {
                if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                }
                else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action))
                {
                    // The error text is stored through setTitleText, so it is also saved and
                    // restored with the screen's state.
                    String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        Podcast_1620301732_aa32000d44.this.setTitleText(errorMessage);
                    }
                }
            }
        }
    }
}

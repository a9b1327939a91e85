package com.LanmeRo.Best;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player service. It holds one playlist and plays its tracks with a MediaPlayer: an asset
 * item from the playlist's folder in the assets, a remote item from its downloaded file when
 * AudioCacheService holds one, otherwise by streaming its uri. When a track ends it moves on by
 * the playlist's shuffle and repeat modes. Screens bind to it (START), send it PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS, and hear STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED and ERROR as local broadcasts.
 */
public class AudioService extends Service
  implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
  MediaPlayer.OnErrorListener
{
  public enum PlaybackState {
    Playing, Paused, Preparing, Stopped
  }

  static final String ACTION_START = "com.LanmeRo.Best.audio.action.START";
  static final String ACTION_PLAY = "com.LanmeRo.Best.audio.action.PLAY";
  static final String ACTION_PAUSE = "com.LanmeRo.Best.audio.action.PAUSE";
  static final String ACTION_STOP = "com.LanmeRo.Best.audio.action.STOP";
  static final String ACTION_NEXT = "com.LanmeRo.Best.audio.action.NEXT";
  static final String ACTION_PREVIOUS = "com.LanmeRo.Best.audio.action.PREVIOUS";

  static final String BROADCAST_STATE_CHANGED = "com.LanmeRo.Best.broadcast.STATE_CHANGED";
  static final String BROADCAST_POSITION_CHANGED = "com.LanmeRo.Best.broadcast.POSITION_CHANGED";
  static final String BROADCAST_TRACK_CHANGED = "com.LanmeRo.Best.broadcast.TRACK_CHANGED";
  static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
    "com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED";
  static final String BROADCAST_ERROR = "com.LanmeRo.Best.broadcast.ERROR";

  static final String EXTRA_TRACK_INDEX = "com.LanmeRo.Best.extra.TRACK_INDEX";
  static final String EXTRA_PLAYER_TYPE = "com.LanmeRo.Best.extra.PLAYER_TYPE";
  static final String EXTRA_SEEK_TO = "com.LanmeRo.Best.extra.SEEK_TO";
  static final String EXTRA_SEEK_POSITION = "com.LanmeRo.Best.extra.SEEK_POSITION";
  static final String EXTRA_STATE = "com.LanmeRo.Best.extra.STATE";
  static final String EXTRA_CURRENT_ITEM = "com.LanmeRo.Best.extra.CURRENT_ITEM";
  static final String EXTRA_FILE = "com.LanmeRo.Best.extra.FILE";
  static final String EXTRA_ERROR_MESSAGE = "com.LanmeRo.Best.extra.ERROR_MESSAGE";
  static final String EXTRA_TITLE = "com.LanmeRo.Best.extra.TITLE";
  static final String EXTRA_PLAYLIST_ID = "com.LanmeRo.Best.extra.PLAYLIST_ID";
  static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT";

  private static final long POSITION_INTERVAL_MILLIS = 1000;

  /** The running service, for the playlist managers' static calls. Main thread only. */
  private static AudioService instance;

  /** The kind of player the screens asked for; they always use 2 and filter broadcasts on it. */
  public int playerType;
  /** The same value getState() returns. */
  public PlaybackState state = PlaybackState.Stopped;
  /** The playlist index of the track in the player, -1 for none. */
  public int trackIndex = -1;

  private Playlist playlist;
  private AudioItem currentItem;
  private MediaPlayer player;
  private boolean prepared;
  private boolean streaming;
  private boolean playWhenPrepared;
  private int pendingSeek;
  private boolean active;
  private String title;

  /** A PLAY that waits for its playlist to be loaded (index, seek, playlist id). */
  private boolean waitingForPlaylist;
  private int waitingIndex;
  private int waitingSeek;
  private String waitingPlaylistId;

  private AudioCacheService audioCacheService;
  private LocalBroadcastManager localBroadcastManager;
  private final Handler handler = new Handler(Looper.getMainLooper());

  private final Runnable positionUpdater = new Runnable() {
    @Override public void run() {
      broadcastPosition();
      if (state == PlaybackState.Playing)
        handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
    }
  };

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder binder) {
      if (binder instanceof ServiceBinder)
        audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
    }

    @Override public void onServiceDisconnected(ComponentName name) {
      audioCacheService = null;
    }
  };

  /** A playlist manager loaded a fresh playlist (called on its worker thread). */
  public static void onPlaylistLoaded(final Playlist loaded) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run() {
        if (null != instance)
          instance.offerPlaylist(loaded, true);
      }
    });
  }

  /** A playlist manager expanded this base playlist (called on its worker thread). */
  public static void onPlaylistExpanded(final Playlist base) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run() {
        if (null != instance)
          instance.offerPlaylist(base, false);
      }
    });
  }

  /**
   * A PLAY waiting for this playlist gets it and starts; otherwise the playlist is taken when the
   * service has none, or when it is the same playlist and nothing plays.
   */
  private void offerPlaylist(Playlist offered, boolean loaded) {
    if (null == offered)
      return;
    if (loaded && waitingForPlaylist
      && ((waitingPlaylistId == null) || waitingPlaylistId.equals(offered.id)))
    {
      waitingForPlaylist = false;
      setPlaylist(offered);
      play(waitingIndex < 0 ? offered.getCurrentIndex() : waitingIndex, waitingSeek);
    } else if ((null == playlist) || (playlist.size() == 0)
      || (playlist.isSameAs(offered) && (state == PlaybackState.Stopped)))
    {
      setPlaylist(offered);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // Flag 0: the cache service is used while the screens keep it running, never started here.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
  }

  @Override
  public IBinder onBind(Intent intent) {
    if ((intent != null) && ACTION_START.equals(intent.getAction()))
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = (intent == null) ? null : intent.getAction();
    if (ACTION_PLAY.equals(action))
      onPlayRequest(intent);
    else if (ACTION_PAUSE.equals(action))
      pause();
    else if (ACTION_STOP.equals(action)) {
      stopPlayback();
      stopSelf();
    } else if (ACTION_NEXT.equals(action)) {
      if ((null != playlist) && playlist.advance(Playlist.AdvanceReason.MANUAL))
        play(playlist.getCurrentIndex(), 0);
    } else if (ACTION_PREVIOUS.equals(action)) {
      if ((null != playlist) && playlist.previous())
        play(playlist.getCurrentIndex(), 0);
    } else if (ACTION_START.equals(action))
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    handler.removeCallbacks(positionUpdater);
    unbindService(cacheConnection);
    if (instance == this)
      instance = null;
    super.onDestroy();
  }

  /**
   * PLAY: a track of another (or no) playlist waits for PLAYLIST_LOAD_INTENT's load; the paused
   * current track resumes; any other track starts at SEEK_TO.
   */
  private void onPlayRequest(Intent intent) {
    playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
    int seek = intent.getIntExtra(EXTRA_SEEK_TO, 0);
    String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    if (intent.hasExtra(EXTRA_TITLE))
      title = intent.getStringExtra(EXTRA_TITLE);
    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
    boolean otherPlaylist = (null == playlist) || (playlist.size() == 0)
      || ((playlistId != null) && !playlistId.equals(playlist.id));
    if (otherPlaylist && (null != loadIntent)) {
      waitingForPlaylist = true;
      waitingIndex = index;
      waitingSeek = seek;
      waitingPlaylistId = playlistId;
      try {
        loadIntent.send();
      } catch (PendingIntent.CanceledException e) {
        waitingForPlaylist = false;
        broadcastError(getString(R.string.error_no_playlist));
      }
      return;
    }
    if (null == playlist) {
      broadcastError(getString(R.string.error_no_playlist));
      return;
    }
    if (index < 0)
      index = playlist.getCurrentIndex();
    boolean sameTrack = (index == trackIndex) && (null != player) && playlist.isValidIndex(index)
      && playlist.getItem(index).isSameAs(currentItem);
    if (sameTrack && (state == PlaybackState.Paused)) {
      if (seek > 0)
        player.seekTo(seek);
      player.start();
      setState(PlaybackState.Playing);
    } else if (sameTrack && (state == PlaybackState.Preparing))
      playWhenPrepared = true;
    else if (!sameTrack || (state != PlaybackState.Playing))
      play(index, seek);
  }

  private void play(int index, int seek) {
    releasePlayer();
    if ((null == playlist) || !playlist.isValidIndex(index)) {
      setState(PlaybackState.Stopped);
      broadcastError(getString(R.string.error_track_not_found));
      return;
    }
    AudioItem item = playlist.getItem(index);
    playlist.setCurrentIndex(index);
    trackIndex = index;
    currentItem = item;
    broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
    broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
    if (item.isRestricted() || item.isPlaceholder()) {
      setState(PlaybackState.Stopped);
      broadcastError(getString(R.string.error_track_not_found));
      return;
    }
    player = new MediaPlayer();
    player.setAudioAttributes(new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA)
      .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
      .build());
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      String cachedPath = cachedPath(item);
      streaming = false;
      if (item.isAsset()) {
        String folder = playlist.folder;
        String path = ((folder == null) || (folder.length() == 0)) ? item.uri : folder + "/" + item.uri;
        AssetFileDescriptor afd = getAssets().openFd(path);
        try {
          player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
          afd.close();
        }
      } else if (null != cachedPath)
        player.setDataSource(cachedPath);
      else {
        streaming = item.isRemote();
        player.setDataSource(this, Uri.parse(item.uri));
      }
    } catch (IOException | RuntimeException e) {
      releasePlayer();
      setState(PlaybackState.Stopped);
      broadcastError(getString(R.string.error_track_file_not_found));
      return;
    }
    pendingSeek = seek;
    playWhenPrepared = true;
    setState(PlaybackState.Preparing);
    player.prepareAsync();
  }

  /** The downloaded file of a remote item, if the cache service says it holds one. */
  private String cachedPath(AudioItem item) {
    if (!item.isRemote() || item.isLiveStream() || (null == audioCacheService)
      || !audioCacheService.isCached(item.uri))
      return null;
    String path = audioCacheService.getFilePath(item.uri);
    return ((path != null) && new File(path).exists()) ? path : null;
  }

  private void pause() {
    if ((null != player) && (state == PlaybackState.Playing)) {
      player.pause();
      setState(PlaybackState.Paused);
      broadcastPosition();
    } else if (state == PlaybackState.Preparing)
      playWhenPrepared = false;
  }

  private void stopPlayback() {
    releasePlayer();
    setState(PlaybackState.Stopped);
  }

  private void releasePlayer() {
    handler.removeCallbacks(positionUpdater);
    if (null != player) {
      player.release();
      player = null;
    }
    prepared = false;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    if (pendingSeek > 0)
      mp.seekTo(pendingSeek);
    pendingSeek = 0;
    if (playWhenPrepared) {
      mp.start();
      setState(PlaybackState.Playing);
    } else
      setState(PlaybackState.Paused);
  }

  /** The next track by the playlist's modes; at the end with repeat off, the player stops. */
  @Override
  public void onCompletion(MediaPlayer mp) {
    if ((null != playlist) && playlist.isValidIndex(trackIndex)) {
      playlist.setCurrentIndex(trackIndex);
      if (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
        play(playlist.getCurrentIndex(), 0);
        return;
      }
    }
    stopPlayback();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    stopPlayback();
    broadcastError("MediaPlayer error " + what + " (" + extra + ")");
    return true;
  }

  private void setState(PlaybackState newState) {
    state = newState;
    if (null != playlist)
      playlist.playbackState = newState;
    broadcast(new Intent(BROADCAST_STATE_CHANGED)
      .putExtra(EXTRA_STATE, newState.name())
      .putExtra(EXTRA_CURRENT_ITEM, getCurrentItem()));
    handler.removeCallbacks(positionUpdater);
    if (newState == PlaybackState.Playing)
      handler.post(positionUpdater);
  }

  private void broadcastPosition() {
    broadcast(new Intent(BROADCAST_POSITION_CHANGED)
      .putExtra(EXTRA_SEEK_POSITION, getPosition())
      .putExtra(EXTRA_FILE, getCurrentItem().uri));
  }

  private void broadcastError(String message) {
    broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
  }

  private void broadcast(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    localBroadcastManager.sendBroadcast(intent);
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /** Takes the playlist; a track already in the player keeps playing and is looked up in it. */
  public void setPlaylist(Playlist newPlaylist) {
    if (newPlaylist == playlist)
      return;
    playlist = newPlaylist;
    if (null == playlist)
      trackIndex = -1;
    else {
      trackIndex = (null == currentItem) ? -1 : playlist.indexOf(currentItem);
      if (trackIndex >= 0)
        playlist.setCurrentIndex(trackIndex);
      playlist.playbackState = state;
    }
  }

  /** Set by the screens right after setPlaylist; no effect on playback. */
  public void setActive(boolean active) {
    this.active = active;
  }

  public int getPlayerType() {
    return playerType;
  }

  public PlaybackState getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  public boolean isPreparing() {
    return state == PlaybackState.Preparing;
  }

  /** A track is in the player (not Stopped). */
  public boolean isActive() {
    return state != PlaybackState.Stopped;
  }

  /** The player has its media and knows the duration. */
  public boolean isPrepared() {
    return (null != player) && prepared;
  }

  /** Milliseconds; 0 before the player is prepared. */
  public int getDuration() {
    return isPrepared() ? player.getDuration() : 0;
  }

  /** Milliseconds; 0 before the player is prepared. */
  public int getPosition() {
    return isPrepared() ? player.getCurrentPosition() : 0;
  }

  public void seekTo(int position) {
    if (isPrepared()) {
      player.seekTo(position);
      broadcastPosition();
    } else if (state == PlaybackState.Preparing)
      pendingSeek = position;
  }

  /** The track in the player, or AudioItem.empty(); never null. */
  public AudioItem getCurrentItem() {
    return (null != currentItem) ? currentItem : AudioItem.empty();
  }

  public boolean hasTrack() {
    return (null != currentItem) && (state != PlaybackState.Stopped);
  }

  /** The title of the track in the player, or "No track". */
  public String getNowPlayingText() {
    if (!hasTrack())
      return getString(R.string.no_track);
    if ((currentItem.title != null) && (currentItem.title.length() > 0))
      return currentItem.title;
    return ((title != null) && (title.length() > 0)) ? title : currentItem.uri;
  }

  /** The track plays from its remote uri, not from a file here. */
  public boolean isStreaming() {
    return streaming && (state != PlaybackState.Stopped);
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    if (null != playlist)
      playlist.repeatMode = mode;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return (null != playlist) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
  }
}

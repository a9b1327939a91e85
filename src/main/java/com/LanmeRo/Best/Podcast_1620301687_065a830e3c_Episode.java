/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stream, download,
 * cancel, delete, rewind and share it. onStart binds to AudioService for playback and to
 * AudioCacheService for download and progress state, and registers three local broadcast
 * receivers; onStop undoes all of it and clears the service fields. loadTrack fills the episode
 * views from the shared playlist and trackIndex fields and then pulls state from whichever
 * services are bound. The receivers push later changes into the seek bar, status text, play/pause
 * buttons and menu items, and most of them act only for the episode whose URI equals
 * getCurrentFile(). Either service field can be null at any moment, so most paths test it first.
 */
package com.LanmeRo.Best;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

/**
 * Episode Player
 */
public class Podcast_1620301687_065a830e3c_Episode extends AndromoActivity
{
	/**
	 * Turns cache service broadcasts into status text, menu visibility and saved progress for the
	 * episode on screen. Its handlers run on the main thread through LocalBroadcastManager, so
	 * they may touch views directly. Every branch apart from LOADED first checks the broadcast's
	 * URI or file against getCurrentFile(), so a broadcast about another episode of the same
	 * playlist changes nothing here.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive( Context context, Intent intent )
	    {
	        String action = intent.getAction();
	        
	        // LOADED is keyed by cache file name rather than by episode URI. The two accepted
	        // names are the ones this activity passes to setCurrentFile and preload when the cache
	        // service connects and in onStart, so any other cache file loading is ignored.
	        if ( "com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals( action ) )
	        {
	            String fileName = intent.getStringExtra( "com.LanmeRo.Best.extra.FILENAME" );
	            
	            if ( fileName != null && ( fileName.equals( "audio_cache.dat" ) || fileName.equals( "Podcast_1620301687_065a830e3c_cache.dat" ) ) )
	            {
	                updateMenuItems();
	            }
	        }
	        else if ( "com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals( action ) )
	        {
	            String fromUri = intent.getStringExtra( "com.LanmeRo.Best.extra.FROM_URI" );
	            
	            // A null or empty URI never matches, and a URI for a different track is dropped.
	            // Example: with trackIndex 2 on screen, a DOWNLOADING broadcast for playlist item
	            // 0 leaves the menu as it is.
	            if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() ) )
	            {
	                updateMenuItems();
	            }
	        }
	        else if ( "com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals( action ) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) )
	        {
	            String fromUri = intent.getStringExtra( "com.LanmeRo.Best.extra.FROM_URI" );
	            
	            if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() ) )
	            {
	                // The download bar is hidden and the menu is rebuilt first, so Download is
	                // replaced by Delete as soon as the file is in the cache. ALREADY_IN_CACHE
	                // shares this branch because the end state is the same.
	                hideDownloadProgress();
	                updateMenuItems();
	                
	                // The label is set before the service check below, so the screen still reads
	                // DOWNLOADED even when the cache service or playlist is unavailable and
	                // nothing can be stored.
	                setStatus( CacheItem.CacheState.DOWNLOADED );
	                
	                // Save the playback position along with the new status
	                
	                if ( audioCacheService != null && playlist != null )
	                {
	                    // The position is read only when the audio service is on this same
	                    // playlist and track. That way a position belonging to some other track is
	                    // never stored under this episode's URI.
	                    int position = -1;
	                    
	                    if ( isPlayingCurrentTrack() )
	                        position = audioService.getPosition();
	                    
	                    // -1 is used here to mean "the audio service is not on this track", not a real position.
	                    // In that case only the DOWNLOADED status is stored, and any previously
	                    // saved progress is left as it was.
	                    if ( position != -1 )
	                        audioCacheService.setProgressAndStatus( fromUri, position, CacheItem.CacheState.DOWNLOADED );
	                    else
	                        audioCacheService.setStatus( fromUri, CacheItem.CacheState.DOWNLOADED );
	                }
	            }
	        }
	        else if ( "com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals( action ) )
	        {
	            String fromUri = intent.getStringExtra( "com.LanmeRo.Best.extra.FROM_URI" );
	            
	            if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() ) )
	            {
	                // The deletion notice takes the place of the status label. The runnable below
	                // puts a real status back after 4500 ms, and the toast further down appears
	                // either way.
	                showStatusMessage( context.getString( R.string.status_deleted ) );
	                
	                // Show old status after a few seconds
	                
	                if ( handler != null )
	                {
        	            handler.postDelayed( new Runnable()
        	            {
                            @Override
                            public void run()
                            {
                                // The service fields are read when the runnable fires, not when it
                                // is posted, so a service unbound in the meantime counts as null.
                                // A live playing or paused state from the audio service wins over
                                // the cache's stored status. When both services are null, only the
                                // menu items are refreshed.
                                if ( audioService != null )
                                {
                                    if ( audioService.isPlaying() )
                                        setStatus( CacheItem.CacheState.PLAYING );
                                    else if ( audioService.isPaused() )
                                        setStatus( CacheItem.CacheState.PAUSED );
                                    else if ( audioCacheService != null )
                                        setStatus( audioCacheService.getStatus( getCurrentFile() ) );
                                }
                                else if ( audioCacheService != null )
                                {
                                    setStatus( audioCacheService.getStatus( getCurrentFile() ) );
                                }

                                updateMenuItems();
                            }
        	            }, 4500 );
	                }
                    
    	            Toast.makeText( Podcast_1620301687_065a830e3c_Episode.this, context.getString( R.string.downloaded_file_deleted ), Toast.LENGTH_LONG ).show();
	            }
	        }
	        else if ( "com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals( action ) )
	        {
	            String fromUri = intent.getStringExtra( "com.LanmeRo.Best.extra.FROM_URI" );
	            
	            if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() ) )
	            {
	                // A cancelled cache download shows the CANCELLED label and recomputes the
	                // menu, which brings Download back in place of Cancel.
	                setStatus( CacheItem.CacheState.CANCELLED );
	                updateMenuItems();
	            }
	        }
	        else if ( "com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals( action ) )
	        {
	            String fromUri = intent.getStringExtra( "com.LanmeRo.Best.extra.FROM_URI" );
	            
	            if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() ) )
	            {
	                String message = intent.getStringExtra( "com.LanmeRo.Best.extra.ERROR_MESSAGE" );
	                
	                // An error that carries text shows that text inside the error_message format.
	                // An error without text falls back to the generic ERROR label. The menu is
	                // refreshed in both cases.
	                if ( message != null && message.length() > 0 )
	                {
	                    showStatusMessage( context.getString( R.string.error_message, message ) );
	                }
	                else
	                {                
	                    setStatus( CacheItem.CacheState.ERROR );
	                }
                    
	                updateMenuItems();
	            }
	        }
            else if ( "com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals( action ) )
            {
                // STATUS_CHANGE uses the FILE extra, not FROM_URI, but compares it against the
                // current episode URI in the same way.
                String file = intent.getStringExtra( "com.LanmeRo.Best.extra.FILE" );
                
                if ( file != null && file.length() > 0 && file.equals( getCurrentFile() ) )
                {
                    String statusName = intent.getStringExtra( "com.LanmeRo.Best.extra.STATUS" );
                    
                    if ( statusName != null )
                    {                
                        // The STATUS extra must be exactly the name of a CacheState constant.
                        // valueOf throws IllegalArgumentException for any other string, and a
                        // missing extra skips the branch.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf( statusName );
                        setStatus( status );

                        updateMenuItems();
                    }
                }
            }
	    }
	}
	
	/**
	 * Mirrors playback service broadcasts into the controls. STATE_CHANGED updates buttons,
	 * blinking and status. POSITION_CHANGED moves the seek bar and saves progress. TRACK_CHANGED
	 * makes the page follow the service to another track of the same playlist. ERROR shows the
	 * error label.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive( Context context, Intent intent )
	    {
	        String action = intent.getAction();
	        
	        if ( "com.LanmeRo.Best.broadcast.STATE_CHANGED".equals( action ) )
	        {
	            String stateName = intent.getStringExtra( "com.LanmeRo.Best.extra.STATE" );
	        
	            // Player type 2 is the value this activity itself sends in its PLAY and START
	            // intents and writes to audioService.playerType. A missing extra reads as 0 and
	            // never matches.
	            int playerType = intent.getIntExtra( "com.LanmeRo.Best.extra.PLAYER_TYPE", 0 );
	            AudioItem item = (AudioItem) intent.getParcelableExtra( "com.LanmeRo.Best.extra.CURRENT_ITEM" );
	            
	            // The state is applied only when the broadcast is for this activity's player type,
	            // the playlist's current index is the displayed track, and the broadcast item is
	            // that same playlist item. In every other case the else branch resets the seek bar
	            // and shows the play button, so this page never shows progress for audio it isn't
	            // playing.
	            if ( playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs( playlist.getCurrentItem() ) )
	            {
	                // The STATE extra must name a PlaybackState constant. A missing or unknown
	                // name makes valueOf throw.
	                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );

	                // The pause button is shown only in the Playing state; Paused, Stopped and
	                // Preparing all show the play button.
	                updatePlayButtons( state == AudioService.PlaybackState.Playing );
	                
	                // updateSeekBar re-reads duration and position and starts the one-second
	                // progressUpdater. resolveCacheStatus lets a cache status such as STREAMING or
	                // DOWNLOADED take the place of PLAYING. The PLAYING label is used only when
	                // the cache reports NONE or is unbound.
	                if ( state == AudioService.PlaybackState.Playing )
	                {
	                    updateSeekBar();
	                    stopBlinking();
	                    
	                    String file = getCurrentFile();
	                    
	                    setStatus( resolveCacheStatus( file, CacheItem.CacheState.PLAYING ) );
	                }
	                else if ( state == AudioService.PlaybackState.Paused )
	                {
	                    // While paused, the current-time text blinks through blinkTimer. The
	                    // Playing, Stopped and Preparing branches all stop the blinking and leave
	                    // the text visible.
	                    startBlinking();
	                    setStatus( CacheItem.CacheState.PAUSED );
	                }
	                else if ( state == AudioService.PlaybackState.Stopped )
	                {
	                    // On stop the bar and clock go back to 0 and "0:00". The label prefers the
	                    // cache status, so a downloaded episode still reads as downloaded after
	                    // playback stops.
	                    resetProgress();
	                    stopBlinking();

	                    String file = getCurrentFile();
	                    
	                    setStatus( resolveCacheStatus( file, CacheItem.CacheState.STOPPED ) );
	                }
	                else if ( state == AudioService.PlaybackState.Preparing )
	                {
	                    // The buffering message appears only for a remote item that the cache
	                    // can't yet serve. Local, asset and cached items keep whatever label is
	                    // already shown while the player prepares.
	                    stopBlinking();
	                    
	                    if ( playlist != null )
	                    {
	                        AudioItem playlistItem = playlist.getItem( trackIndex );
	                        
	                        if ( playlistItem != null )
	                        {
    	                        if ( playlistItem.isRemote() && ( audioCacheService == null || !audioCacheService.isAvailable( playlistItem.uri ) ) )
    	                            showStatusMessage( getString( R.string.buffering ) );
	                        }
	                    }
	                }
	                
	                // The go-to-current-track menu item is re-evaluated only on Playing, because a
	                // new track starting is what can move the playlist's current index away from
	                // the displayed one.
	                if ( state == AudioService.PlaybackState.Playing )
	                    updateGotoItem();
	            }
	            else
	            {
        	        resetProgress();
                    updatePlayButtons( false );
                    stopBlinking();
	            }
	        }
	        else if ( "com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals( action ) )
	        {
	            // Has the audio position changed ? If so, update the seek bar for the currently playing
	            // track, and save the current position so we can continue play at this point again later
	            
	            String file = intent.getStringExtra( "com.LanmeRo.Best.extra.FILE" );
	            
	            // isCurrentFile applies the same non-empty, equal-URI test as the cache receiver.
	            // The position is written to the cache on each broadcast, so restoreProgress can
	            // put the bar back at this point the next time the episode is opened.
	            if ( isCurrentFile( file ) )
	            {
                    int progress = intent.getIntExtra( "com.LanmeRo.Best.extra.SEEK_POSITION", 0 );

                    // getSeekBar looks the view up again after onStop has cleared it. The time
                    // label is updated only when a seek bar exists, but the progress is still
                    // saved without one.
                    if ( getSeekBar() != null )
                    {
                        seekBar.setProgress( progress );
                        setCurrentTime( TimeFormatter.formatTime( progress ) );
                    }
                    
                    if ( audioCacheService != null )
                        audioCacheService.setProgress( file, progress );
	            }
	        }
	        else if ( "com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
	        {
	            // Has the audio text changed ?
	        }
	        else if ( "com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals( action ) )
	        {
	            // Has the track changed ?
	            
	            int trackIndex = intent.getIntExtra( "com.LanmeRo.Best.extra.TRACK_INDEX", -1 );
	            
	            // The local trackIndex shadows the field, which is why the field is reached
	            // through the outer-class this. The page follows the service only while it plays
	            // this activity's playlist. A missing extra gives -1, which is passed to
	            // loadTrack, and loadTrack changes nothing unless playlist.getItem returns an item
	            // for that index.
	            if ( trackIndex != Podcast_1620301687_065a830e3c_Episode.this.trackIndex && isPlaylistActive() )
	                loadTrack( trackIndex );
	        }
	        else if ( "com.LanmeRo.Best.broadcast.ERROR".equals( action ) )
	        {
	            // An error occurred during playback
	            
	            if ( audioService != null )
	            {                   
	                // Playback errors are not checked against the displayed track. Any error shows
	                // the ERROR label, as long as the audio service is bound.
	                setStatus( CacheItem.CacheState.ERROR );
	            }
	        }
	    }
	}

    /**
     * One shared instance lives in pauseClickListener. updatePlayButtons attaches it to the
     * buttons container while playing, and onCreate attaches it to the pause button.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick( View v )
        {
            pausePlayback();
        }
    }

    /**
     * Plays the displayed track with playMode, the player type read from PodcastPreferences in
     * onStart. The same instance is attached to the play button and, while not playing, to the
     * buttons container.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick( View v )
        {
            startPlayback( playMode );
            
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Shows download progress for the current episode in the status text and the download_progress
     * bar, and handles downloader-level cancel and error. The finished-download state is shown by
     * AudioCacheServiceReceiver's DOWNLOADED branch, which hides the bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            
            if ( "com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.LanmeRo.Best.extra.FROM_URI" );
                
                if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() ) )
                {
                    long progressBytes = intent.getLongExtra( "com.LanmeRo.Best.extra.PROGRESS_BYTES", (long) 0 );
                    long totalBytes = intent.getLongExtra( "com.LanmeRo.Best.extra.TOTAL_BYTES", (long) 0 );
                    
                    // When the total size is unknown (zero or less), only the byte count so far is
                    // shown and the progress bar is left as it was.
                    if ( totalBytes > 0 )
                    {
                        showStatusMessage( TimeFormatter.formatProgress( context, progressBytes, totalBytes, context.getString( R.string.downloading_x_of_y_bytesize ) ) );
                        
                        // Both counts go through the same TimeFormatter.toProgressValue
                        // conversion, because ProgressBar takes int values while the byte counts
                        // are long.
                        int progress = TimeFormatter.toProgressValue( progressBytes );
                        int max = TimeFormatter.toProgressValue( totalBytes );

                        // downloadProgress is looked up lazily because this broadcast can arrive
                        // before any other method has needed the bar.
                        if ( downloadProgress == null )
                            downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
                        
                        if ( downloadProgress != null )
                        {
                            downloadProgress.setMax( max );
                            downloadProgress.setProgress( progress );
                            // The bar stays visible until progress reaches max. Example: 3 of 5
                            // units shows it, and 5 of 5 hides it, so the bar goes away on the
                            // last progress broadcast even before the cache's DOWNLOADED arrives.
                            downloadProgress.setVisibility( progress < max ? View.VISIBLE : View.GONE );
                        }
                    }
                    else
                    {
                        showStatusMessage( TimeFormatter.formatByteCount( context, progressBytes, context.getString( R.string.downloading_x_bytesize ) ) );
                    }
                    
                    // This runs for every progress broadcast of the current file. updateMenuItems
                    // invalidates the options menu only when a visibility actually changes, so
                    // repeated calls stay cheap.
                    updateMenuItems();
                }
            }
            else if ( "com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.LanmeRo.Best.extra.FROM_URI" );
                
                if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() ) )
                {                
                    // A downloader-level cancel clears the bar as well as setting the label. The
                    // cache receiver's CANCELLED branch only sets the label.
                    setStatus( CacheItem.CacheState.CANCELLED );

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ( "com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.LanmeRo.Best.extra.FROM_URI" );
                
                if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() ) )
                {
                    String message = intent.getStringExtra( "com.LanmeRo.Best.extra.ERROR_MESSAGE" );
                    
                    // Same rule as the cache receiver's error: message text if present, otherwise
                    // the ERROR label. The bar is hidden in both cases.
                    if ( message != null && message.length() > 0 )
                    {
                        showStatusMessage( context.getString( R.string.error_message, message ) );
                    }
                    else
                    {                
                        setStatus( CacheItem.CacheState.ERROR );
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    // Ids of the items added to the audio context menu
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * These ids are added by onCreateContextMenu through addMenuItem and matched in
     * onContextItemSelected. Any other id is passed to the superclass.
     */
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Set in audioConnection.onServiceConnected and set back to null on disconnect and in onStop.
	 * Code that calls it directly first checks it or goes through isPlaylistActive or
	 * isPlayingCurrentTrack.
	 */
	private AudioService audioService;
	/**
	 * audioBindPending is raised whenever bindService is called for the audio connection. onStop
	 * unbinds when either flag is set and clears both.
	 */
	private boolean audioBound, audioBindPending;
    private AudioServiceReceiver audioReceiver;
    
    /**
     * Same scheme as the audio flags, for the cache connection. onStart tests both flags before
     * binding again.
     */
    private boolean cacheBound, cacheBindPending;
    /**
     * Set in cacheConnection and cleared on disconnect and in onStop. When it is null,
     * cache-related menu items are hidden and menu actions fall back to sending service intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receiver fields double as registered-or-not flags: onStart registers only when a
     * field is null, and onStop unregisters and nulls it.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    
    /**
     * Receivers are registered through this manager, so they get only broadcasts sent inside this
     * app's process, and only between onStart and onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    
	/**
	 * The menu item fields are captured in onCreateOptionsMenu and stay null until the options
	 * menu has been created, which is why the update methods test each one.
	 */
	private MenuItem gotoCurrentItem;
	
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    
    private MenuItem deleteItem;

	/**
	 * The view fields are found lazily by id. statusText and seekBar are cleared in onStop and
	 * found again on next use.
	 */
	private TextView currentTimeText;
	private TextView totalTimeText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    private TextView statusText;
	   
    private View buttonsView;
    
    /**
     * A toggle owned by the blink runnable. It records whether the next tick should show or hide
     * the current-time text.
     */
    private boolean titleVisible;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
    {
        @Override
        public void run()
        {
            if ( currentTimeText != null )
            {
                currentTimeText.setVisibility( titleVisible ? View.VISIBLE : View.INVISIBLE );

                titleVisible = !titleVisible;
            }
        }
    } );

	/**
	 * -1 until onCreate resolves the resource id for this podcast's theme.
	 */
	int themeResId = -1;

    /**
     * STREAM is only the starting value. onStart replaces it with the player type stored in
     * PodcastPreferences.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Comes from the playlist manager's last playlist, or is replaced by the service's own
     * instance when the audio service connects, so both then see the same current index.
     */
    private Playlist playlist;
	/**
	 * -1 means no track is loaded. It is saved under "Track" in onSaveInstanceState, and
	 * getCurrentFile returns an empty string while getItem yields no item for it.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	
	/**
	 * Static, so it applies to every instance. It gates the download entries in both the context
	 * menu and onPrepareOptionsMenu.
	 */
	private static boolean showDownloadOptions = true;

    /**
     * Lazy lookup. It returns null only when the layout has no seekbar view, and callers then skip
     * their seek bar updates.
     */
    private SeekBar getSeekBar()
    {
        if ( seekBar == null )
            seekBar = (SeekBar) findViewById( R.id.seekbar );
            
        return seekBar;
    }

    /**
     * The cache's own status wins unless it is NONE. Example: with cache status DOWNLOADED and a
     * fallback of PLAYING, the result is DOWNLOADED. With cache status NONE, or no cache service
     * bound, the result is PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus( String file, CacheItem.CacheState status )
    {
        if ( audioCacheService != null )
        {
            CacheItem.CacheState cacheStatus = audioCacheService.getStatus( file );
            
            // If no status was returned, use the given status
        
            if ( cacheStatus != CacheItem.CacheState.NONE )
                status = cacheStatus;
        }
        
        return status;
    }
    
    /**
     * WHITE is treated as "use the toolbar theme's text colour". If R.attr.toolbar_theme resolves,
     * highlightColor becomes that theme's text colour. If it resolves to 0, highlightColor keeps
     * its previous value. Any other colour is used as it is.
     */
    private void applyTint( int color )
    {
        if ( color == Color.WHITE )
        {
            int themeAttr = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );

            if ( themeAttr != 0 )
            {
                color = ThemeUtils.getTextColor( this, themeAttr );
                
                highlightColor = color;
            }
        }
        else
        {
            highlightColor = color;
        }
        
        // highlightColor is applied to both button icons with SRC_IN, which keeps each icon's
        // shape and replaces its colour, and to every time, status, track and date text. A view
        // missing from the layout is skipped.
        ImageView playImage = (ImageView) findViewById( R.id.play );
    
        if ( playImage != null )
            playImage.setColorFilter( highlightColor, PorterDuff.Mode.SRC_IN );

        ImageView pauseImage = (ImageView) findViewById( R.id.pause );
    
        if ( pauseImage != null )
            pauseImage.setColorFilter( highlightColor, PorterDuff.Mode.SRC_IN );

        TextView currentTime = (TextView) findViewById( R.id.time_current );
    
        if ( currentTime != null )
            currentTime.setTextColor( highlightColor );

        TextView status = (TextView) findViewById( R.id.status_text );
    
        if ( status != null )
            status.setTextColor( highlightColor );

        TextView totalTime = (TextView) findViewById( R.id.time_total );
    
        if ( totalTime != null )
            totalTime.setTextColor( highlightColor );
        
        TextView trackText = (TextView) findViewById( R.id.track_text );
        
        if ( trackText != null )
            trackText.setTextColor( highlightColor );

        TextView dateText = (TextView) findViewById( R.id.date_text );
        
        if ( dateText != null )
            dateText.setTextColor( highlightColor );
    }
    
    /**
     * startService keeps the audio service running after this activity unbinds in onStop. Binding
     * happens only when not yet bound. When already bound, onServiceConnected won't run again, so
     * the seek bar is refreshed right away instead.
     */
    private void startAudioIntent( Intent intent )
    {
        startService( intent );

        if ( !audioBound )
        {
            audioBindPending = true;
            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
        }
        else
        {
            updateSeekBar();
        }
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Podcast_1620301687_065a830e3c_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// A fixed type label for analytics, paired with the activity title returned just above.
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}
	
    @Override
    protected boolean isDetailActivity()
    {
	    return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the static materialChecker shared by all instances of this class.
        return materialChecker.isReachable( this, "material" );
    }

	@Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Shows the playlist item at index and makes it the displayed track. Nothing happens when the
     * playlist is null or has no item there. After the text views are filled, it reads cached
     * status and progress and then syncs with the live service state, so the live state has the
     * final say.
     */
    private void loadTrack( int index )
    {
        if ( playlist != null )
        {
            AudioItem item = playlist.getItem( index );
            
            if ( item != null )
            {
                trackIndex = index;
                
                String title = item.title;
                String description = item.description;
                
                String pubDate = "";
                
                // A date that DateParser can read is shown relative to now at minute resolution
                // with abbreviated units. A date it can't read is shown as the raw string, and a
                // missing date hides the date view.
                if ( item.date != null && item.date.length() > 0 )
                {
                    Date date = DateParser.parse( item.date );
                        
                    Date now = new Date();
                        
                    if ( date != null )
                        pubDate = DateUtils.getRelativeTimeSpanString( date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH ).toString();
                    else
                        pubDate = item.date;
                }
                
                TextView titleTextView = (TextView) findViewById( R.id.title_text );
                
                if ( titleTextView != null )
                    titleTextView.setText( title );

                TextView trackTextView = (TextView) findViewById( R.id.track_text );
                
                if ( trackIndex != -1 && playlist != null )
                {
                    // Indexes start at 0 but the label counts from 1. Example: trackIndex 0 in a
                    // 12-item playlist passes 1 and 12 into R.string.x_of_y.
                    String trackInfo = getString( R.string.x_of_y, trackIndex + 1, playlist.size() );
                    
                    if ( trackTextView != null )
                    {
                        trackTextView.setText( trackInfo );
                        trackTextView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( trackTextView != null )
                        trackTextView.setVisibility( View.GONE );
                }

                TextView dateTextView = (TextView) findViewById( R.id.date_text );
                
                if ( pubDate != null && pubDate.length() > 0 )
                {
                    if ( dateTextView != null )
                    {
                        dateTextView.setText( pubDate );
                        dateTextView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( dateTextView != null )
                        dateTextView.setVisibility( View.GONE );
                }

                TextView descriptionTextView = (TextView) findViewById( R.id.description_text );
                
                if ( descriptionTextView != null )
                    descriptionTextView.setText( description == null ? getString( R.string.no_description ) : description );
                
                TextView artistHeading = (TextView) findViewById( R.id.artist_heading );
                View artistLine = findViewById( R.id.artist_line );
                TextView artistTextView = (TextView) findViewById( R.id.artist_text );
                
                String artist = "";

                if ( artist.length() > 0 )
                {
                    if ( artistHeading != null ) artistHeading.setVisibility( View.VISIBLE );
                    if ( artistLine != null ) artistLine.setVisibility( View.VISIBLE );
                
                    if ( artistTextView != null )
                    {
                        artistTextView.setText( artist );
                        artistTextView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( artistHeading != null ) artistHeading.setVisibility( View.GONE );
                    if ( artistLine != null ) artistLine.setVisibility( View.GONE );

                    if ( artistTextView != null )
                        artistTextView.setVisibility( View.GONE );
                }

                // The status label comes from the cache first. syncWithService below may then
                // replace it with a live playing, paused or buffering state.
                refreshStatus( item.uri );
                
                // If we're downloading the current track, leave the progress bar on

                if ( getCacheStatus( item.uri ) != CacheItem.CacheState.DOWNLOADING )
                {
                    hideDownloadProgress();
                }
                
                // Without a positive duration, the total time and seek bar maximum are left as
                // they were. Example: duration 90 sets the seek bar max to 90000, the same scale
                // as the positions that restoreProgress writes into it.
                if ( item.duration > 0 )
                {
                    setTotalTime( TimeFormatter.formatDuration( item.duration ) );
                    
                    if ( getSeekBar() != null )
                        seekBar.setMax( item.duration * 1000 );
                }
                
                // Saved progress is restored before syncWithService, so when this track is the one
                // playing, updateSeekBar overwrites it with the live position.
                restoreProgress( item.uri );
                
                updateGotoItem();
                updateMenuItems();
    
                syncWithService();
                
                getActivityTitleForAnalytics();
                
                new StringBuilder( "Podcast (" ).append( ResourceHelper.getResourceName( this, themeResId ) ).append( ")" );
            }
        }
    }
    
    /**
     * True when the bound audio service holds the same playlist, whatever track it is on. Stop and
     * rewind use this, so they act on the service's track even if another track is displayed.
     */
    private boolean isPlaylistActive()
    {
        return ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) );
    }

    /**
     * Unlike isQueuedOrDownloading, a QUEUED item doesn't count here. updateMenuItems uses this
     * one, and onPrepareOptionsMenu and the context menu use the other.
     */
    private boolean isDownloading( String file )
    {
        if ( audioCacheService == null )
            return false;
    
        return audioCacheService.getStatus( file ) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the displayed track with the playlist's own current index and doesn't look at the
     * service. updateGotoItem uses it to tell whether the page is showing the track the playlist
     * is on.
     */
    private boolean isCurrentTrack()
    {
        return ( playlist != null && playlist.getCurrentIndex() == trackIndex );
    }

    /**
     * Decides whether Cancel Download is offered in the context menu and in onPrepareOptionsMenu.
     * It is false when the cache service is unbound.
     */
    private boolean isQueuedOrDownloading( String file )
    {
        if ( audioCacheService == null )
            return false;
        
        CacheItem.CacheState status = audioCacheService.getStatus( file );
        
        if ( status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING )
        {
            return true;
        }
    
        return false;
    }

    /**
     * The strictest test: the service is bound, holds this playlist, and its trackIndex equals the
     * displayed one. Pause, the position saved on download, and rewinding the bar all depend on
     * it.
     */
    private boolean isPlayingCurrentTrack()
    {
        return ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && audioService.trackIndex == trackIndex );
    }

    /**
     * The same guard the receivers use inline: a null or empty file, or a different URI, is not
     * the current file.
     */
    private boolean isCurrentFile( String file )
    {
        if ( file == null || file.length() <= 0 || !file.equals( getCurrentFile() ) )
            return false;
    
        return true;
    }

    /**
     * False when the cache service is unbound, and false for QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING. Every other status, including ERROR and CANCELLED, allows a new download.
     */
    private boolean isDownloadable( String file )
    {
        if ( audioCacheService == null )
            return false;
    
        CacheItem.CacheState status = audioCacheService.getStatus( file );
    
        if ( status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING )
            return false;
        
        return true;
    }

    /**
     * Returns NONE instead of null when the cache service is unbound, so loadTrack's DOWNLOADING
     * test still works before the cache connects.
     */
    private CacheItem.CacheState getCacheStatus( String file )
    {
        CacheItem.CacheState cacheStatus = CacheItem.CacheState.NONE;
        
        if ( audioCacheService != null )
            cacheStatus = audioCacheService.getStatus( file );
        
        return cacheStatus;
    }

    /**
     * Leaves the label untouched when the cache is unbound. cacheConnection calls this again for
     * the displayed item once it connects.
     */
    private void refreshStatus( String file )
    {
        if ( audioCacheService != null )
        {
            CacheItem.CacheState status = audioCacheService.getStatus( file );
            
            setStatus( status );
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Every receiver
     * tests for a non-empty URI before comparing, so that case never matches a broadcast.
     */
    private String getCurrentFile()
    {
        if ( playlist != null )
        {
            AudioItem item = playlist.getItem( trackIndex );
            
            return item != null ? item.uri : "";
        }
        
        return "";
    }

    /**
     * Lazy lookup, the same as in FileDownloaderReceiver. Hiding it here keeps it from lingering
     * after a download ends, is cancelled, or fails.
     */
    private void hideDownloadProgress()
    {
        if ( downloadProgress == null )
            downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
        
        if ( downloadProgress != null )
            downloadProgress.setVisibility( View.GONE );
    }

    /**
     * Acts only when the service is on this exact playlist and track, so pressing pause on another
     * episode's page does nothing. PAUSED is stored in the cache before the PAUSE intent is sent.
     * The on-screen label changes later, when the STATE_CHANGED broadcast arrives.
     */
    private void pausePlayback()
    {
        if ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && audioService.trackIndex == trackIndex )
        {
            if ( audioCacheService != null )
                audioCacheService.setStatus( getCurrentFile(), CacheItem.CacheState.PAUSED );
            
            Intent intent = new Intent( "com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class );
            startService( intent );
        }
    }

    /**
     * The seek bar position doubles as the resume point. startPlayback sends it as SEEK_TO, and it
     * is 0 when there is no bar.
     */
    private int getSeekProgress()
    {
        if ( getSeekBar() != null )
            return seekBar.getProgress();
        
        return 0;
    }

    /**
     * With the cache unbound nothing changes. A stored progress of 0 or less resets the bar and
     * clock to zero. Example: a stored 61000 is put on the bar and formatted by
     * TimeFormatter.formatTime for the current-time text.
     */
    private void restoreProgress( String file )
    {
        if ( audioCacheService != null )
        {
            int progress = audioCacheService.getProgress( file );
            
            if ( progress > 0 )
            {
                if ( getSeekBar() != null )
                {
                    seekBar.setProgress( progress );
                    setCurrentTime( TimeFormatter.formatTime( progress ) );
                }
            }
            else
                resetProgress();
        }
    }

    private void setCurrentTime( String value )
    {
        if ( currentTimeText == null )
            currentTimeText = (TextView) findViewById( R.id.time_current );
        
        if ( currentTimeText != null )
            currentTimeText.setText( value );
    }
    
    /**
     * STOPPED and READY clear the label rather than show text. Every other state shows the label
     * from status.getLabel(this).
     */
    private void setStatus( CacheItem.CacheState status )
    {
        if ( statusText == null )
            statusText = (TextView) findViewById( R.id.status_text );
        
        if ( statusText != null )
        {
            if ( status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY )
                statusText.setText( "" );
            else
                statusText.setText( status.getLabel( this ) );
        }
    }

    private void setTotalTime( String value )
    {
        if ( totalTimeText == null )
            totalTimeText = (TextView) findViewById( R.id.time_total );
        
        if ( totalTimeText != null )
            totalTimeText.setText( value );
    }

    /**
     * Free text shares the status view with setStatus, so the next state change or the delayed
     * DELETED runnable overwrites it.
     */
    private void showStatusMessage( String text )
    {
        if ( statusText == null )
            statusText = (TextView) findViewById( R.id.status_text );
        
        if ( statusText != null )
            statusText.setText( text );
    }

    /**
     * blinkTimer is assigned when the field is declared and is never null here. The test only
     * guards the call.
     */
    private void startBlinking()
    {
        if ( blinkTimer != null )
            blinkTimer.start();
    }

    /**
     * Begins playing the displayed track using the given mode. It first hands this playlist to the
     * audio service and makes it active with player type 2. Local and asset files play at once. A
     * remote item plays when the cache can serve it, streams in STREAM mode, and otherwise starts
     * a download if the item is downloadable. The status label is set before the service reports
     * back, and STATE_CHANGED corrects it later.
     */
    private void startPlayback( PlayerType playMode )
    {
        if ( playlist != null && playlist.isValidIndex( trackIndex ) )
        {
            if ( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.playerType = 2;
                audioService.setActive( true );
            }
            
            AudioItem item = playlist.getItem( trackIndex );
            
            if ( item != null )
            {
                if ( item.isLocal() || item.isAsset() )   // Local file - just start the service up
                {
                    Intent intent = new Intent( "com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
                    
                    intent.putExtra( "com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex );
                    intent.putExtra( "com.LanmeRo.Best.extra.PLAYER_TYPE", 2 );

                    // If we've been playing this file, restore our progress
                    
                    int progress = getSeekProgress();
                    intent.putExtra( "com.LanmeRo.Best.extra.SEEK_TO", progress );

                    if ( audioCacheService != null )
                        audioCacheService.setProgress( item.uri, progress );

                    setStatus( CacheItem.CacheState.PLAYING );

                    startAudioIntent( intent );
                }
                else if ( item.isLiveStream() || !item.isRemote() )           // Stream only
                {
                }
                else if ( audioCacheService != null )                               // Cached or (streaming or really downloadable)
                {
                    // When the cache can serve the file, it is played through the service whatever
                    // playMode says. The label reads STREAMING only if the service is already
                    // streaming this very file; otherwise it reads PLAYING.
                    if ( audioCacheService.isAvailable( item.uri ) )                // Streaming or downloaded
                    {
                        // If this file has now become available, let's switch over and play it back immediately
                        
                        Intent intent = new Intent( "com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
                        
                        intent.putExtra( "com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex );
                        intent.putExtra( "com.LanmeRo.Best.extra.PLAYER_TYPE", 2 );

                        // If we've been playing this file, restore our progress
                        
                        int progress = getSeekProgress();
                        intent.putExtra( "com.LanmeRo.Best.extra.SEEK_TO", progress );
                        audioCacheService.setProgress( item.uri, progress );

                        if ( audioService != null && isCurrentFile( audioService.getCurrentItem().uri ) && audioService.isStreaming() )  // Are we already streaming for this file ?
                        {
                            setStatus( CacheItem.CacheState.STREAMING );
                        }
                        else
                        {
                            setStatus( CacheItem.CacheState.PLAYING );
                        }

                        startAudioIntent( intent );
                    }
                    else if ( playMode == PlayerType.STREAM )                        // Stream file to local player
                    {
                        Intent intent = new Intent( "com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
                        
                        intent.putExtra( "com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex );
                        intent.putExtra( "com.LanmeRo.Best.extra.PLAYER_TYPE", 2 );

                        // If we've been playing this file, restore our progress
                        
                        int progress = getSeekProgress();
                        intent.putExtra( "com.LanmeRo.Best.extra.SEEK_TO", progress );
                        audioCacheService.setProgress( item.uri, progress );

                        if ( audioService != null && isCurrentFile( audioService.getCurrentItem().uri ) && !audioService.isStreaming() )
                        {
                            setStatus( CacheItem.CacheState.PLAYING );
                        }
                        else
                        {
                            setStatus( CacheItem.CacheState.STREAMING );
                        }

                        startAudioIntent( intent );
                    }
                    else if ( isDownloadable( item.uri ) )
                    {
                        String fromUri = item.uri;
                        
                        if ( fromUri != null && fromUri.length() > 0 )
                        {
                            if ( StorageUtils.isExternalStorageAvailable() )
                            {
                                // The current seek position is stored under the URI before the
                                // download starts. The download is started with true as its second
                                // argument, where the plain Download menu action passes false.
                                audioCacheService.setProgress( item.uri, getSeekProgress() );
                                
                                if ( !audioCacheService.startDownload( fromUri, true ) )
                                    Toast.makeText( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG ).show();
                            }
                            else
                            {
                                Toast.makeText( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG ).show();
                            }
                        }
                    }
                }
                else
                {
                    // Remote items need the cache service even for streaming, so an unbound cache
                    // makes this branch show an error toast instead.
                    Toast.makeText( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG ).show();
                }
            }
        }
    }
    
    /**
     * When currentTimeText hasn't been looked up yet the timer is left running, but its ticks do
     * nothing without that view.
     */
    private void stopBlinking()
    {
        if ( blinkTimer != null && currentTimeText != null )
        {
            blinkTimer.stop();
            currentTimeText.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Pulls the audio service's current state and applies it the same way as the STATE_CHANGED
     * branch of AudioServiceReceiver. It doesn't check the player type or the track as that branch
     * does, so the two should be changed together. It does nothing while the service is unbound.
     */
    private void syncWithService()
    {
        if ( audioService != null )
        {
            updatePlayButtons( audioService.isPlaying() );
            
            AudioService.PlaybackState state = audioService.getState();
            
            if ( state == AudioService.PlaybackState.Playing )
            {
                updateSeekBar();
                stopBlinking();
                
                String file = getCurrentFile();
                
                setStatus( resolveCacheStatus( file, CacheItem.CacheState.PLAYING ) );
            }
            else if ( state == AudioService.PlaybackState.Paused )
            {
                startBlinking();
                setStatus( CacheItem.CacheState.PAUSED );
            }
            else if ( state == AudioService.PlaybackState.Stopped )
            {
                resetProgress();
                stopBlinking();

                String file = getCurrentFile();
                
                setStatus( resolveCacheStatus( file, CacheItem.CacheState.STOPPED ) );
            }
            else if ( state == AudioService.PlaybackState.Preparing )
            {
                stopBlinking();
                
                if ( playlist != null )
                {
                    AudioItem item = playlist.getItem( trackIndex );
                    
                    if ( item != null )
                    {
                        if ( item.isRemote() && ( audioCacheService == null || !audioCacheService.isAvailable( item.uri ) ) )
                            showStatusMessage( getString( R.string.buffering ) );
                    }
                }
            }
        }
    }

    /**
     * Uses the field rather than getSeekBar, with the same lazy lookup. The clock text is reset
     * even when no seek bar exists.
     */
    private void resetProgress()
    {
        if ( seekBar == null )
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        
        if ( seekBar != null )
            seekBar.setProgress( 0 );
        
        setCurrentTime( "0:00" );
    }

    /**
     * Looks the seek bar up again on every call and does nothing while the audio service is
     * unbound. For a prepared service on this track, it shows the live position and duration and
     * starts progressUpdater. Otherwise it shows the cached progress for the displayed item. It
     * then installs the user-drag listener and syncs the buttons.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        
        if ( seekBar != null )
        {
            // If we're playing and this is the same playlist/track, update the seek bar
            
            if ( audioService != null )
            {
                // Check to see if we need to init or update the seek bar
            
                boolean currentTrack = ( playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && audioService.trackIndex == trackIndex );
        
                if ( audioService.isPrepared() && currentTrack )
                {
                    // The maximum comes from the player's duration, replacing the item.duration *
                    // 1000 that loadTrack may have set.
                    seekBar.setMax( audioService.getDuration() );
                
                    int position = audioService.getPosition();

                    if ( position > 0 )
                    {
                        seekBar.setProgress( position );
                    
                        String time = TimeFormatter.formatTime( position );
                        setCurrentTime( time );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }

                    int total = audioService.getDuration();
                    
                    if ( total > 0 )
                    {
                        String time = TimeFormatter.formatTime( total );
                        setTotalTime( time );
                    }
                    else
                    {
                        setTotalTime( "0:00" );
                    }
    
                    // The first update is scheduled only while playing. progressUpdater then posts
                    // itself again every 1000 ms until playback stops.
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000 );
                }
                else
                {
                    // Restore cached progress
                    
                    AudioItem item = null;
                    
                    if ( playlist != null )
                        item = playlist.getItem( trackIndex );
                    
                    if ( audioCacheService != null && item != null )
                    {
                        int progress = audioCacheService.getProgress( item.uri );
                        
                        if ( progress > 0 )
                        {
                            seekBar.setProgress( progress );
                        
                            String time = TimeFormatter.formatTime( progress );
                            setCurrentTime( time );
                        }
                        else
                        {
                            seekBar.setProgress( 0 );
                            setCurrentTime( "0:00" );
                        }
                    }
                    else
                    {
                        // The clock text isn't changed on this path, so it keeps whatever
                        // restoreProgress or resetProgress last wrote.
                        seekBar.setProgress( 0 );
                    }
                }
            
                // A user drag seeks the service only when it is on this track. The clock and the
                // cached progress change in every case, so dragging on a non-playing episode sets
                // the point that the next startPlayback sends as SEEK_TO.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {
                        if ( fromUser && audioService != null )
                        {
                            boolean currentTrack = ( playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && audioService.trackIndex == trackIndex );

                            if ( currentTrack )
                                audioService.seekTo( progress );

                            setCurrentTime( TimeFormatter.formatTime( progress ) );

                            if ( audioCacheService != null )
                                audioCacheService.setProgress( getCurrentFile(), progress );
                        }
                    }
    
                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }
    
                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                } );

                // The pause button is shown only when the service is playing and is on this track.
                updatePlayButtons( audioService.isPlaying() && currentTrack );
            }
        }
    }

    /**
     * Runs every 1000 ms while the service is playing this activity's track and moves the bar to
     * the live position. Once playback pauses or stops, it updates one last time and doesn't post
     * itself again. onStop clears seekBar, which ends the loop at the next tick.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ( seekBar != null && audioService != null && ( audioService.isPlaying() || audioService.isPaused() ) )
            {
                boolean currentTrack = ( playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && audioService.trackIndex == trackIndex );

                if ( currentTrack )
                {
                    int position = audioService.getPosition();

                    if ( position > 0 )
                    {
                        seekBar.setProgress( position );
                    
                        String time = TimeFormatter.formatTime( position );
                        setCurrentTime( time );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }
                }
                
                if ( audioService.isPlaying() )
                    seekBar.postDelayed( progressUpdater, 1000 );
            }
        }
    };

	/**
	 * Used by applyTint only when neither a theme text colour nor a non-white swatch colour has
	 * been supplied. Otherwise applyTint replaces it.
	 */
	private int highlightColor = Color.WHITE ^ ( 1 << 29 );
	/**
	 * The last non-white swatch colour, painted onto the controls and header backgrounds in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	
	/**
	 * Single listener instances, so updatePlayButtons can swap them on the buttons container
	 * without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	private static AndromoActivity.ActivityHelper materialChecker = new AndromoActivity.ActivityHelper();
	
	/**
	 * Created when the activity is constructed on the main thread, so the delayed DELETED runnable
	 * runs on the UI thread and may touch views.
	 */
	private final Handler handler = new Handler();
	
    /**
     * Adds an entry with group 0 and order 0 only if that id isn't already in the menu, so
     * repeated calls never produce duplicate entries.
     */
    private static void addMenuItem( ContextMenu menu, int id, int resId )
    {
        MenuItem item = menu.findItem( id );
    
        if ( item == null )
        {
            menu.add( 0, id, 0, resId );
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
    
        super.onBackPressed();
    }

    /**
     * Handles the long-press menu. Most actions return true straight away. Download and Play
     * breaks out of the switch only when it found an item, and then reaches the analytics call at
     * the end. Ids not listed go to the superclass.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        Intent intent;
        
        switch ( item.getItemId() )
        {
            case CONTEXT_MENU_PLAY:
                // Uses the preferred playMode, while the Stream entry below forces STREAM even
                // when downloading is preferred.
                startPlayback( playMode );
                break;
            
            case CONTEXT_MENU_STREAM:
                startPlayback( PlayerType.STREAM );
                break;

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if ( playlist != null )
                {
                    AudioItem episodeItem = playlist.getItem( trackIndex );
                    
                    if ( episodeItem != null )
                    {
                        // A fresh request code keeps this PendingIntent apart from earlier ones;
                        // the system would otherwise reuse a PendingIntent whose request code and
                        // intent match. It is handed to the cache as the intent that plays the
                        // track once the download completes.
                        int requestCode = RequestCodes.next();
                        
                        PendingIntent pending = Podcast_1620301687_065a830e3c.getPlayPendingIntent( Podcast_1620301687_065a830e3c_Episode.this, playlist, trackIndex, episodeItem.title, requestCode );
                        
                        if ( audioCacheService != null )
                        {
                            audioCacheService.enqueueDownload( getCurrentFile(), false, true, pending );
                        }
                        else
                        {
                            // With the cache unbound, the download is requested by intent instead,
                            // carrying the same URI, AUTOPLAY true and the play PendingIntent.
                            intent = new Intent( "com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            
                            intent.putExtra( "com.LanmeRo.Best.extra.FROM_URI", getCurrentFile() );
                            intent.putExtra( "com.LanmeRo.Best.extra.AUTOPLAY", true );
        
                            intent.putExtra( "com.LanmeRo.Best.extra.AUTOPLAY_INTENT", pending );
                            
                            startService( intent );
                        }
                        break;
                    }
                }
                return true;
                
            // Deletion goes direct when bound and by intent otherwise. Either way the screen
            // changes only when the DELETED broadcast arrives.
            case CONTEXT_MENU_DELETE:
                if ( audioCacheService != null )
                {
                    audioCacheService.deleteCache( getCurrentFile() );
                }
                else
                {
                    intent = new Intent( "com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                    
                    intent.putExtra( "com.LanmeRo.Best.extra.FROM_URI", getCurrentFile() );
                    
                    startService( intent );
                }
                return true;
            
            case CONTEXT_MENU_DOWNLOAD:
                if ( audioCacheService != null )
                {
                    audioCacheService.startDownload( getCurrentFile(), false );
                }
                else
                {
                    intent = new Intent( "com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                    
                    intent.putExtra( "com.LanmeRo.Best.extra.FROM_URI", getCurrentFile() );
                    intent.putExtra( "com.LanmeRo.Best.extra.AUTOPLAY", false );
                    
                    startService( intent );
                }
                return true;
                
            // Cancelling needs a bound cache service. The entry is offered only when the cache is
            // bound, since onCreateContextMenu adds no items otherwise.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if ( audioCacheService != null )
                {
                    audioCacheService.cancelDownload( getCurrentFile() );
                }
                return true;

            // The service is rewound to 0, and the cached progress is cleared for the playlist's
            // current item, which may differ from the displayed one. The bar and clock are reset
            // only when the service is on the displayed track.
            case CONTEXT_MENU_REWIND:
                if ( isPlaylistActive() )
                {
                    audioService.seekTo( 0 );
                    
                    if ( audioCacheService != null && playlist != null )
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        
                        if ( currentItem != null )
                            audioCacheService.setProgress( currentItem.uri, 0 );
                    }
                    
                    if ( getSeekBar() != null && isPlayingCurrentTrack() )
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }
                }
                return true;
            
            // STOP is sent only when the service holds this playlist. The bar and label are then
            // reset by the Stopped state broadcast.
            case CONTEXT_MENU_STOP:
                if ( isPlaylistActive() )
                {
                    intent = new Intent( "com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class );
                    startService( intent );
                }
                return true;
                
            case CONTEXT_MENU_PAUSE:
                if ( isPlayingCurrentTrack() )
                    pausePlayback();
                return true;
            
            default:
                return super.onContextItemSelected( item );
        }
        
        getActivityTitleForAnalytics();
    
        return true;
    }

    /**
     * Inflates the episode controls into their ViewStub, wires the play and pause buttons and the
     * buttons area for clicks and long-press menus, and resolves the theme. It then takes the
     * track from saved state or the launching intent when a playlist is present. The services
     * aren't bound here; that waits for onStart.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
        
        setToolbarTitle( R.string.Podcast_1620301687_065a830e3c_activity_title );
        
        final ViewStub musicControls = (ViewStub) findViewById( R.id.music_controls );
        
        if ( musicControls != null )
        {
            musicControls.setLayoutResource( R.layout.episode_controls );
            // NO_ID leaves the inflated root with the id from its own layout instead of replacing
            // it.
            musicControls.setInflatedId( View.NO_ID );
            
            View view = musicControls.inflate();
            
            if ( view == null )
                musicControls.setVisibility( View.GONE );
        }
        
        // Initialize play/pause buttons
    
        if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );
        
        if ( playButton != null )
        {
            playButton.setOnClickListener( playClickListener );
            
            // Long-pressing play, pause or the buttons area opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu( playButton );
        }
        
        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );
        
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( pauseClickListener );
            
            registerForContextMenu( pauseButton );
        }

        if ( buttonsView == null )
            buttonsView = findViewById( R.id.buttons );
        
        if ( buttonsView != null )
            registerForContextMenu( buttonsView );
        
        if ( themeResId == -1 )
        {
            themeResId = ResourceHelper.getResourceId( this, "com.LanmeRo.Best.Podcast_1620301687_065a830e3c" );
        }
        
        if ( savedInstanceState != null )
        {
            // The index is saved by onSaveInstanceState. onStart reloads it whenever
            // this.trackIndex isn't -1.
            trackIndex = savedInstanceState.getInt( "Track" );
            
            if ( playlist != null && trackIndex != -1 )
                loadTrack( trackIndex );
        }

        if ( playlist != null && trackIndex == -1 )
        {
            // See if we're being started from a new intent
        
            Intent intent = getIntent();
        
            if ( intent != null )
            {
                // The launching intent's TRACK_INDEX picks the track, and the playlist is taken
                // from the playlist manager's last playlist.
                int index = intent.getIntExtra( "TRACK_INDEX", -1 );
                
                playlist = Podcast_1620301687_065a830e3c_PlaylistManager.getLastPlaylist();
                
                loadTrack( index );
            }
        }
        
        AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        
        // Tints the controls using the toolbar theme's text colour until onToolbarSwatchReady
        // supplies a swatch.
        applyTint( Color.WHITE );
    }

	/**
	 * Only the header title is shown while the cache service or playlist is missing. A remote
	 * episode not yet in the cache gets download, cancel, stream, pause and stop entries. Other
	 * episodes get play, pause and stop. Rewind is added when the bar is past 0, and Delete when
	 * the cache holds the file.
	 */
	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
	{
	    super.onCreateContextMenu( menu, v, menuInfo );
	    
	    if ( menu == null )
	        return;
	    
	    menu.setHeaderTitle( R.string.audio_context_menu_title );
	    
	    if ( audioCacheService == null || playlist == null )
	        return;
	            
        AudioItem item = playlist.getItem( trackIndex );
	            
	    if ( item != null && item.isRemote() && !audioCacheService.isAvailable( getCurrentFile() ) )
	    {
            if ( showDownloadOptions && isDownloadable( getCurrentFile() ) )
            {
                addMenuItem( menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play );
                addMenuItem( menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download );
            }

            if ( isQueuedOrDownloading( getCurrentFile() ) )
                addMenuItem( menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download );

            boolean enabled = true;
            
            if ( audioCacheService != null )
            {
                CacheItem.CacheState status = audioCacheService.getStatus( getCurrentFile() );
                
                // Stream is hidden while the cache reports the episode as streaming, downloading,
                // downloaded, playing or paused.
                if ( status == CacheItem.CacheState.STREAMING || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.PAUSED )
                    enabled = false;
            }
            
            if ( enabled )
                addMenuItem( menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream );
            
            if ( isPlayingCurrentTrack() && audioService.isPlaying() )
                addMenuItem( menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause );

            if ( isPlayingCurrentTrack() && ( audioService.isPlaying() || audioService.isPaused() ) )
                addMenuItem( menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop );
	    }
        else if ( audioService == null )
        {
            // With the service unbound, isPlayingCurrentTrack is false, so the test short-circuits
            // before audioService is used and Play is always added.
            if ( !isPlayingCurrentTrack() || !audioService.isPlaying() )
                addMenuItem( menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play );
	    }
        else
        {
            if ( !isPlayingCurrentTrack() || !audioService.isPlaying() )
                addMenuItem( menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play );
            
            if ( isPlayingCurrentTrack() && audioService.isPlaying() )
                addMenuItem( menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause );

            if ( isPlayingCurrentTrack() && ( audioService.isPlaying() || audioService.isPaused() ) )
                addMenuItem( menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop );
        }
        
        // Reads the field without lookup. After onStop clears it, Rewind is missing until
        // something looks the bar up again.
        if ( seekBar != null && seekBar.getProgress() > 0 )
            addMenuItem( menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind );
        
        if ( audioCacheService.isAvailable( getCurrentFile() ) )
            addMenuItem( menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete );
	}
	
    /**
     * Inflates the episode menu and keeps the items that updateGotoItem, updateMenuItems and
     * onPrepareOptionsMenu toggle later. Share is pinned to the toolbar with its own icon when
     * shareEnabled is set, and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.podcast_episode_options_menu, menu );
        
        gotoCurrentItem = menu.findItem( R.id.goto_current_track );

        downloadItem = menu.findItem( R.id.download );
        cancelDownloadItem = menu.findItem( R.id.cancel_download );

        deleteItem = menu.findItem( R.id.delete );
        
        if ( shareEnabled )
        {
            MenuItem shareItem = menu.findItem( R.id.share );
            
            if ( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                
                if ( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }
        
        return super.onCreateOptionsMenu( inflater, menu, true );
    }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * setIntent makes the new intent the one getIntent returns, so a later onStart sees the new
	 * TRACK_INDEX. The playlist is replaced only when the manager returns one, and the track is
	 * loaded only when the intent names one.
	 */
	@Override
	public void onNewIntent( Intent intent )
	{
		// If we've got an intent, force initialization
		
		if ( intent == null )
			return;
	
		setIntent( intent );
    
        Playlist newPlaylist = Podcast_1620301687_065a830e3c_PlaylistManager.getLastPlaylist();
		
		if ( newPlaylist != null )
		{
			playlist = newPlaylist;
		}
		
        // See if we're being started from a new intent
    
        int trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
        
        if ( trackIndex != -1 )
            loadTrack( trackIndex );
	}

	/**
	 * Handles options menu actions. Listed cases break and return true, and anything else goes to
	 * the superclass. Stop, rewind, download, cancel and delete act on the same targets as their
	 * context menu counterparts.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
        Intent intent;
	    
	    final int itemId = item.getItemId();
	    
        switch ( itemId )
        {
            case R.id.stop:
                if ( isPlaylistActive() )
                {
                    startService( new Intent( "com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class ) );
                }
                break;
                
            case R.id.rewind:
                if ( isPlaylistActive() )
                {
                    audioService.seekTo( 0 );
                    
                    if ( audioCacheService != null && playlist != null )
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        
                        if ( currentItem != null )
                            audioCacheService.setProgress( currentItem.uri, 0 );
                    }
                    
                    if ( getSeekBar() != null && isPlayingCurrentTrack() )
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }
                }
                break;
            
            // Jumps to the playlist's current track. A missing playlist shows error_no_playlist,
            // and a current index of -1 shows no_current_track.
            case R.id.goto_current_track:
            {
                int resId = R.string.error_no_playlist;
                
                if ( playlist != null )
                {
                    int currentIndex = playlist.getCurrentIndex();
                    
                    if ( currentIndex != -1 )
                    {
                        loadTrack( currentIndex );
                        break;
                    }
                    
                    resId = R.string.no_current_track;
                }
                
                Toast.makeText( this, resId, Toast.LENGTH_LONG ).show();
            
                break;
            }
            
            // Builds "title (artist, album, date) uri" from whichever parts are present. Example:
            // artist A, no album and a readable date give "Title (A, <date>) uri". Date alone
            // gives "Title (<date>) uri". With no artist, album or date it is just "Title uri".
            // The activity title is used only when the playlist is null.
            case R.id.share:
            {
                String shareText = "";
                String title = getTitle().toString();
                
                if ( playlist != null )
                {
                    AudioItem episodeItem = playlist.getItem( trackIndex );
                    
                    if ( episodeItem != null )
                    {
                        String itemTitle = episodeItem.title;
                        String artist = episodeItem.artist;
                        String album = episodeItem.album;
                        String pubDate = episodeItem.date;
                        
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        
                        if ( hasArtist || hasAlbum || hasDate )
                        {
                            itemTitle += " (";
                        
                            Date date;
                            
                            if ( hasArtist )
                            {
                                itemTitle += artist;
                                    
                                if ( hasAlbum )
                                    itemTitle += ", " + album;

                                if ( hasDate )
                                {
                                    date = DateParser.parse( pubDate );
                                    
                                    if ( date != null )
                                        itemTitle += ", " + DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                                }
                            }
                            else
                            {
                                if ( hasAlbum )
                                {
                                    itemTitle += album;
                                    
                                    if ( hasDate )
                                    {
                                        date = DateParser.parse( pubDate );
                                    
                                        if ( date != null )
                                            itemTitle += ", " + DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                                    }
                                }
                            }
                            
                            // Date on its own, without artist or album
                            
                            if ( hasDate && !hasArtist && !hasAlbum )
                            {
                                date = DateParser.parse( pubDate );
                                
                                if ( date != null )
                                    itemTitle += DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                            }
                            
                            itemTitle += ")";
                        }
                        
                        itemTitle += " ";
                        itemTitle += episodeItem.uri;

                        shareText = itemTitle;
                    }
                    
                    title = shareText;
                }
            
                intent = new Intent( Intent.ACTION_SEND );
                
                intent.setType( "text/plain" );
                // Sent as plain text through the standard ACTION_SEND chooser, wrapped in the
                // listening_to format string.
                intent.putExtra( Intent.EXTRA_TEXT, getString( R.string.listening_to, title ) );
                
                startActivity( intent );
                
                break;
            }
            
            case R.id.preferences:
            {
                intent = new Intent( this, PodcastPreferences.class );
                
                startActivity( intent );

                break;
            }
    
            case R.id.download:
                if ( audioCacheService != null )
                {
                    audioCacheService.startDownload( getCurrentFile(), false );
                }
                else
                {
                    intent = new Intent( "com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                    
                    intent.putExtra( "com.LanmeRo.Best.extra.FROM_URI", getCurrentFile() );
                    intent.putExtra( "com.LanmeRo.Best.extra.AUTOPLAY", false );
                    
                    startService( intent );
                }
                break;
                
            case R.id.cancel_download:
                if ( audioCacheService != null )
                {
                    audioCacheService.cancelDownload( getCurrentFile() );
                }
                break;
    
            case R.id.delete:
                if ( audioCacheService != null )
                {
                    audioCacheService.deleteCache( getCurrentFile() );
                }
                else
                {
                    intent = new Intent( "com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                    
                    intent.putExtra( "com.LanmeRo.Best.extra.FROM_URI", getCurrentFile() );
                    
                    startService( intent );
                }
                break;
    
            default:
                return super.onOptionsItemSelected( item );
        }

		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Go to Current Track is shown only when the service holds this playlist and the playlist's
	 * current index is set and differs from the displayed track. The download entries need the
	 * option flag, a bound cache and a playlist. Download, Cancel and Delete follow the same rules
	 * as the context menu, and all three are hidden otherwise.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
        if ( gotoCurrentItem != null )
        {
            boolean visible = false;
            
            if ( playlist != null && audioService != null )
            {
                boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
                int playlistTrack = playlist.getCurrentIndex();
                        
                boolean hasCurrentTrack = ( playlistTrack != -1 );

                if ( samePlaylist && hasCurrentTrack && playlistTrack != trackIndex )
                    visible = true;
            }
            
            gotoCurrentItem.setVisible( visible );
        }
		
        if ( showDownloadOptions && audioCacheService != null && playlist != null )
        {
            boolean downloadable = false;
            
            String file = getCurrentFile();
            
            AudioItem item = playlist.getItem( trackIndex );
            
            if ( item != null && item.isRemote() && !audioCacheService.isAvailable( file ) )
                downloadable = true;
            
            if ( downloadItem != null )
                downloadItem.setVisible( downloadable && isDownloadable( file ) );

            if ( cancelDownloadItem != null )
                cancelDownloadItem.setVisible( downloadable && isQueuedOrDownloading( file ) );
            
            if ( deleteItem != null )
                deleteItem.setVisible( item != null && item.isRemote() && audioCacheService.isAvailable( getCurrentFile() ) );
        }
        else
        {
            if ( downloadItem != null )
                downloadItem.setVisible( false );

            if ( cancelDownloadItem != null )
                cancelDownloadItem.setVisible( false );
            
            if ( deleteItem != null )
                deleteItem.setVisible( false );
        }
		
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
    }

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		// Read back in onCreate under the same "Track" key.
		outState.putInt( "Track", trackIndex );
	}

    /**
     * Runs after bindService from onStart or startAudioIntent. It then reconciles playlists. If
     * the service holds an equal playlist, its instance is adopted so both share one current
     * index. If it holds another playlist but is not preparing, playing or paused, this playlist
     * is pushed to it. A busy service is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            ServiceBinder binder = (ServiceBinder) service;
            
            audioService = (AudioService) binder.serviceReference.get();
        
            // If the reference yields no service, audioBound stays false and nothing else is done.
            if ( audioService == null )
                return;

            audioBound = true;
            
            updateSeekBar();
                        
            if ( playlist != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                
                if ( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    if ( playlist.isSameAs( servicePlaylist ) )
                    {
                        playlist = servicePlaylist;
                    }
                    else if ( servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 2;
                    }
                }
                else
                {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 2;
                }
                
                // Rebuilds the options menu now that the service state is known.
                supportInvalidateOptionsMenu();
                
                // If the service is paused on this exact item, the clock starts blinking, since no
                // STATE_CHANGED broadcast will arrive to start it.
                if ( audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused )
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    
                    if ( currentItem != null )
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        
                        if ( currentItem.isSameAs( serviceItem ) )
                            startBlinking();
                    }
                }
            }
            else
            {
                // With no local playlist, the page adopts the service's playlist only when it
                // plays with player type 2 and was set by a class whose name matches this
                // activity's exactly or contains the stored fragment. It then shows that
                // playlist's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
            
                if ( servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2 )
                {
                    String activityClassName = getClass().getName();
                    
                    if ( activityClassName.equals( servicePlaylist.className ) || activityClassName.contains( servicePlaylist.classNameFragment ) )
                    {
                        playlist = servicePlaylist;
                        loadTrack( playlist.getCurrentIndex() );
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName arg0 )
        {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * cacheBound is set even if no service comes back from the reference. The current cache file
     * is then selected and this podcast's cache file preloaded, followed by the displayed item's
     * status, progress and menu entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			ServiceBinder binder = (ServiceBinder) service;
			
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			
			cacheBound = true;
			
			if ( audioCacheService != null )
			{
                audioCacheService.setCurrentFile( "audio_cache.dat" );
                audioCacheService.preload( "Podcast_1620301687_065a830e3c_cache.dat" );
                
                if ( playlist != null )
                {
                    AudioItem item = playlist.getItem( trackIndex );
                    
                    if ( item != null )
                    {
                        refreshStatus( item.uri );
    
                        // If we haven't started playing this item again yet, check for progress to restore

                        boolean noProgress = ( audioService == null || !( playlist.isSameAs( audioService.getPlaylist() ) && audioService.trackIndex == trackIndex ) );
                        
                        if ( noProgress )
                            restoreProgress( item.uri );
                    }
                    
                    updateMenuItems();
                }
			}
		}
	
		@Override
		public void onServiceDisconnected( ComponentName arg0 )
		{
	        cacheBound = false;
			audioCacheService = null;
		}
    };
    
    /**
     * The item is shown only when the service plays this playlist and the playlist's current track
     * isn't the one displayed. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoItem()
    {
        if ( gotoCurrentItem == null )
            return;
    
        boolean visible = gotoCurrentItem.isVisible();
        boolean wasVisible = visible;

        visible = ( audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack() );

        if ( visible != wasVisible )
        {
            gotoCurrentItem.setVisible( visible );
            supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * Recomputes Download, Cancel and Delete from the cache state for the displayed item and hides
     * all three when the cache or playlist is missing. The options menu is invalidated once, and
     * only if at least one visibility flipped, which matters because download progress calls this
     * on every broadcast.
     */
    private void updateMenuItems()
    {
        boolean invalidate = false;

        if ( audioCacheService != null && playlist != null )
        {
            String file = getCurrentFile();
            
            AudioItem item = playlist.getItem( trackIndex );
            
            boolean downloadable = ( item != null && item.isRemote() && !audioCacheService.isAvailable( file ) );
            
            if ( downloadItem != null )
            {
                boolean visible = downloadItem.isVisible();
                boolean wasVisible = visible;
    
                visible = ( downloadable && isDownloadable( file ) );
                
                if ( visible != wasVisible )
                {
                    downloadItem.setVisible( visible );
                    invalidate = true;
                }
            }

            if ( cancelDownloadItem != null )
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean wasVisible = visible;
    
                visible = ( downloadable && isDownloading( file ) );
                
                if ( visible != wasVisible )
                {
                    cancelDownloadItem.setVisible( visible );
                    invalidate = true;
                }
            }
            
            if ( deleteItem != null )
            {
                boolean visible = deleteItem.isVisible();
                boolean wasVisible = visible;
    
                visible = ( item != null && item.isRemote() && audioCacheService.isAvailable( getCurrentFile() ) );
                
                if ( visible != wasVisible )
                {
                    deleteItem.setVisible( visible );
                    invalidate = true;
                }
            }
        }
        else
        {
            if ( downloadItem != null && downloadItem.isVisible() )
            {
                downloadItem.setVisible( false );
                invalidate = true;
            }

            if ( cancelDownloadItem != null && cancelDownloadItem.isVisible() )
            {
                cancelDownloadItem.setVisible( false );
                invalidate = true;
            }
            
            if ( deleteItem != null && deleteItem.isVisible() )
            {
                deleteItem.setVisible( false );
                invalidate = true;
            }
        }
    
        if ( invalidate )
            supportInvalidateOptionsMenu();
    }

    /**
     * Play and pause swap visibility, so exactly one of them shows when both exist. A tap on the
     * buttons area does whatever the visible button would do.
     */
    private void updatePlayButtons( boolean isPlaying )
    {
        if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );
        
        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );
        
        if ( buttonsView == null )
            buttonsView = findViewById( R.id.buttons );
        
        if ( buttonsView != null )
            buttonsView.setOnClickListener( isPlaying ? pauseClickListener : playClickListener );
        
        if ( playButton != null )
            playButton.setVisibility( isPlaying ? View.GONE : View.VISIBLE );

        if ( pauseButton != null )
            pauseButton.setVisibility( isPlaying ? View.VISIBLE : View.GONE );
    }

	/**
	 * Picks up the last saved playlist if none is held, then reloads the current track or takes
	 * TRACK_INDEX from the intent. It reads playMode, binds both services unless a bind is already
	 * pending or done, and registers the three receivers. Finally it refreshes the seek bar for
	 * any ongoing playback.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Load the last playlist saved
				
		if ( playlist == null )
		    playlist = Podcast_1620301687_065a830e3c_PlaylistManager.getLastPlaylist();
    
		// Reload the current track, or take the initial track index from the intent
				
        if ( playlist != null )
        {
            // Shadows the field. loadTrack assigns the field itself when it finds an item.
            int trackIndex = -1;
            
            if ( this.trackIndex != -1 )
            {
                trackIndex = this.trackIndex;
                loadTrack( trackIndex );
            }
            else
            {
                Intent intent = getIntent();
                    
                if ( intent != null )
                {
                    trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
                    
                    if ( trackIndex != -1 )
                        loadTrack( trackIndex );
                }
            }
        }
		
		// Read on every start, so a change made in PodcastPreferences applies as soon as the user
		// comes back.
		playMode = PodcastPreferences.getPlayerType( this );
		
		// Both flags are checked so that a second onStart arriving while a bind is still in flight
		// does not bind the same connection twice. onStop clears both flags.
		if ( !audioBound && !audioBindPending )
		{
			audioBindPending = true;
			
	        Intent intent = new Intent( "com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class );
	            
	        intent.putExtra( "com.LanmeRo.Best.extra.PLAYER_TYPE", 2 );
	            
	        // The audio service is only bound here, not started. startAudioIntent starts it when
	        // playback begins.
	        bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}
    
		// The cache service is started as well as bound, and BIND_IMPORTANT raises its priority
		// while bound. If it is already bound, only the cache file selection and preload are
		// repeated.
		if ( !cacheBound && !cacheBindPending )
		{
			cacheBindPending = true;
			
	        Intent intent = new Intent( "com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
	            
			startService( intent );
			bindService( intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
		}
		else if ( cacheBound && audioCacheService != null )
		{
            audioCacheService.setCurrentFile( "audio_cache.dat" );
            audioCacheService.preload( "Podcast_1620301687_065a830e3c_cache.dat" );
		}
		
        // Registered only while the field is null. onStop unregisters and clears each receiver, so
        // each onStart and onStop pair registers and unregisters exactly once.
        if ( audioReceiver == null )
        {
            IntentFilter audioFilter = new IntentFilter( "com.LanmeRo.Best.broadcast.STATE_CHANGED" );
            
            audioFilter.addAction( "com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            audioFilter.addAction( "com.LanmeRo.Best.broadcast.POSITION_CHANGED" );
            audioFilter.addAction( "com.LanmeRo.Best.broadcast.TRACK_CHANGED" );

            audioFilter.addAction( "com.LanmeRo.Best.broadcast.ERROR" );
            
            audioFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioReceiver = new AudioServiceReceiver();
    
            if ( audioReceiver != null )
                localBroadcastManager.registerReceiver( audioReceiver, audioFilter );
        }
    
        if ( downloaderReceiver == null )
        {
            IntentFilter downloaderFilter = new IntentFilter( "com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED" );
    
            downloaderFilter.addAction( "com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS" );
            downloaderFilter.addAction( "com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED" );
        
            downloaderFilter.addAction( "com.LanmeRo.Best.FileDownloader.broadcast.ERROR" );
        
            downloaderFilter.addCategory( Intent.CATEGORY_DEFAULT );

            downloaderReceiver = new FileDownloaderReceiver();
            
            if ( downloaderReceiver != null )
                localBroadcastManager.registerReceiver( downloaderReceiver, downloaderFilter );
        }

        if ( cacheReceiver == null )
        {
            IntentFilter cacheFilter = new IntentFilter( "com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED" );
    
            cacheFilter.addAction( "com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE" );
            cacheFilter.addAction( "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE" );
            cacheFilter.addAction( "com.LanmeRo.Best.AudioCache.broadcast.DELETED" );
            cacheFilter.addAction( "com.LanmeRo.Best.AudioCache.broadcast.CANCELLED" );
        
            cacheFilter.addAction( "com.LanmeRo.Best.AudioCache.broadcast.ERROR" );
        
            cacheFilter.addCategory( Intent.CATEGORY_DEFAULT );

            cacheReceiver = new AudioCacheServiceReceiver();
            
            if ( cacheReceiver != null )
                localBroadcastManager.registerReceiver( cacheReceiver, cacheFilter );
        }
        
        // If we were previously playing this playlist, start updating the seek bar again

        updateSeekBar();
	}

	/**
	 * The save is requested while audioCacheService still holds the bound service, because the
	 * unbinding below sets that field to null. Receivers are removed so no broadcast updates the
	 * hidden page. statusText and seekBar are cleared, which also ends the progressUpdater loop.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
	
		AudioCacheService.requestSave( this, audioCacheService );
		
		if ( audioBound || audioBindPending )
		{
			unbindService( audioConnection );
			audioBound = false;
			audioBindPending = false;
			
			audioService = null;
		}
		
		if ( cacheBound || cacheBindPending )
		{
			unbindService( cacheConnection );
			cacheBound = false;
			cacheBindPending = false;
			
			audioCacheService = null;
		}
    
        if ( audioReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( audioReceiver );                
            audioReceiver = null;
        }
        
        if ( downloaderReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( downloaderReceiver );                
            downloaderReceiver = null;
        }
    
        if ( cacheReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( cacheReceiver );                
            cacheReceiver = null;
        }
    
        statusText = null;
        
        seekBar = null;
    }
    
    /**
     * A non-white swatch colour paints the controls and header backgrounds. A white one leaves
     * them as they are. The highlight colour is always passed on to applyTint, where white again
     * means the theme text colour.
     */
    @Override
    protected void onToolbarSwatchReady( int color, int highlightColor )
    {
        if ( color != Color.WHITE )
        {
            toolbarColor = color;
            
            LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
            
            if ( musicControls != null )
                musicControls.setBackgroundColor( toolbarColor );

            LinearLayout episodeHeader = (LinearLayout) findViewById( R.id.episode_header );
            
            if ( episodeHeader != null )
                episodeHeader.setBackgroundColor( toolbarColor );
        }
        
        applyTint( highlightColor );
    }

	@Override
	protected void setContentView()
	{
		// Supplies the episode layout. onCreate then finds the music_controls ViewStub and other
		// views in it.
		setContentView( R.layout.audio_episode_main );
	}
}

/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, delete or share it. onStart binds to two services and onStop unbinds them.
 * AudioService plays the playlist, and AudioCacheService keeps download status and saved playback
 * positions keyed by track URI. Three local broadcast receivers, registered over the same span,
 * push playback state, position, track changes, cache events and download byte counts back into
 * the views. trackIndex picks the shown item. showTrack, updateSeekBar and syncPlaybackState
 * redraw the controls from it, and most actions first check that the service holds the same
 * playlist and track index.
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

import com.LanmeRo.Best.CacheItem.CacheState;

import java.util.Date;

/**
 * Fields are declared throughout the class body, not only at the top. Cached view references are
 * filled lazily by findViewById and may stay null when the layout lacks a view, so every use
 * checks for null first.
 */
public class Podcast_1620301742_6ad5af8c0e_Episode extends AndromoActivity 
{
    /** Theme resource. */
    int themeId = -1;

    /** Parent activity helper */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /** Boolean indicates that file download feature is available and enabled */
    private static boolean downloadEnabled = true;

    /** Index of the track to be played */
    private int trackIndex = -1;

    /** Indicates that share feature is enabled */
    private boolean shareEnabled = true;

    /** Player type to use when handling click events on the play button */
    private PlayerType playerMode = PlayerType.STREAM;

    /** Handler to post Runnable on *_Episode */
    private final Handler handler = new Handler();

    /**
     * Blink phase of the current time display.
     * true indicates that the display is shown on the next blink.
     */
    private boolean statusBlinkVisible;

    /** Tint color for player controls */
    private int tintColor = 0xDFFFFFFF;

    /** Toolbar color */
    private int toolbarColor;

    /**
     * Display the track at the specified index
     * @param trackIndex
     */
    private void showTrack(int trackIndex)
    {
        // Returns without touching trackIndex when there is no playlist or no item at the index,
        // so an out-of-range request leaves the previous episode on screen.
        if (playlist == null) return;

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) return;

        // Stored only after the item is found. getCurrentTrackUri, the menus and all three
        // receivers read this field to decide whether an event concerns the shown episode.
        this.trackIndex = trackIndex;

        // Get a formatted title and description to show in the activity
        String titleText = audioItem.title;
        String descriptionText = audioItem.description;
        String dateText = "";

        // A parseable date is shown relative to now, at minute resolution, with abbreviated units
        // and month. A date the parser rejects is shown raw. A null or empty date leaves dateText
        // empty, which hides the date view further down.
        if (audioItem.date != null && audioItem.date.length() > 0)
        {
            Date published = DateParser.parse(audioItem.date);
            Date now = new Date();
            if (published != null)
            {
                CharSequence dateSpan = DateUtils.getRelativeTimeSpanString(
                        published.getTime(),
                        now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                dateText = dateSpan.toString();
            }
            else
            {
                dateText = audioItem.date;
            }
        }

        // Update the [title] control
        TextView titleTextView = (TextView)findViewById(R.id.title_text);
        if (titleTextView != null) titleTextView.setText(titleText);

        // Update the [track] control
        TextView trackTextView = (TextView)findViewById(R.id.track_text);

        // The label is one-based: trackIndex 0 in a five-item playlist passes 1 and 5 to the
        // x_of_y format string.
        if (this.trackIndex != -1 && playlist != null)
        {
            String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackTextView != null)
            {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (trackTextView != null) trackTextView.setVisibility(View.GONE);
        }

        // Update the [date] control
        TextView dateTextView = (TextView)findViewById(R.id.date_text);

        if (dateText != null && dateText.length() > 0)
        {
            if (dateTextView != null)
            {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (dateTextView != null) dateTextView.setVisibility(View.GONE);
        }

        // Update the [description] control
        TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
        // Only a null description falls back to the no_description string. An empty description is
        // shown as empty text.
        if (descriptionTextView != null) descriptionTextView.setText(descriptionText == null ? getString(R.string.no_description) : descriptionText);

        // Handle [artist] information, if available

        TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistNameTextView = (TextView)findViewById(R.id.artist_text);

        String copyrightText = "";

        if (copyrightText.length() > 0)
        {
            if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.VISIBLE);
            if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
            if (artistNameTextView != null)
            {
                artistNameTextView.setText(copyrightText);
                artistNameTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.GONE);
            if (artistLineView != null) artistLineView.setVisibility(View.GONE);
            if (artistNameTextView != null) artistNameTextView.setVisibility(View.GONE);
        }

        // Set the download status in subtitle line
        updateStatusFor(audioItem.uri);

        // Make sure that any previous download progress is not displayed
        if (getCacheStatus(audioItem.uri) != CacheState.DOWNLOADING)
        {
            // The download bar is left visible only while this item is DOWNLOADING, so a bar from
            // a previously shown track does not linger. During a download, FileDownloaderReceiver
            // keeps updating it.
            hideDownloadProgress();
        }

        // If there is duration information available, display the full time
        if (audioItem.duration > 0)
        {
            // The seek bar maximum is the item duration times 1000, so a duration of 90 gives a
            // maximum of 90000. Once a prepared service is playing this track, updateSeekBar
            // replaces it with the service's own duration.
            String totalTimeText = TimeFormatter.formatDuration(audioItem.duration);
            setTotalTime(totalTimeText);
            // getSeekBar fills the cached seekBar field on first use, which is why the field, not
            // a local, is used after the check.
            if (getSeekBar() != null) seekBar.setMax(audioItem.duration * 1000);
        }

        // Display any saved playback position
        restoreDownloadProgress(audioItem.uri);

        // The menu refresh runs before syncPlaybackState. When the service is playing this track,
        // syncPlaybackState calls updateSeekBar, which overwrites the saved position restored just
        // above with the live one.
        updateGotoCurrentItem();
        updateDownloadMenuItems();
        syncPlaybackState();

        // Analytics view name and label
        String analyticsViewName = this.getActivityTitleForAnalytics();
        String analyticsLabel = "Podcast (" + ResourceHelper.getResourceName(this, themeId) + ")";
    }

    /**
     * Updates the playback progress indicator
     */
    private void updateSeekBar()
    {
        // The view is looked up again on every call and written back to the field, because onStop
        // clears seekBar. The early returns mean no listener is attached until the audio service
        // is bound. onStart calls this before binding completes, and the connection callback calls
        // it again.
        SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
        this.seekBar = seekBar;
        if (seekBar == null) return;

        if (audioService == null) return;

        // See if the audio service is playing the same list and the displayed track
        boolean servicePlayingPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());

        // Only counts as the same track when both the playlist identity and the index match. The
        // same index in another show's playlist does not match.
        boolean trackPlaying = servicePlayingPlaylist && audioService.trackIndex == trackIndex;

        // Takes live values from the service only when media is prepared and it is this track.
        // Otherwise the position saved by the cache service is shown.
        if (audioService.isPrepared() && trackPlaying)
        {
            // There is a service that has media loaded
            seekBar.setMax(audioService.getDuration());

            String currentTimeText;

            int position = audioService.getPosition();
            // Zero or negative positions are shown as the start of the track.
            if (position > 0)
            {
                seekBar.setProgress(position);
                currentTimeText = TimeFormatter.formatTime(position);
            }
            else
            {
                // Not playing right now
                seekBar.setProgress(0);
                currentTimeText = "0:00";
            }
            setCurrentTime(currentTimeText);

            int duration = audioService.getDuration();

            // A service that reports no duration yet gets "0:00" as the total, rather than being
            // formatted.
            String totalTimeText = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
            setTotalTime(totalTimeText);

            // If currently playing, start the updater
            if (audioService.isPlaying())
            {
                // Starts the once-a-second refresh loop. progressUpdater posts itself again while
                // the service keeps playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            // No active media, restore the position saved by the cache service
            AudioItem audioItem = null;

            // The saved position comes from the cache service, keyed by the item URI, so each
            // episode keeps its own resume point.
            if (playlist != null)
            {
                audioItem = playlist.getItem(trackIndex);
            }

            if (audioCacheService != null && audioItem != null)
            {
                int position = audioCacheService.getProgress(audioItem.uri);

                // If position is non-zero, set the progress

                String currentTimeText = "0:00";
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    currentTimeText = TimeFormatter.formatTime(position);
                }
                else
                {
                    // Not playing right now
                    seekBar.setProgress(0);
                }

                setCurrentTime(currentTimeText);
            }
            else
            {
                // Can't restore progress
                seekBar.setProgress(0);
            }
        }

        // The listener is replaced on each call and reacts only to user drags. It seeks the
        // service only when it holds this track, but it always updates the time text and the saved
        // position. So dragging on an idle episode sets the resume point that playCurrentTrack
        // later sends as SEEK_TO. The whole body is skipped while audioService is null.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser)
                {
                    if (audioService != null)
                    {
                        boolean servicePlayingPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = servicePlayingPlaylist && audioService.trackIndex == trackIndex;
                        if (isCurrentTrack) audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));

                        // Store the position so that the playback position can be restored
                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentTrackUri(), progress);
                    }
                }
            }
        });

        // audioService is known to be non-null here because of the early return above, and
        // trackPlaying limits the pause button to this episode.
        boolean isPlaying = audioService.isPlaying() && trackPlaying;
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * Chooses the play or the pause button depending on the value of isPlaying
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Load a reference to the Play button
        if (playButton == null)
        {
            // Buttons are looked up lazily because this can run from a broadcast or service
            // callback before any other lookup has filled the fields.
            playButton = (ImageButton)findViewById(R.id.play);
        }

        // Load a reference to the Pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        // Load a reference to the play/pause button container
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        // Set OnClickListener for the play/pause button container
        if (buttonsView != null)
        {
            // The container's click action swaps with the state: pause while playing, play
            // otherwise. The two buttons keep the listeners set in onCreate and are shown or
            // hidden below, so exactly one of them is visible.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        // Show the action button based on the value of isPlaying

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Click listener that starts playback
     */
    final class PlayClickListener implements View.OnClickListener
    {
        /**
         * Uses playerMode, which onStart reloads from PodcastPreferences, so a changed preference
         * applies the next time the activity starts.
         */
        @Override
        public void onClick(View view)
        {
            playCurrentTrack(playerMode);

            // Track analytics
            String analyticsViewName = getActivityTitleForAnalytics();
        }
    }

    /**
     * Click listener that pauses playback
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // pausePlayback does nothing unless the service holds this episode.
            pausePlayback();
        }
    }

    /**
     * Play the requested track, downloading or streaming if necessary
     */
    private void playCurrentTrack(PlayerType playerType)
    {
        // An index outside the playlist ends the call before the service is touched.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        // Initialize the player with the song list

        if (audioService != null)
        {
            // The service is handed this playlist and player type 2 before any PLAY intent, so the
            // TRACK_INDEX sent below refers to this playlist. Player type 2 is also the value the
            // receivers and onServiceConnected check for.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) return;


        // Local and bundled items skip every cache check and play at once. An item that fails
        // both this test and the downloadable, unrestricted test below leaves the method without
        // starting anything.
        boolean isLocalOrAsset = audioItem.isLocal() || audioItem.isAsset();

        if (isLocalOrAsset)
        {
            // Local and bundled items skip every cache check and play at once. The PLAY intent
            // carries the index, player type 2 and the seek bar position, so playback starts where
            // the bar sits.
            int trackIndex = this.trackIndex;

            // Build intent to trigger playlist
            Intent audioIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            int progress = getSeekPosition();
            audioIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", progress);
            // The start position is also written to the cache service, so the saved resume point
            // matches what was just requested.
            if (audioCacheService != null) audioCacheService.setProgress(audioItem.uri, progress);

            // The status reads PLAYING as soon as the request goes out. The service's
            // STATE_CHANGED broadcasts then refine it.
            updateStatusText(CacheState.PLAYING);

            // Unlike the cached and streamed branches below, this one returns straight away.
            startPlaybackService(audioIntent);
            return;
        }

        // Only a downloadable item that is not restricted is handled from here on

        if ((audioItem.isRestricted() == false) && (audioItem.isRemote()))
        {
            // See if the CacheService is available
            if (audioCacheService != null)
            {
                // Cached copy present: plays from the cache whatever the player type is, even when
                // streaming was requested from the context menu.
                if (audioCacheService.isAvailable(audioItem.uri))
                {
                    // The item is available in the cache, play from cache
                    int trackIndex = this.trackIndex;

                    // Build intent to trigger playlist
                    Intent audioIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                    int progress = getSeekPosition();
                    audioIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", progress);
                    audioCacheService.setProgress(audioItem.uri, progress);

                    CacheState cacheState = CacheState.PLAYING;
                    // If the service is already on this same URI and streaming, the label stays
                    // STREAMING rather than switching to PLAYING.
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                    {
                        cacheState = CacheState.STREAMING;
                    }
                    updateStatusText(cacheState);

                    startPlaybackService(audioIntent);
                }
                else
                {
                    // Not available in cache, see what the player type is
                    if (playerType == PlayerType.STREAM)
                    {
                        // Not cached and streaming was chosen: the same PLAY intent as above, with
                        // the label defaulting to STREAMING.
                        int trackIndex = this.trackIndex;

                        // Build intent to trigger playlist
                        Intent audioIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        audioIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                        int progress = getSeekPosition();
                        audioIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", progress);
                        audioCacheService.setProgress(audioItem.uri, progress);

                        CacheState cacheState = CacheState.STREAMING;
                        // The mirror of the cached branch: if the service is already on this file
                        // and not streaming, the label shows PLAYING.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isStreaming())
                        {
                            cacheState = CacheState.PLAYING;
                        }
                        updateStatusText(cacheState);

                        startPlaybackService(audioIntent);
                    }
                    else
                    {
                        // Before starting the transfer, make sure the file can be downloaded
                        String fileUri = audioItem.uri;
                        // canDownload rejects QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. In
                        // those states a download-mode press does nothing at all, with no message.
                        if (!canDownload(fileUri)) return;

                        // The resume point is saved before the transfer starts, so the position on
                        // the seek bar survives until the download finishes.
                        if (fileUri != null && fileUri.length() > 0)
                        {
                            // Make sure that external storage is available
                            if (StorageUtils.isExternalStorageAvailable())
                            {
                                // Store the playback position before the download starts
                                audioCacheService.setProgress(audioItem.uri, getSeekPosition());

                                // true is passed here, while the plain Download menu items pass
                                // false. A false return is reported to the user but not retried.
                                boolean startedDownload = audioCacheService.startDownload(fileUri, true);
                                if (!startedDownload)
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            else
            {
                // A remote, unrestricted item cannot play or download while the cache service is
                // unbound, so the user only gets this message.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Current status of the Cache Service */
    private boolean cacheServiceConnected;

    /** Used to prevent double binding */
    private boolean cacheServiceBinding;

    /** Cache service connection object. */
    private AudioCacheService audioCacheService;

    /** Reference to CacheService */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // The binder is cast to ServiceBinder, and the service comes from its serviceReference,
        // which may give null. The connected flag is set even in that case, so onStop still
        // unbinds.
        @Override public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceConnected = true;

            if (audioCacheService != null)
            {
                // Selects the shared cache file and preloads this show's file. These are the same
                // two names AudioCacheServiceReceiver matches on LOADED. onStart repeats this when
                // the connection already exists.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preload("Podcast_1620301742_6ad5af8c0e_cache.dat");

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        // The status and the saved position were skipped in showTrack while the
                        // cache service was unbound, so they are applied here. The saved position
                        // is restored only when the audio service is not on this track, so a live
                        // position is not overwritten by a stale one.
                        String fileUri = audioItem.uri;

                        // Update the status of the download
                        updateStatusFor(fileUri);

                        // If the requested track (trackIndex) is not same as track being played,
                        //   restore progress.
                        if (audioService == null ||
                            playlist.isSameAs(audioService.getPlaylist()) == false ||
                            audioService.trackIndex != trackIndex)
                        {
                            // Restore progress
                            restoreDownloadProgress(fileUri);
                        }
                    }

                    // Update the Download/Delete/Cancel Download menu items
                    updateDownloadMenuItems();
                }
            }
        }

        // Only the cache fields are cleared here. The binding flag is left for onStop to reset
        // when it unbinds.
        @Override public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    /** Call startService() with the specified intent and bind to the service if not yet connected.
     * @param audioIntent Intent to start the service
     */
    private void startPlaybackService(Intent audioIntent)
    {
        // startService keeps the player running after this activity unbinds. Binding happens only
        // once, and audioServiceBinding is set first so onStop unbinds even if the connection has
        // not completed yet.
        startService(audioIntent);
        if (!audioServiceConnected)
        {
            audioServiceBinding = true;
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // Audio service is already connected. Update the seekbar so that the user can see
            // that something happened as a result of his action.

            updateSeekBar();
        }
    }

    /**
     * Options menu creation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Create options menu
        MenuInflater inflater = getMenuInflater();
        // The item references are kept in fields so updateGotoCurrentItem and
        // updateDownloadMenuItems can toggle visibility outside onPrepareOptionsMenu, then ask for
        // a redraw.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Find the MenuItems
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is always shown in the toolbar with the share icon. With
        // it off, the item is removed from the menu entirely.
        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Replace the icon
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Configure the MenuItems
       
        if (gotoCurrentTrackItem != null)
         {
            // Go-to-current is shown only when the service holds this playlist, the playlist has a
            // current index, and that index differs from the shown one. Example: service on index
            // 3 while index 1 is shown makes it visible; showing index 3 hides it.
            if (playlist != null && audioService != null)
            {
                boolean servicePlayingPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());

                int playingTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(servicePlayingPlaylist &&
                        playingTrackIndex != -1 && playingTrackIndex != trackIndex);
            }
            else
            {
                // Disable the item.
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Any of these missing hides all three download-related items, since each needs both the
        // cache service and an item.
        if (downloadEnabled == false || audioCacheService == null || playlist == null)
        {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        else
        {
            String fileUri = getCurrentTrackUri();

            // Show only if the item is downloadable and not yet in the cache

            AudioItem audioItem = playlist.getItem(trackIndex);
            // downloadable means an item exists, is remote, and is not already in the cache. Local
            // or bundled items never show Download or Cancel.
            boolean downloadable = !(audioItem == null || audioItem.isRemote() == false || audioCacheService.isAvailable(fileUri));

            if (downloadItem != null)
            {
                downloadItem.setVisible(downloadable && canDownload(fileUri));
            }

            if (cancelDownloadItem != null)
            {
                // Here a QUEUED status also shows Cancel, while updateDownloadMenuItems tests
                // DOWNLOADING only.
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUri));
            }

            if (deleteItem != null)
            {
                // Delete is shown only for a remote item whose file is in the cache.
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isAvailable(getCurrentTrackUri()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Options menu selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        // Handle item selection
        switch (item.getItemId())
        {
                // Opens PodcastPreferences. The chosen player type is read back in onStart.
                case R.id.preferences:
                    intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
                    return true;

                // The subject is the title plus optional details in parentheses. With artist A,
                // album B and a parseable date this gives "Title (A, B, date)". With no artist it
                // gives "Title (B, date)". With only a parseable date it gives "Title (date)".
                // With none of the three it is just the title. Dates the parser rejects are left
                // out.
                case R.id.share:
                    String subject = "";
                    String albumInformation = "";
                    String body = getTitle().toString();
                    String url = "";

                    // Get information about the displayed item
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String title = audioItem.title;
                            String artist = audioItem.artist;
                            String album = audioItem.album;
                            String releaseDate = audioItem.date;
                            boolean hasArtist = (artist != null && artist.length() > 0);
                            boolean hasAlbum = (album != null && album.length() > 0);
                            boolean hasDate = (releaseDate != null && releaseDate.length() > 0);

                            // Build the title & album information

                            subject = title;

                            if (hasArtist || hasAlbum || hasDate)
                            {
                                subject = title + " (";

                                // Add the song artist
                                if (hasArtist)
                                {
                                    subject += artist;
                                    if (hasAlbum)
                                    {
                                        subject += ", ";
                                        subject += album;
                                    }
                                    // Add the release date (if specified)
                                    if (hasDate)
                                    {
                                        Date date = DateParser.parse(releaseDate);
                                        if (date != null)
                                        {
                                            subject += ", ";
                                            subject += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                else
                                {
                                    if (hasAlbum)
                                    {
                                        subject += album;

                                        if (hasDate)
                                        {
                                            Date date = DateParser.parse(releaseDate);
                                            if (date != null)
                                            {
                                                subject += ", ";
                                                subject += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                            }
                                        }
                                    }
                                }

                                // Add the release date (if specified), if neither artist nor album was added

                                if (hasDate && !hasArtist && !hasAlbum)
                                {
                                    Date date = DateParser.parse(releaseDate);
                                    if (date != null) subject += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }

                                subject += ")";
                            }

                            // The share text is the subject, a space, then the item URI. When a
                            // playlist exists this replaces the activity title as the body.
                            albumInformation = subject + " ";

                            url = audioItem.uri;
                            albumInformation += url;
                        }
                     body = albumInformation;
                    }

                // Construct the intent for the chooser
                intent = new Intent(Intent.ACTION_SEND);
                // Sends the body as plain text, wrapped in the listening_to string.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, body));
                startActivity(intent);
                return true;


                // Jumps to the playlist's current index, which the service side advances. If there
                // is none, the user is told instead.
                case R.id.goto_current_track:
                    // Try to find the currently playing track and set the current index
                    int currentTrackIndex = -1;

                    if (playlist != null)
                    {
                        currentTrackIndex = playlist.getCurrentIndex();
                        if (currentTrackIndex != -1)
                        {
                            showTrack(currentTrackIndex);
                            return true;
                        }

                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // There is no playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return true;

                // When bound, the cache service is called directly. Otherwise an intent starts the
                // service with FROM_URI and AUTOPLAY false, so a download can begin before binding
                // has completed.
                case R.id.download:
                    // Download the item
                    if (audioCacheService != null)
                    {
                        audioCacheService.startDownload(getCurrentTrackUri(), false);
                    }
                    else
                    {
                        intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentTrackUri());
                        intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                        startService(intent);
                    }

                    return true;

                // Cancelling needs a bound cache service. Without one the item just consumes the
                // click.
                case R.id.cancel_download:
                    if (audioCacheService != null)
                    {
                        audioCacheService.cancelDownload(getCurrentTrackUri());
                    }
                    return true;

                // Delete falls back to a DELETE intent carrying FROM_URI when the cache service is
                // not bound, like Download above.
                case R.id.delete:
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCache(getCurrentTrackUri());
                    }
                    else
                    {
                        intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentTrackUri());
                        startService(intent);
                    }
                    return true;

                // The seek to 0 happens whenever the service holds this playlist, even on another
                // track. The saved position reset goes to the playlist's current item, and the
                // seek bar resets only when that item is the one shown.
                case R.id.rewind:
                    // Rewind the current track, if any.
                    if (isServicePlayingPlaylist())
                    {
                        audioService.seekTo(0);

                        // Update progress map
                        if (audioCacheService != null && playlist != null)
                        {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) audioCacheService.setProgress(audioItem.uri, 0);
                        }

                        if (getSeekBar() != null && isCurrentTrackPlaying())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    return true;

                // Sent as a STOP intent to the service, and only when the service holds this
                // playlist.
                case R.id.stop:
                    if (isServicePlayingPlaylist())
                    {
                        intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                        startService(intent);
                    }

                    return true;

                // Unhandled ids go to the base activity.
                default:
                    return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Context menu selection.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;

        // Handle item selection
        switch (item.getItemId())
        {
            // Forces streaming whatever the saved preference is. Cached items still play from the
            // cache, because playCurrentTrack checks the cache first.
            case MENU_CONTEXT_STREAM_ONLY:
                // Stream the track
                playCurrentTrack(PlayerType.STREAM);
                // Cases that break, rather than return, fall through to the code after the switch
                // and end with true.
                break;

            case MENU_CONTEXT_PLAY_DEFAULT:
                // Run the default onClick Listener
                playCurrentTrack(playerMode);
                break;

            // Same STOP intent as the options menu, again only when the service holds this
            // playlist.
            case MENU_CONTEXT_STOP:
                if (isServicePlayingPlaylist())
                {
                    intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;


            // Pauses only when the service holds this episode.
            case MENU_CONTEXT_PAUSE:
                if (isCurrentTrackPlaying())
                    pausePlayback();
                return true;

            // Same direct-call-or-intent path as the Download option, with AUTOPLAY false.
            case MENU_CONTEXT_DOWNLOAD:
                // Download the item
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentTrackUri(), false);
                }
                else
                {
                    intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentTrackUri());
                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Download and play: the PendingIntent starts playback of this track once the download
            // completes.
            case MENU_CONTEXT_DOWNLOAD_AND_PLAY:
            {
                if (playlist == null) return true;

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) return true;

                // Build a PendingIntent that plays the track once it is downloaded
                int requestCode = RequestCodes.next();

                // Each call takes a fresh request code from RequestCodes.next(). Android treats
                // PendingIntents that differ only in extras as the same one, so a shared code
                // would reuse an earlier request for another track.
                PendingIntent pendingIntent = Podcast_1620301742_6ad5af8c0e.buildPlayPendingIntent(
                        this, playlist, trackIndex, audioItem.title, requestCode);

                if (audioCacheService != null)
                {
                    // The PendingIntent is handed over with the queued download. The two flags
                    // differ from the plain download call.
                    audioCacheService.enqueueDownload(getCurrentTrackUri(), false, true, pendingIntent);
                }
                else
                {
                    // The unbound fallback carries AUTOPLAY true and the PendingIntent as extras,
                    // so it behaves like the bound path.
                    intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentTrackUri());
                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                break;
            }


            case MENU_CONTEXT_CANCEL_DOWNLOAD:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentTrackUri());
                }
                return true;


            // Same rewind steps as the options menu.
            case MENU_CONTEXT_REWIND:
                // Rewind the current track, if any.
                if (isServicePlayingPlaylist())
                {
                    audioService.seekTo(0);

                    // Update progress map
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) audioCacheService.setProgress(audioItem.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case MENU_CONTEXT_DELETE:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCache(getCurrentTrackUri());
                }
                else
                {
                    intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentTrackUri());
                    startService(intent);
                }
                return true;

            // Unknown ids go to the base class, skipping the shared return below.
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the stream, default-play and download-and-play cases.
        String analyticsViewName = this.getActivityTitleForAnalytics();

        return true;
    }

    /** Add a menu item to a context menu if it is not already present */
    private static void addMenuItemIfAbsent(ContextMenu menu, int menuItemId, int strResourceId)
    {
        // The same ids can be added again when the menu is rebuilt for several registered views,
        // so an id already present is not added a second time.
        MenuItem item = menu.findItem(menuItemId);
        if (item == null) menu.add(0, menuItemId, 0, strResourceId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The header is set even when no services are bound. Items are added only once the cache
        // service and playlist are available.
        super.onCreateContextMenu(menu,  v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) return;

        AudioItem audioItem = playlist.getItem(trackIndex);
        // This branch covers an item with nothing to download: missing, local or bundled, or
        // already cached.
        if (audioItem == null || audioItem.isRemote() == false || audioCacheService.isAvailable(getCurrentTrackUri()))
        {
            // Nothing to download for the item.
            if (audioService == null)
            {
                // No service, no player - allow player to be started pretty much any situation
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) addMenuItemIfAbsent(menu, MENU_CONTEXT_PLAY_DEFAULT, R.string.audio_context_menu_play);
            }
            else
            {
                // Play appears unless this episode is playing. Pause appears only while it plays,
                // and Stop while it plays or is paused. Example: service paused on the shown
                // episode gives Play and Stop but no Pause.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) addMenuItemIfAbsent(menu, MENU_CONTEXT_PLAY_DEFAULT, R.string.audio_context_menu_play);
                if (isCurrentTrackPlaying() && audioService.isPlaying()) addMenuItemIfAbsent(menu, MENU_CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) addMenuItemIfAbsent(menu, MENU_CONTEXT_STOP, R.string.audio_context_menu_stop);
            }
        }
        else
        {
            // Allow downloading this item
            if (downloadEnabled && canDownload(getCurrentTrackUri()))
            {
                // Both download entries need the feature switch on and a status canDownload
                // accepts.
                addMenuItemIfAbsent(menu, MENU_CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, MENU_CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
            }

            // Cancel follows the cache status, so it can appear alongside the Download entries.
            if (isQueuedOrDownloading(getCurrentTrackUri()))
            {
                addMenuItemIfAbsent(menu, MENU_CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            // Streaming is offered only when the cache status is none of STREAMING, DOWNLOADING,
            // DOWNLOADED, PLAYING or PAUSED. A QUEUED item can therefore still be streamed.
            String fileUri = getCurrentTrackUri();
            boolean allowStream = false;
            if (audioCacheService != null)
            {
                CacheState status = audioCacheService.getStatus(fileUri);
                allowStream = (status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED);
            }
            if (allowStream)
            {
                addMenuItemIfAbsent(menu, MENU_CONTEXT_STREAM_ONLY, R.string.audio_context_menu_stream);
            }

            // isCurrentTrackPlaying is false when audioService is null, so the service calls after
            // && run only with a bound service.
            if (isCurrentTrackPlaying() && audioService.isPlaying()) addMenuItemIfAbsent(menu, MENU_CONTEXT_PAUSE, R.string.audio_context_menu_pause);
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) addMenuItemIfAbsent(menu, MENU_CONTEXT_STOP, R.string.audio_context_menu_stop);
        }

        // Allow rewinding when there is a playback position
        if (seekBar != null && seekBar.getProgress() > 0) addMenuItemIfAbsent(menu, MENU_CONTEXT_REWIND, R.string.audio_context_menu_rewind);

        // If the file is already downloaded, allow it to be deleted
        if (audioCacheService.isAvailable(getCurrentTrackUri())) addMenuItemIfAbsent(menu, MENU_CONTEXT_DELETE, R.string.audio_context_menu_delete);
    }

    /**
     * Pause playback and set the status icon to PAUSED
     */
    private void pausePlayback()
    {
        // Returns when the service holds another track, so a pause never affects another episode's
        // playback.
        if (audioService == null || isCurrentTrackPlaying() == false) return;

        // Set the status icon, then pause the playback service
        if (audioCacheService != null)
            audioCacheService.setStatus(getCurrentTrackUri(), CacheState.PAUSED);

        // The PAUSED status is stored in the cache service before the PAUSE intent goes out. The
        // button swap comes later, from the service's STATE_CHANGED broadcast.
        Intent intent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
    }

    /** Returns true if the current track is playing */
    private boolean isCurrentTrackPlaying()
    {
        // True whenever the service holds this playlist at this index, even when it is paused or
        // stopped. Actual playing is checked separately with audioService.isPlaying().
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex);
    }

    /** Returns true for a non-blank fileUri that matches the URI of the current track */
    private boolean isCurrentFile(String fileUri)
    {
        // getCurrentTrackUri gives an empty string when no item is shown, so rejecting null and
        // empty input means an empty URI never counts as a match.
        if (fileUri == null || fileUri.length() == 0) return false;
        return (fileUri.equals(getCurrentTrackUri()));
    }

    /** Returns the AudioCacheService status code for the specified file */
    private CacheState getCacheStatus(String fileUri)
    {
        // When unbound, NONE is reported, which showTrack treats like any state other than
        // DOWNLOADING.
        if (audioCacheService != null)
        {
            return audioCacheService.getStatus(fileUri);
        }
        else
        {
            // Status fallback while the cache service is not bound.
            return CacheState.NONE;
        }
    }

    /** Returns true if the currently active playlist is already playing */
    private boolean isServicePlayingPlaylist()
    {
        // Checks only the playlist, not the index. Rewind and Stop use it, so they act while the
        // service is on any track of this show.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /** Returns true if the requested file is downloading */
    private boolean isDownloading(String fileUri)
    {
        // Unlike isQueuedOrDownloading, a QUEUED file is not counted.
        if (audioCacheService == null) return false;
        return (audioCacheService.getStatus(fileUri) == CacheState.DOWNLOADING);
    }

    /** Returns true if the requested file is in the queue or downloading */
    private boolean isQueuedOrDownloading(String fileUri)
    {
        // Both menu paths use this to offer Cancel.
        if (audioCacheService == null) return false;
        CacheState status = audioCacheService.getStatus(fileUri);
        return (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
    }

    /** Returns true if the requested file may be downloaded or streamed/downloaded.  */
    private boolean canDownload(String fileUri)
    {
        // Unbound means no. Example: status NONE or ERROR allows a download, while DOWNLOADED or
        // PLAYING does not.
        if (audioCacheService == null) return false;
        CacheState status = audioCacheService.getStatus(fileUri);
        return (status != CacheState.QUEUED && status != CacheState.DOWNLOADING &&
                status != CacheState.DOWNLOADED && status != CacheState.PLAYING);
    }

    /** Return the playback progression position */
    private int getSeekPosition()
    {
        // Becomes the SEEK_TO extra and the saved progress, so with no seek bar playback starts at
        // 0.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /** Enable or disable goto current track menu item as needed. */
    private void updateGotoCurrentItem()
    {
        // The current visibility is compared first, and the menu is invalidated only on a change.
        // invalidate leads to onPrepareOptionsMenu, which computes the same item again.
        if (gotoCurrentTrackItem != null)
        {
            boolean currentlyVisible = gotoCurrentTrackItem.isVisible();
            boolean setVisible = false;

            // Needs a bound service, a shown track and the service on this playlist. The item is
            // then shown when the playlist's current index is not the shown one.
            if (audioService != null && trackIndex != -1)
            {
                if (isServicePlayingPlaylist())
                {
                    if (!isAtCurrentTrack())
                    {
                        // Make goto current track visible
                        setVisible = true;
                    }
                }
            }

            if (currentlyVisible != setVisible)
            {
                gotoCurrentTrackItem.setVisible(setVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Set the visibility and enable/disable download, cancel and delete functions based
     * on current download state of current item.
     */
    private void updateDownloadMenuItems()
    {
        // Changes are gathered so the menu is invalidated once, and only when some visibility
        // actually changed.
        boolean invalidate = false;

        if (audioCacheService == null || playlist == null)
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }

            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        else
        {
            String fileUri = getCurrentTrackUri();

            // Get the selected item and see if it can be downloaded

            AudioItem audioItem = playlist.getItem(trackIndex);
            // This local flag shares its name with the canDownload method, which is why the next
            // check calls this.canDownload.
            boolean canDownload = !(audioItem == null || audioItem.isRemote() == false || audioCacheService.isAvailable(fileUri));

            if (downloadItem != null)
            {
                boolean currentlyVisible = downloadItem.isVisible();
                boolean setVisible = canDownload && this.canDownload(fileUri);
                if (currentlyVisible != setVisible)
                {
                    downloadItem.setVisible(setVisible);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean currentlyVisible = cancelDownloadItem.isVisible();
                // Here Cancel tracks DOWNLOADING only, while onPrepareOptionsMenu also counts
                // QUEUED. After an invalidate, onPrepareOptionsMenu runs and sets this item again.
                boolean setVisible = canDownload && isDownloading(fileUri);
                if (currentlyVisible != setVisible)
                {
                    cancelDownloadItem.setVisible(setVisible);
                    invalidate = true;
                }
            }

            if (deleteItem != null)
            {
                boolean currentlyVisible = deleteItem.isVisible();
                // Same rule as onPrepareOptionsMenu: a remote item that is already cached.
                boolean setVisible = audioItem != null && audioItem.isRemote() && audioCacheService.isAvailable(getCurrentTrackUri());
                if (currentlyVisible != setVisible)
                {
                    deleteItem.setVisible(setVisible);
                    invalidate = true;
                }
            }
        }

        if (invalidate) supportInvalidateOptionsMenu();
    }

    /** Returns true if the playlist's current track is the displayed track */
    private boolean isAtCurrentTrack()
    {
        // Reads the playlist's own current index, which is the service's copy once
        // onServiceConnected has adopted it.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /** Currently active playlist */
    private Playlist playlist;

    /** MenuItem reference to go to current track */
    private MenuItem gotoCurrentTrackItem;

    /** MenuItem reference to download menu item */
    private MenuItem downloadItem;

    /** MenuItem reference to cancel download menu item */
    private MenuItem cancelDownloadItem;

    /** MenuItem reference to delete menu item */
    private MenuItem deleteItem;

    /** Controls that the user sees */
    private ProgressBar downloadProgress;
    /**
     * seekBar and statusText are cleared in onStop and looked up again on demand. The other cached
     * views keep their references across restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Fills the cached field on first use. Callers then read the field directly after a non-null
     * check.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns an empty string rather than null when there is no playlist or item, so the callers'
     * equals and cache lookups need no null check.
     */
    private String getCurrentTrackUri()
    {
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) return audioItem.uri;
        }

        return "";
    }

    /** Update the status message text */
    private void setStatusMessage(String message)
    {
        // Shows free text such as buffering, deleted or byte progress, bypassing the CacheState
        // labels. A later updateStatusText replaces it.
        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(message);
    }

    /** Update the status message text for the specified file */
    private void updateStatusFor(String fileUri)
    {
        // Does nothing while the cache service is unbound, so the old text stays. The cache
        // connection callback calls this again once bound.
        if (audioCacheService != null)
        {
            CacheState status = audioCacheService.getStatus(fileUri);
            updateStatusText(status);
        }
    }

    /** Hide the download progress bar */
    private void hideDownloadProgress()
    {
        // Looks the bar up lazily, because the download progress handler may be the first code to
        // need it.
        if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }

    /** Restores the saved playback position of the file */
    private void restoreDownloadProgress(String fileUri)
    {
        // With the cache service unbound nothing changes. A positive saved position with no seek
        // bar view also changes nothing, because neither branch runs.
        if (audioCacheService != null)
        {
            int progress = audioCacheService.getProgress(fileUri);
            // A saved position of 0 puts the seek bar and time text back to 0:00. A positive
            // position is shown as it is.
            if (progress > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(progress);
                String currentTimeText = TimeFormatter.formatTime(progress);
                setCurrentTime(currentTimeText);
            }
            else if (progress <= 0) resetProgress();
        }
    }

    /**
     * Reset the SeekBar and current time
     */
    private void resetProgress()
    {
        // Looked up lazily, since onStop may have cleared the field.
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);

        String currentTimeText = "0:00";
        setCurrentTime(currentTimeText);
    }

    /** Updates the SeekBar once a second while playing */
    private Runnable progressUpdater = new Runnable()
    {
        // The loop keeps running while the service is playing or paused, but posts itself again
        // only while playing. A pause therefore ends it after one last update. Once onStop clears
        // seekBar and audioService, the next run stops as well.
        @Override public void run()
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                // Make sure that the service is playing the right track in the right location
                boolean isCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                boolean isCurrentTrack = isCurrentPlaylist && audioService.trackIndex == trackIndex;

                // When the service has moved to another track, the display is left alone but the
                // loop continues.
                if (isCurrentTrack)
                {
                    int position = audioService.getPosition();
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        String currentTimeText = TimeFormatter.formatTime(position);
                        setCurrentTime(currentTimeText);
                    }
                    else
                    {
                        // Not playing right now
                        seekBar.setProgress(0);
                        String currentTimeText = "0:00";
                        setCurrentTime(currentTimeText);
                    }
                }

                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /** Update the [currentTime] text field */
    private void setCurrentTime(String timeText)
    {
        // Looked up lazily. startStatusBlink only works once this lookup has filled the field.
        if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setText(timeText);
    }

    /** Updates the total time of the track */
    private void setTotalTime(String timeText)
    {
        // Looked up lazily, like the current time view.
        if (totalTimeText == null) totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(timeText);
    }

    /**
     * Updates the status text
     * @param cacheState Current status for the current file
     */
    private void updateStatusText(CacheState cacheState)
    {
        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);

        if (statusText != null)
        {
            // STOPPED and READY leave the status line blank. Every other state shows the label
            // from CacheState.getLabel.
            if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Sync the playback start/stop/pause controls
     */
    private void syncPlaybackState()
    {
        // Repeats the STATE_CHANGED handling in AudioServiceReceiver for the state at hand, so a
        // change to one should be made to both.
        if (audioService == null) return;

        // The buttons follow isPlaying() on its own, while the branches below use getState().
        updatePlayPauseButtons(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getState();

        if (state == AudioService.PlaybackState.Playing)
        {
            // updateSeekBar also starts the once-a-second progress loop for this track.
            updateSeekBar();
            startStatusBlink();

            CacheState cacheState = CacheState.PLAYING;
            // A cache status other than NONE replaces the default. Example: a cached file reported
            // as DOWNLOADED shows DOWNLOADED rather than PLAYING.
            cacheState = resolveCacheStatus(getCurrentTrackUri(), cacheState);

            updateStatusText(cacheState);
        }
        else
        {
            // A paused state stops the blink timer and shows PAUSED.
            if (state == AudioService.PlaybackState.Paused)
            {
                stopStatusBlink();

                CacheState cacheState = CacheState.PAUSED;
                updateStatusText(cacheState);
            }
            else
            {
                // A stopped state resets the time to 0:00, blinks it, and shows the cache status
                // or STOPPED.
                if (state == AudioService.PlaybackState.Stopped)
                {
                    resetProgress();
                    startStatusBlink();

                    CacheState cacheState = CacheState.STOPPED;
                    cacheState = resolveCacheStatus(getCurrentTrackUri(), cacheState);

                    updateStatusText(cacheState);
                }
                else
                {
                    // While preparing, the buffering message is shown only for a remote item that
                    // has no cached copy, or when the cache service is unbound.
                    if (state == AudioService.PlaybackState.Preparing)
                    {
                        startStatusBlink();

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                if (audioItem.isRemote())
                                {
                                    if (audioCacheService == null || audioCacheService.isAvailable(audioItem.uri) == false)
                                    {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /** If cached, the returned value will override the specified defaultMessage */
    private CacheState resolveCacheStatus(String fileUri, CacheState defaultStatus)
    {
        // Example: with the cache unbound, or when it reports NONE, PLAYING passed in comes back
        // as PLAYING. A reported STREAMING comes back as STREAMING.
        CacheState result = CacheState.NONE;
        if (audioCacheService != null)
        {
            result = audioCacheService.getStatus(fileUri);
        }

        if (result == CacheState.NONE) return defaultStatus;
        return result;
    }

    private void applyTintColor(int color)
    {
    // -1 asks for the text colour of the toolbar theme. If that theme attribute does not resolve,
    // tintColor keeps its current value, which starts as the field default.
    if (color == -1)
    {
        // Use the toolbar theme color
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            color = ThemeUtils.getTextColor(this, themeId);
            tintColor = color;
        }
    }
    else
    {
        tintColor = color;
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);

    if (imageView != null)
    {
        // SRC_IN paints the tint colour over the icon's pixels and keeps the icon's own
        // transparency, so the shape is unchanged.
        imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null)
    {
        imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

        // The same tint is applied to the time, status, track and date text views.
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(tintColor);

        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) textView.setTextColor(tintColor);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(tintColor);

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(tintColor);

        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) textView.setTextColor(tintColor);
    }

    /**
     * Marks this activity as a detail screen for the base activity.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Class names of the parent activities.
     */
    @Override
    public String[] getParentClassNamesArray()
    {

        // The parent activity class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes the fixed path "material" to the shared static helper.
        String path = "material";
        return parentChecker.isReachable(this, path);
    }

    /**
     * Handler of ServiceConnection requests related to AudioService
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Audio service connection callback.
        @Override public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            // Returns before setting the connected flag when the reference is empty.
            // audioServiceBinding stays true, so onStop still unbinds.
            if (audioService == null) return;

            audioServiceConnected = true;
            // Runs before the playlist reconciliation below, so the seek bar shows either the live
            // position or the saved one straight away.
            updateSeekBar();

            if (playlist != null)
            {
                // See if the audio service is current. If not, give it this activity's playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist and
                // player type 2.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The service has no playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else
                {
                    // For the same playlist, the activity switches to the service's instance, so
                    // getCurrentIndex and the item lookups reflect the service's live position.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // The playlists match
                        playlist = servicePlaylist;
                    }
                    else
                    {
                        // Another show's playlist is replaced only while the service is not
                        // preparing, playing or paused. Otherwise the service keeps it and this
                        // activity keeps its own.
                        boolean allowStop = ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                                (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                                (servicePlaylist.playbackState != AudioService.PlaybackState.Paused));

                        if (allowStop)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // The menu is rebuilt because the go-to-current rule depends on the playlist match
                // just settled.
                supportInvalidateOptionsMenu();

                // If the displayed track is the paused track of the audio service, blink the time
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
                {
                    // Get the current track
                    AudioItem audioItem;
                    // When the shown episode is the service's paused item, the time stops
                    // blinking, matching what a Paused broadcast does.
                    audioItem = playlist.getCurrentItem();
                    if (audioItem != null)
                    {
                        AudioItem servicePlaylistItem;
                        servicePlaylistItem = audioService.getCurrentItem();
                        if (audioItem.isSameAs(servicePlaylistItem))
                            stopStatusBlink();
                    }
                }

            }
            else
            {
                // See if the audio service has a playlist
                Playlist servicePlaylist = audioService.getPlaylist();

                // The activity does not have a playlist. If the audio service has one,
                // see if it was started by this activity.

                if (servicePlaylist != null && servicePlaylist.size() > 0)
                {
                    // Without a playlist of its own, the activity takes the service's playlist
                    // only if it was started with player type 2 and records this class name
                    // exactly, or a fragment of it. It then shows the service's current track.
                    if (audioService.getPlayerType() == 2)
                    {
                        String className = Podcast_1620301742_6ad5af8c0e_Episode.this.getClass().getName();
                        if (className.equals(servicePlaylist.className) ||
                            className.contains(servicePlaylist.classNameFragment))
                        {
                            // Okay to use this playlist
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Cleared here when the connection is lost. onStop clears the same fields on a normal
        // unbind.
        @Override public void onServiceDisconnected(ComponentName name)
        {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Handler of broadcast events posted by the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Audio service broadcast handler.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The state change applies only for player type 2, an existing playlist and item, the
            // playlist's current index equal to the shown track, and the broadcast item being the
            // playlist's current item. Any other STATE_CHANGED falls to the reset below.
            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action))
            {
                // Get extra data including the new state
                String stateString = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                // A missing PLAYER_TYPE extra reads as 0, which never matches 2.
                int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);

                AudioItem audioItem = intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");

                // Update the play/pause button to reflect the new state
                if ((playerType == 2) && (playlist != null) && (audioItem != null) && (playlist.getCurrentIndex() == trackIndex))
                    if (audioItem.isSameAs(playlist.getCurrentItem()))
                    {
                        // Update UI
                        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                        // Same steps as syncPlaybackState, driven by the broadcast state instead
                        // of the service's getState().
                        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                        if (state == AudioService.PlaybackState.Playing)
                        {
                            updateSeekBar();
                            startStatusBlink();

                            CacheState cacheState = CacheState.PLAYING;
                            cacheState = resolveCacheStatus(getCurrentTrackUri(), cacheState);

                            updateStatusText(cacheState);
                        }
                        else
                        {
                            if (state == AudioService.PlaybackState.Paused)
                            {
                                stopStatusBlink();

                                CacheState cacheState = CacheState.PAUSED;
                                updateStatusText(cacheState);
                            }
                            else
                            {
                                if (state == AudioService.PlaybackState.Stopped)
                                {
                                    resetProgress();
                                    startStatusBlink();

                                    CacheState cacheState = CacheState.STOPPED;
                                    cacheState = resolveCacheStatus(getCurrentTrackUri(), cacheState);

                                    updateStatusText(cacheState);
                                }
                                else
                                {
                                    if (state == AudioService.PlaybackState.Preparing)
                                    {
                                        startStatusBlink();

                                        if (playlist != null)
                                        {
                                            AudioItem item = playlist.getItem(trackIndex);
                                            if (item != null)
                                            {
                                                if (item.isRemote())
                                                {
                                                    if (audioCacheService == null || audioCacheService.isAvailable(item.uri) == false)
                                                    {
                                                        setStatusMessage(getString(R.string.buffering));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Update the goto current track menu item when playback starts
                        if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
                            updateGotoCurrentItem();

                        // Returns so that the reset below applies only to broadcasts about other
                        // tracks.
                        return;
                    }

                // The broadcast does not concern the displayed track; reset the controls
                resetProgress();

                // Another track changed state, so this episode's display goes back to 0:00 with
                // Play visible and the time blinking.
                updatePlayPauseButtons(false);
                startStatusBlink();
            }
            else
            {
                // Position updates for other files are ignored. For the shown file, the bar, the
                // time text and the saved position all take the new value.
                if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action))
                {
                    String fileUri = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");

                    if (isCurrentFile(fileUri))
                    {
                        // A missing position extra reads as 0, which moves the bar to the start.
                        int seekPosition = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);

                        // Update the seek bar
                        if (getSeekBar() != null)
                        {
                            seekBar.setProgress(seekPosition);
                            String formattedPosition = TimeFormatter.formatTime(seekPosition);
                            setCurrentTime(formattedPosition);
                        }

                        // Store the position data
                        if (audioCacheService != null) audioCacheService.setProgress(fileUri, seekPosition);
                    }
                }
                else
                {
                    // This action is received but changes nothing on this screen.
                    if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                        // Nothing to do
                    }
                    else
                    {
                        // The activity follows the service to its new track, but only when the
                        // service holds this playlist and the index actually changed.
                        if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action))
                        {
                            int currentTrackIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);

                            if (currentTrackIndex != trackIndex && isServicePlayingPlaylist())
                            {
                                showTrack(currentTrackIndex);
                            }
                        }
                        else
                        {
                            // The ERROR label is shown only while the audio service is bound.
                            if ("com.LanmeRo.Best.broadcast.ERROR".equals(action))
                            {
                                if (audioService != null)
                                {
                                    updateStatusText(CacheState.ERROR);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receive status updates about AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Cache service broadcast handler.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A load of either the shared cache file or this show's file can change which download
            // items apply, so the menu items are recomputed.
            if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");

                if (filename != null)
                {
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast_1620301742_6ad5af8c0e_cache.dat"))
                    {
                        updateDownloadMenuItems();
                    }
                }

                // Really don't care about anything else
                return;
            }

            // Only the download menu is refreshed here. Byte counts arrive through
            // FileDownloaderReceiver.
            if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // Make sure that this event relates to currentTrackUri
                String fileUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentTrackUri()))
                {
                    updateDownloadMenuItems();
                }

                // No other processing necessary
                return;
            }

            // A finished download and an already-cached file are handled alike: the bar is hidden,
            // the menus are refreshed and DOWNLOADED is shown.
            if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Make sure that this event relates to currentTrackUri
                String fileUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0)
                {
                    if (fileUri.equals(getCurrentTrackUri()))
                    {
                        // Hide the download progress indicator
                        hideDownloadProgress();

                        // Update the download menu item state
                        updateDownloadMenuItems();

                        // Show the downloaded status
                        updateStatusText(CacheState.DOWNLOADED);

                        // Save the progress once the status is resolved so that downloaded file
                        // retains its last playback location
                        if (audioCacheService != null && playlist != null)
                        {
                            int progress = -1;
                            // The live position is read only while the service plays or pauses
                            // this track. Example: paused at 42000 stores 42000 together with
                            // DOWNLOADED.
                            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                            {
                                progress = audioService.getPosition();
                            }

                            // progress stays -1 when the audio service is not playing or paused on
                            // this track, and then only the DOWNLOADED status is written.
                            if (progress != -1)
                            {
                                audioCacheService.setProgressAndStatus(fileUri, progress, CacheState.DOWNLOADED);
                            }
                            else
                            {
                                audioCacheService.setStatus(fileUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }

                // No other processing necessary
                return;
            }

            // Shows the deleted message for 4.5 seconds, then a status recomputed at that moment.
            // Plus a toast.
            if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action))
            {
                // Make sure that this event relates to currentTrackUri
                String fileUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0)
                {
                    if (fileUri.equals(getCurrentTrackUri()))
                    {
                        setStatusMessage(context.getString(R.string.status_deleted));

                        // Restore the status text after 4.5 seconds

                        if (handler != null)
                        {
                            // The handler was created with the activity on the main thread, so the
                            // delayed runnable runs there. It reads the service fields when it
                            // runs, not when it was posted.
                            handler.postDelayed(new Runnable()
                            {
                                @Override public void run()
                                {
                                    // Priority order: the service playing, then paused, then
                                    // whatever the cache service reports for the shown URI.
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            updateStatusText(CacheState.PLAYING);
                                        }
                                        else
                                        {
                                            if (audioService.isPaused())
                                            {
                                                updateStatusText(CacheState.PAUSED);
                                            }
                                            else
                                            {
                                                if (audioCacheService != null)
                                                    updateStatusText(audioCacheService.getStatus(getCurrentTrackUri()));
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (audioCacheService != null)
                                        {
                                            updateStatusText(audioCacheService.getStatus(getCurrentTrackUri()));
                                        }
                                    }

                                    // Update the download menu items
                                    updateDownloadMenuItems();
                                }


                            }, 4500);
                        }

                        // Notify the user
                        Toast.makeText(Podcast_1620301742_6ad5af8c0e_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }

                return;
            }

            // A cancelled download shows CANCELLED and refreshes the menus.
            if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // Make sure that this event relates to currentTrackUri
                String fileUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0)
                {
                    if (fileUri.equals(getCurrentTrackUri()))
                    {
                        updateStatusText(CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
                return;
            }

            // The service's own message is preferred when present. Otherwise the generic ERROR
            // label is shown.
            if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action))
            {
                // Make sure that this event relates to currentTrackUri
                String fileUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0)
                {
                    if (fileUri.equals(getCurrentTrackUri()))
                    {
                        String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            updateStatusText(CacheState.ERROR);
                        }

                        updateDownloadMenuItems();
                    }
                }
                return;
            }

            // This action carries the URI in the FILE extra, unlike the FROM_URI used by the other
            // cache actions. The STATUS string is parsed with CacheState.valueOf.
            if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Make sure that this event relates to currentTrackUri
                String fileUri = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
                if (fileUri != null && fileUri.length() > 0)
                {
                    if (fileUri.equals(getCurrentTrackUri()))
                    {
                        // Update the status display, etc
                        String stateString = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
                        if (stateString != null)
                        {
                            CacheState status = CacheState.valueOf(stateString);
                            updateStatusText(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /** Current status of the Audio Service */
    private boolean audioServiceConnected;

    /** Used to prevent double binding */
    private boolean audioServiceBinding;

    /** Audio service connection object. */
    private AudioService audioService;

    /** Receiver for AudioService broadcasts */
    private AudioServiceReceiver audioReceiver;

    /** Receiver for FileDownloader broadcasts */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /** Receiver for AudioCacheService broadcasts */
    private AudioCacheServiceReceiver audioCacheReceiver;

    /** Starts a new blink */
    private void startStatusBlink()
    {
        // Needs the current time view to have been looked up already by setCurrentTime. Otherwise
        // nothing happens. Starting the blink makes the time visible first.
        if (statusBlinker != null && currentTimeText != null)
        {
            statusBlinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /** Stops the current blink */
    private void stopStatusBlink()
    {
        // Stopping the timer leaves the time view in whatever visibility the last tick set.
        if (statusBlinker != null)
        {
            statusBlinker.stop();
        }
    }

    /** Timer that blinks the current time display */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
    {
        // Each tick applies the current phase and then flips it, so the time view alternates
        // between visible and invisible.
        @Override public void run()
        {
            // Toggle the visibility of the current time control

            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    /**
     * Toolbar swatch callback.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
    {
        // Update the background color of the controls
        if (swatchColor != -1)
        {
            // A swatchColor of -1 leaves the backgrounds as they are. titleTextColor is always
            // passed on below, and -1 there means the theme colour.
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);

            // Also, update the header

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }

        // titleTextColor is -1 when the theme colour should be used, which applyTintColor
        // resolves.
        applyTintColor(titleTextColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics title.
        return getString(R.string.Podcast_1620301742_6ad5af8c0e_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Analytics type.
        return "Podcast Episode";
    }

    @Override
    protected void setContentView()
    {
        // Layout used for this activity.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // This activity uses the toolbar.
        return true;
    }

    /** Handle onDelayedAdLoad event */
    @Override
    public void onDelayedAdLoad()
    {
        // Loads the banner again into the same container used in onCreate.
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // This activity does not handle a custom window colour.
        return false;
    }

    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Activity creation.
        super.onCreate(savedInstanceState);
        
        // Initialize variables
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Podcast_1620301742_6ad5af8c0e_activity_title);

        // Set up the controls

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The control layout is inflated into the stub before the button lookups below, which
        // would otherwise find nothing.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);

            // Keep the id of the layout being inflated
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            // If inflation of the substitute layout failed, make sure that the ViewStub is gone.
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Load a reference to the play and pause buttons, set up handlers, register for context menus

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        // Both buttons and their container get context menus, so a long press anywhere on the
        // controls reaches onCreateContextMenu.
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) registerForContextMenu(buttonsView);

        // Get the theme ID
        if (themeId == -1)
        {
            // Resolved once and used only to build the analytics label in showTrack.
            themeId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301742_6ad5af8c0e");
        }

        if (savedInstanceState != null)
        {
            // The index saved under "Track" in onSaveInstanceState. If the playlist is not loaded
            // yet, onStart shows this index, since it checks trackIndex before the intent.
            trackIndex = savedInstanceState.getInt("Track");

            if (this.playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }

        if (this.playlist != null && trackIndex == -1)
        {
            // Track index is stored in the intent.

            Intent intent = this.getIntent();
            if (intent != null)
            {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast_1620301742_6ad5af8c0e_PlaylistManager.getLoadedPlaylist();
                showTrack(trackIndex);
            }
        }

        // First banner load. onDelayedAdLoad may load it again.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts with the theme colour. onToolbarSwatchReady may apply another tint later.
        applyTintColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.

        super.onSaveInstanceState(savedInstanceState);
        // Saved under the same "Track" key onCreate reads back.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Nothing is restored here. onCreate reads the bundle itself.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        // Activity start.
        super.onStart();

        // The playlist is shared through the playlist manager rather than passed in the intent.
        // The intent only carries TRACK_INDEX.
        if (playlist == null) playlist = Podcast_1620301742_6ad5af8c0e_PlaylistManager.getLoadedPlaylist();

        // Show the current track information
        if (playlist != null)
        {
            // See if a track index was stored in the instance state
            int showTrackIndex = -1;

            // An index already held, from saved state or an earlier start, wins over the intent
            // extra.
            if (trackIndex != -1)
            {
                showTrackIndex = trackIndex;
                showTrack(showTrackIndex);
            }
            else
            {
                // Use the track index passed in the intent

                Intent intent = this.getIntent();
                if (intent != null)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    showTrackIndex = trackIndex;
                    if (trackIndex != -1) showTrack(trackIndex);
                }
            }
        }

        // Get the default player type
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the service, unbinding in onStop

        if (audioServiceConnected == false && audioServiceBinding == false)
        {
            // The binding flag stops a second bind while the first is pending. onStop resets both
            // flags.
            audioServiceBinding = true;
            Intent serviceIntent = null;
            serviceIntent = new Intent("com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the service, unbinding in onStop

        if (cacheServiceConnected == false && cacheServiceBinding == false)
        {
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds.
            cacheServiceBinding = true;
            Intent serviceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceConnected && audioCacheService != null)
        {
            // Already connected: the shared and show cache files are selected again, as on first
            // connection.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Podcast_1620301742_6ad5af8c0e_cache.dat");
        }

        // Register broadcast receiver
        if (audioReceiver == null)
        {
            // All three receivers go through LocalBroadcastManager, so only broadcasts sent within
            // this process arrive. The null checks keep each one registered once until onStop.
            IntentFilter intentFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register broadcast receiver
        if (fileDownloaderReceiver == null)
        {
            // Filter for the file downloader's broadcasts, handled by FileDownloaderReceiver.
            IntentFilter intentFilter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        // Register broadcast receiver for AudioCacheService

        if (audioCacheReceiver == null)
        {
            // Filter for the cache service's broadcasts, handled by AudioCacheServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // bindService connects asynchronously, so audioService is still null here. This call only
        // caches the seek bar, and the connection callback runs updateSeekBar again.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        // Activity stop.
        super.onStop();

        // Call requestSave on the audioCacheService before unbinding
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind if bound or binding
        if (audioServiceConnected || audioServiceBinding)
        {
            // Unbinds whether connected or still binding. The fields are cleared by hand because
            // Android calls onServiceDisconnected only when a connection is lost, not on
            // unbindService.
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
            audioService = null;
        }

        // Unbind if bound or binding
        if (cacheServiceConnected || cacheServiceBinding)
        {
            // Same unbind and reset for the cache service connection.
            unbindService(cacheServiceConnection);
            cacheServiceConnected = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        // Unregister broadcast receiver
        if (audioReceiver != null)
        {
            // Each receiver field is set back to null so onStart registers a fresh instance.
            localBroadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

        // Unregister broadcast receiver
        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // Unregister broadcast receiver
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Clean up references
        statusText = null;
        // Clearing seekBar also ends a pending progressUpdater loop, which checks seekBar first.
        seekBar = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // Replaces the stored intent so a later onStart reads the new TRACK_INDEX. The playlist
        // changes only if the manager has one loaded, and a missing index leaves the current
        // episode shown.
        if (intent != null)
        {
            setIntent(intent);

            Playlist loadedPlaylist = Podcast_1620301742_6ad5af8c0e_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) playlist = loadedPlaylist;

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) showTrack(trackIndex);
        }
    }

    /**
     * Handles byte-level download progress, cancellation and errors for the shown episode only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Progress for other URIs is ignored.
            if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Make sure that this event relates to currentTrackUri
                String fileUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0)
                {
                    if (fileUri.equals(getCurrentTrackUri()))
                    {
                        // Update both the download size and the progress display
                        long progress = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
                        long fileSize = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);

                        // If the file size is known, display the progress relative to the file size

                        if (fileSize > 0)
                        {
                            // With a known size, both byte counts go into the status line through
                            // the downloading_x_of_y_bytesize format.
                            String status = TimeFormatter.formatProgress(context, progress, fileSize, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(status);

                            // Scale the byte counts for the progress bar

                            int intProgress = TimeFormatter.toProgressValue(progress);
                            int intFileSize = TimeFormatter.toProgressValue(fileSize);

                            if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            if (downloadProgress != null)
                            {
                                downloadProgress.setMax(intFileSize);
                                downloadProgress.setProgress(intProgress);
                                // The bar hides once progress reaches the size. Example: 500 of
                                // 1000 stays visible, 1000 of 1000 is hidden.
                                downloadProgress.setVisibility(intProgress < intFileSize ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            // Unknown total size: only the byte count is shown, and the progress
                            // bar is not touched.
                            String status = TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(status);
                        }

                        // Update the download menu item state
                        updateDownloadMenuItems();
                    }
                }

                // No other processing necessary
                return;
            }

            // A cancelled transfer hides the bar and refreshes the menus, like the cache service's
            // CANCELLED broadcast.
            if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Make sure that this event relates to currentTrackUri
                String fileUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0)
                {
                    if (fileUri.equals(getCurrentTrackUri()))
                    {
                        updateStatusText(CacheState.CANCELLED);

                        // Hide the download progress indicator
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
                return;
            }

            // An error hides the bar and shows the service message when present, otherwise the
            // generic ERROR label.
            if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Make sure that this event relates to currentTrackUri
                String fileUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0)
                {
                    if (fileUri.equals(getCurrentTrackUri()))
                    {
                        String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));

                        }
                        else
                        {
                            updateStatusText(CacheState.ERROR);
                        }

                        // Hide the download progress indicator
                        hideDownloadProgress();

                        updateDownloadMenuItems();
                    }
                }
                return;
            }
        }
    }

    /**
     * Single listener instances, so updatePlayPauseButtons can swap the container between them
     * without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Ids for the items built in code in onCreateContextMenu, all added to group 0 and handled in
     * onContextItemSelected.
     */
    private static final int MENU_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_CONTEXT_DOWNLOAD = 12;
    private static final int MENU_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CONTEXT_STREAM_ONLY = 14;
    private static final int MENU_CONTEXT_PLAY_DEFAULT = 15;
    private static final int MENU_CONTEXT_PAUSE = 16;
    private static final int MENU_CONTEXT_STOP = 17;
    private static final int MENU_CONTEXT_REWIND = 18;
    private static final int MENU_CONTEXT_DELETE = 19;
}

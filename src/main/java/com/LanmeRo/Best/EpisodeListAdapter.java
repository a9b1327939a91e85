/*
 * Each row's status starts as the cache state stored for the item's uri; on the current row only,
 * the playlist's playback state then replaces it. Row layouts may lack any of the looked-up views,
 * so every view access checks for null, and text views whose text is empty collapse. Replacing the
 * playlist or the cache redraws every row.
 */
package com.LanmeRo.Best;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episode list of a podcast screen: one row per playlist item with its title, date, its cache
 * or play state and a download progress bar, the current track marked. A tap hands the row's
 * position to the click listener; a long press opens the row's context menu, which the context
 * menu listener fills.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.ViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * The layout inflated for every row; the holder copes with any of its ids being missing
     * because missing views stay null and binding skips them.
     */
    private final int rowLayoutId;
    private Playlist playlist;
    private CacheSnapshot cache;

    public EpisodeListAdapter(Context context, TrackClickListener clickListener,
                              ContextMenuListener contextMenuListener, Playlist playlist,
                              CacheSnapshot cache, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws everything, since the new playlist may differ in size and order from the old
        // one.
        notifyDataSetChanged();
    }

    /** The cache the rows read their state from; null stops the rows reading cache state. */
    public void setCache(CacheSnapshot cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /**
     * Returns null instead of throwing when there is no playlist or the playlist rejects the
     * position, so binding can simply skip such rows.
     */
    public AudioItem getItem(int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return null;
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // No playlist gives an empty list rather than an error.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A rejected position leaves the recycled row showing whatever it was last bound to.
        if (item == null)
            return;

        setText(holder.title, item.title);
        setText(holder.date, item.date);

        // Without a cache or a uri the row counts as NONE, which shows no status label.
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (cache != null && item.uri != null)
            state = cache.getStatus(item.uri);

        // Example: an item cached as DOWNLOADED shows PLAYING while it is current and playing,
        // PAUSED while current and paused, and DOWNLOADED in any other playback state or when it
        // is not current.
        boolean current = playlist.isCurrentIndex(position);
        if (current && playlist.playbackState == AudioService.PlaybackState.Playing)
            state = CacheItem.CacheState.PLAYING;
        else if (current && playlist.playbackState == AudioService.PlaybackState.Paused)
            state = CacheItem.CacheState.PAUSED;

        // NONE maps to null text, which makes setText hide the status view.
        setText(holder.status, state == CacheItem.CacheState.NONE ? null : state.getLabel(context));

        if (holder.progress != null) {
            // The bar only toggles visibility for QUEUED and DOWNLOADING; no progress value is set
            // here.
            boolean downloading = state == CacheItem.CacheState.QUEUED
                    || state == CacheItem.CacheState.DOWNLOADING;
            holder.progress.setVisibility(downloading ? View.VISIBLE : View.GONE);
        }
        if (holder.nowPlaying != null)
            holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Null views are skipped; null or empty text sets the view GONE so it takes no room.
     */
    private static void setText(TextView view, String text) {
        if (view == null)
            return;
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView status;
        final View progress;
        final View nowPlaying;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            date = (TextView) itemView.findViewById(R.id.date);
            status = (TextView) itemView.findViewById(R.id.status);
            progress = itemView.findViewById(R.id.progress);
            nowPlaying = itemView.findViewById(R.id.now_playing);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null)
                clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null)
                contextMenuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}

/*
 * Binds the tracks of a Playlist to RecyclerView rows inflated from the given layout, highlighting
 * the playlist's current index and showing each track's cache status from AudioCacheService's
 * current map. Row taps and long-press menus go to the two listeners, each with the row's adapter
 * position read at that moment. The row's menu button builds a PopupMenu here and passes the
 * picked item to the hosting activity's onContextItemSelected. The playlist may be null, which
 * gives an empty list. setPlaylist replaces it and rebinds every row.
 */
package com.mivorio.dev886230.app1021315;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * The screens' track list. A row shows the track, its cache status and, for the current track, a
 * highlight. Its menu button offers the row actions that onContextItemSelected handles as groups
 * 11-19, with the row's position as item id, like the context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private static final int CURRENT_ROW_COLOR = 0xFFFFE0B2;

    /**
     * Must be an Activity, because showRowMenu casts it to pass popup picks on. It also supplies
     * the status strings for the rows.
     */
    private final Context activity;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null, in which case getItem returns null and getItemCount returns 0.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context activity, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.activity = activity;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** The screens do not notify after a swap, so this does. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // An out-of-range position is left to Playlist.getItem.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayoutRes, parent, false));
    }

    /** The cache status is read here, since the screens only call notifyDataSetChanged when it changes. */
    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        CacheItem cacheItem = getCacheItem(item);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The background is set on every bind, not only on the current row, because rows are
        // recycled and would otherwise keep the highlight of a track they showed before.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
        // Builds the status line from two parts. Pinned with QUEUED gives the downloaded text, a
        // comma and the queued text. Pinned alone gives the downloaded text only. A row that is
        // not pinned and has no listed status gives "", and the view is set to GONE so it takes no
        // room.
        String status = "";
        if (cacheItem.pinned) {
            status = activity.getString(R.string.audio_row_status_downloaded);
        }
        int statusRes = getStatusText(cacheItem.status);
        if (statusRes != 0) {
            status = status.length() > 0 ? status + ", " + activity.getString(statusRes) : activity.getString(statusRes);
        }
        holder.cacheStatus.setText(status);
        holder.cacheStatus.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps a cache status to its text resource, where 0 means no text; onBindViewHolder checks for
     * 0 before calling getString.
     */
    private static int getStatusText(CacheItem.CacheStatus status) {
        switch (status) {
            case QUEUED:
                return R.string.audio_row_status_queued;
            case DOWNLOADING:
                return R.string.status_downloading;
            case PLAYING:
                return R.string.audio_row_status_playing;
            case STREAMING:
                return R.string.audio_row_status_streaming;
            case PAUSED:
                return R.string.audio_row_status_paused;
            case ERROR:
                return R.string.audio_row_status_error;
            default:
                // DOWNLOADED shows through the pinned flag it comes with.
                return 0;
        }
    }

    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cacheMap = AudioCacheService.getCache(AudioCacheMap.CURRENT_FILE);
        // Falls back to CacheItem.empty() when no cache map is loaded or the item is null.
        return cacheMap != null && item != null ? cacheMap.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * Offers what fits the row: play, resume or pause and stop by the player state the playlist
     * holds for its current track, rewind when there is a position to clear, and download, cancel
     * or delete by the cache status.
     */
    void showRowMenu(View anchor, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item);
        // Only the current row takes the playlist's player state. Every other row counts as
        // Stopped, so it offers Play and never Stop.
        AudioService.PlayerState state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.PlayerState.Stopped;
        PopupMenu popup = new PopupMenu(activity, anchor);
        Menu menu = popup.getMenu();
        if (state == AudioService.PlayerState.Playing) {
            menu.add(16, position, 0, R.string.audio_row_menu_pause);
        } else if (state == AudioService.PlayerState.Paused) {
            menu.add(14, position, 0, R.string.audio_row_menu_resume);
        } else if (state == AudioService.PlayerState.Stopped) {
            menu.add(15, position, 0, R.string.audio_row_menu_play);
        }
        if (state != AudioService.PlayerState.Stopped) {
            menu.add(17, position, 0, R.string.audio_row_menu_stop);
        }
        // Rewind is always offered while the track is playing or paused. A stopped track gets it
        // only when its cache item's progress is above 0.
        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Paused || cacheItem.progress > 0) {
            menu.add(18, position, 0, R.string.audio_row_menu_rewind);
        }
        // The three download branches exclude each other. An active download can only be cancelled
        // and a pinned copy can only be deleted. A live stream, or an item that is not cacheable,
        // gets no download action.
        if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_row_menu_cancel_download);
        } else if (cacheItem.pinned) {
            menu.add(19, position, 0, R.string.audio_row_menu_delete);
        } else if (item.isCacheable() && !item.type.isLiveStream()) {
            menu.add(11, position, 0, R.string.audio_row_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_row_menu_download);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return ((Activity) activity).onContextItemSelected(menuItem);
            }
        });
        popup.show();
    }

    public class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView cacheStatus;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            cacheStatus = (TextView) view.findViewById(R.id.cache_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
            view.findViewById(R.id.row_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so a row that has moved since it was bound
                    // reports its current place.
                    showRowMenu(v, getAdapterPosition());
                }
            });
        }

        @Override
        public void onClick(View v) {
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}

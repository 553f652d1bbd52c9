/*
 * Binds a Playlist to RecyclerView rows and adds to each row the state of the track's CacheItem.
 * The cache binding follows the list's window: onAttachedToRecyclerView registers windowListener,
 * which binds on attach and unbinds on detach, while cacheConnection stores the CacheSession and
 * redraws every row once it arrives. Row binding and the context menu both go through
 * getCacheItem, so they agree on which tracks count as cacheable.
 */
package com.sytabex.musikpopsunda;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The screens' playlist rows: each shows the track title (bold for the playlist's current track)
 * and the track's cache state. A click hands the row's position to the ItemClickListener; a long
 * press opens the context menu, which the ContextMenuListener fills and this adapter completes with
 * the cache entries (groups 11 to 19, handled by the screens' onContextItemSelected) of a cacheable
 * track. The cache is read through its own binding to AudioCacheService while the list is on
 * screen; the binding never creates the service, the screen's does.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Gets the position read at click time; RecyclerView gives NO_POSITION (-1) for a row that is
     * being removed.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    /**
     * Looks up the two views once per inflated row, so the row layout given to the adapter must
     * contain row_title and row_cache_state.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView cacheState;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            cacheState = (TextView) view.findViewById(R.id.row_cache_state);
        }
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /** The labels of the cache states, in CacheState order. */
    private final String[] cacheStates;
    /**
     * May be null; getItemCount then gives 0, so onBindViewHolder is never reached without a
     * playlist.
     */
    private Playlist playlist;
    /**
     * Set by cacheConnection and cleared on disconnect or detach; while null, no row shows a cache
     * state and no cache entries are offered.
     */
    private CacheSession cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a ServiceBinder carries the service; any other binder leaves cache null.
            // serviceReference.get() gives null once the service is gone, which also leaves cache
            // null.
            if (service instanceof ServiceBinder) {
                cache = (CacheSession) ((ServiceBinder) service).serviceReference.get();
                // Rows drawn before the session arrived show no cache state, so all of them are
                // redrawn.
                notifyDataSetChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Rows are not redrawn here; they keep the state they last showed until the next bind
            // or refresh.
            cache = null;
        }
    };

    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            // Each attach binds anew; the unbind on detach keeps bind and unbind calls paired.
            context.bindService(new Intent(context, AudioCacheService.class), cacheConnection, 0);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            context.unbindService(cacheConnection);
            // Android does not call onServiceDisconnected after an explicit unbind, so the session
            // is dropped here by hand.
            cache = null;
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.cacheStates = context.getResources().getStringArray(R.array.cache_states);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnAttachStateChangeListener(windowListener);
        // The adapter can be set on a list that is already on screen, after its attach event has
        // passed, so the bind is made directly.
        if (recyclerView.isAttachedToWindow()) {
            windowListener.onViewAttachedToWindow(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnAttachStateChangeListener(windowListener);
        // Unbinds only if the list is still attached; a detached list was already unbound by the
        // listener, and a second unbindService for the same connection throws.
        if (recyclerView.isAttachedToWindow()) {
            windowListener.onViewDetachedFromWindow(recyclerView);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not bind time, so rows inserted or moved
                // since binding still report their current index.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The same index goes to the listener and to the cache entries, where it becomes
                // the item id that tells onContextItemSelected which row was pressed.
                int index = holder.getAdapterPosition();
                contextMenuListener.onCreateContextMenu(menu, index);
                // The cache entries are added after the listener's items, so they follow them in
                // the menu.
                addCacheItems(menu, index);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);

        CacheItem cached = getCacheItem(item);
        // The label is picked by ordinal, so cache_states must have one entry per CacheState in
        // declaration order, or the lookup goes out of bounds.
        String state = cached != null ? cacheStates[cached.state.ordinal()] : "";
        if (cached != null && cached.progress > 0) {
            // Formats the label with the progress; trim drops spaces the format leaves at either
            // end.
            state = context.getString(R.string.cache_progress, state, cached.progress).trim();
        }
        holder.cacheState.setText(state);
        // GONE rather than INVISIBLE, so a row with no state takes no space for the second line.
        holder.cacheState.setVisibility(state.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The track's cache entry, or null when the track is not cacheable (live streams are not) or
     * the cache is not bound.
     */
    private CacheItem getCacheItem(AudioItem item) {
        // The session is asked only for cacheable, non-live tracks while bound; every other case
        // gives null without a lookup.
        return item != null && item.isCacheable() && !item.type.isLiveStream() && cache != null ? cache.getItem(item.uri) : null;
    }

    /**
     * Offers what the track's cache state allows: download or cancel it, play, pause or stop it,
     * restart it from its saved progress, delete its downloaded file.
     */
    private void addCacheItems(ContextMenu menu, int index) {
        CacheItem cached = playlist != null ? getCacheItem(playlist.getItem(index)) : null;
        if (cached == null) {
            return;
        }
        CacheItem.CacheState state = cached.state;
        // Each menu.add uses the group id as the action and the row index as the item id, with
        // order 0, so items keep the order they are added in. For example, a DOWNLOADING track not
        // yet downloaded with progress 0 gets Cancel download (13) and Play online (15); a
        // DOWNLOADED track with progress 0 gets Play (14) and Delete (19).
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, index, 0, R.string.cache_menu_cancel_download);
        } else if (!cached.downloaded) {
            menu.add(11, index, 0, R.string.cache_menu_download_and_play);
            menu.add(12, index, 0, R.string.cache_menu_download);
        }
        if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
            menu.add(16, index, 0, R.string.cache_menu_pause);
        } else if (cached.downloaded) {
            menu.add(14, index, 0, R.string.cache_menu_play);
        } else {
            menu.add(15, index, 0, R.string.cache_menu_play_online);
        }
        if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.PAUSED) {
            menu.add(17, index, 0, R.string.cache_menu_stop);
        }
        if (cached.progress > 0) {
            menu.add(18, index, 0, R.string.cache_menu_restart);
        }
        if (cached.downloaded) {
            menu.add(19, index, 0, R.string.cache_menu_delete);
        }
    }
}

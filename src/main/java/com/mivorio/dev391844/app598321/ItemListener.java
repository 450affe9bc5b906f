package com.mivorio.dev391844.app598321;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The list adapter of the audio screen: one row per playlist item, showing its title, with the
 * row of the playlist's current item activated (its icon takes the accent tint). A click on a row
 * and the context menu of a long press go to the screen's listeners with the row's position.
 */
public class ItemListener extends RecyclerView.Adapter<ItemListener.RowHolder> {
    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    public interface EpisodeMenuListener {
        void onCreateEpisodeContextMenu(ContextMenu menu, int position);
    }

    protected final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeMenuListener menuListener;
    private final int rowLayout;
    protected Playlist playlist;

    public ItemListener(Context context, EpisodeClickListener clickListener,
            EpisodeMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    /** One row: its views, and the routing of its click and context menu to the listeners. */
    public class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            date = (TextView) row.findViewById(R.id.row_date);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onEpisodeClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateEpisodeContextMenu(menu, getAdapterPosition());
        }
    }
}

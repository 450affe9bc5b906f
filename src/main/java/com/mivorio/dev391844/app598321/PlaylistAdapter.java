package com.mivorio.dev391844.app598321;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import java.util.Date;

/**
 * The list adapter of the podcast screens: the audio rows, plus each episode's date and, while a
 * cache controller is set, its cache state (otherwise its duration).
 */
public class PlaylistAdapter extends ItemListener {
    public interface AdapterClickListener extends EpisodeClickListener {
        @Override
        void onEpisodeClick(int position);
    }

    public interface AdapterContextListener extends EpisodeMenuListener {
        @Override
        void onCreateEpisodeContextMenu(ContextMenu menu, int position);
    }

    private CacheController cacheController;

    public PlaylistAdapter(Context context, AdapterClickListener clickListener,
            AdapterContextListener menuListener, Playlist playlist, CacheController cacheController,
            int rowLayout) {
        super(context, clickListener, menuListener, playlist, rowLayout);
        this.cacheController = cacheController;
    }

    public void setCacheController(CacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        AudioItem item = getItem(position);
        if (item == null) {
            holder.date.setText("");
            holder.status.setText("");
            return;
        }
        // A date DateParser cannot read is shown as it appears in the feed.
        Date date = item.date != null ? DateParser.parse(item.date) : null;
        holder.date.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : item.date);
        if (cacheController != null) {
            holder.status.setText(cacheController.getItemState(item.url).getLabel(context));
        } else {
            holder.status.setText(item.duration > 0 ? TimeFormatter.formatSeconds(item.duration) : "");
        }
    }
}

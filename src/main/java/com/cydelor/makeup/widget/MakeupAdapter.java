/*
 * Binds makeup items to item_makeup rows and marks the selected position. For positions flagged as
 * downloading it shows the progress bar in place of the download icon. Clicks go to the listener
 * with the row and the item.
 */
package com.cydelor.makeup.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydelor.makeup.R;
import com.cydelor.makeup.model.DownloadMakeupItem;
import com.cydelor.makeup.model.MakeupItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The pack list: marks the selected entry and shows each catalog entry's download state. */
public class MakeupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(MakeListItemView view, MakeupItem item, int position);
    }

    private final Context context;
    private final OnItemClickListener listener;
    /**
     * A private copy, so later changes to the caller's list are not seen until setItems runs
     * again.
     */
    private List<MakeupItem> items = new ArrayList<>();
    /**
     * Keyed by position, not by item. setDownloading and clearDownloading redraw nothing, so a
     * change shows at the row's next bind.
     */
    private final Set<Integer> downloading = new HashSet<>();
    /**
     * -1 selects no row.
     */
    private int selected = -1;

    public MakeupAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setItems(List<MakeupItem> items) {
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public void setSelected(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    public void setDownloading(int position) {
        downloading.add(position);
    }

    public void clearDownloading(int position) {
        downloading.remove(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_makeup, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final MakeListItemView view = (MakeListItemView) holder.itemView;
        final MakeupItem item = items.get(position);
        ((TextView) view.findViewById(R.id.tv_name)).setText(item.getName());
        view.setSelected(position == selected);
        boolean busy = downloading.contains(position);
        // The download icon shows only on catalog items that are not downloading, and the progress
        // bar only while an item is downloading.
        view.setDownIconVisible(item instanceof DownloadMakeupItem && !busy ? View.VISIBLE : View.GONE);
        view.setProgressDownloadVisible(busy ? View.VISIBLE : View.GONE);
        // Reports the holder's position at click time, which can differ from the position bound
        // here once rows move.
        view.setOnClickListener(v -> listener.onItemClick(view, item, holder.getAdapterPosition()));
    }
}

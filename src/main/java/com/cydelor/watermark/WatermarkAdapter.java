/*
 * Lists the watermarks from WatermarkManager as fixed-size image rows and highlights the current
 * index. On a click it moves the highlight and tells the listener the chosen watermark and its
 * index.
 */
package com.cydelor.watermark;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/** The watermark list; the current one is framed in white. */
public class WatermarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnWaterSelectedListener {
        void onWaterSelected(Watermark watermark, int index);
    }

    private final List<Watermark> watermarks = WatermarkManager.getWatermarks();
    private OnWaterSelectedListener listener;
    /**
     * Starts at 0, the first watermark, until setCurrentIndex runs.
     */
    private int current;

    public void setCurrentIndex(int index) {
        current = index;
        notifyDataSetChanged();
    }

    public void setOnWaterSelectedListener(OnWaterSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return watermarks.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(parent.getContext());
        float density = parent.getResources().getDisplayMetrics().density;
        // 96 by 40 dp, converted to pixels with the screen density.
        view.setLayoutParams(new RecyclerView.LayoutParams((int) (96 * density), (int) (40 * density)));
        // These are raw pixels, not dp; the 6 px of background around the image form the white
        // frame.
        view.setPadding(6, 6, 6, 6);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ImageView view = (ImageView) holder.itemView;
        view.setImageResource(watermarks.get(position).resId);
        view.setBackgroundColor(position == current ? Color.WHITE : Color.TRANSPARENT);
        view.setOnClickListener(v -> {
            // Taken at click time, so this is the row's current position.
            int index = holder.getAdapterPosition();
            setCurrentIndex(index);
            if (listener != null) listener.onWaterSelected(watermarks.get(index), index);
        });
    }
}

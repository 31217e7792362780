/*
 * Builds the horizontal watermark picker bar. The constructor inflates the layout into this view
 * and wires its horizontal RecyclerView to one adapter. The setters only pass the selection and
 * listeners on to that adapter or to the hide button.
 */
package com.cydelor.watermark;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.cydelor.makeup.R;

/** The watermark chooser (layout watermark_list) with its hide button. */
public class WatermarkListView extends LinearLayout {
    /**
     * Created before the constructor body runs, so it already exists when the list is wired to it
     * below.
     */
    private final WatermarkAdapter adapter = new WatermarkAdapter();

    public WatermarkListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xCC000000);
        setGravity(Gravity.CENTER_VERTICAL);
        // Must come before the lookups below, which find their views only once the layout has been
        // added to this view.
        inflate(context, R.layout.watermark_list, this);
        RecyclerView list = (RecyclerView) findViewById(R.id.rv_watermark);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
    }

    public void setCurrentIndex(int index) {
        adapter.setCurrentIndex(index);
    }

    public void setDownClickListener(OnClickListener listener) {
        findViewById(R.id.btn_watermark_hide).setOnClickListener(listener);
    }

    public void setOnWaterSelectedListener(WatermarkAdapter.OnWaterSelectedListener listener) {
        adapter.setOnWaterSelectedListener(listener);
    }
}

/*
 * Wraps one pack list row and shows or hides its download icon and progress bar. The children are
 * looked up by id on every call, so they must already be inflated from item_makeup.
 */
package com.cydelor.makeup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cydelor.makeup.R;

/** One entry of the pack list (layout item_makeup): name, download icon and progress. */
public class MakeListItemView extends FrameLayout {
    public MakeListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDownIconVisible(int visibility) {
        findViewById(R.id.iv_download).setVisibility(visibility);
    }

    public void setProgressDownloadVisible(int visibility) {
        findViewById(R.id.pb_download).setVisibility(visibility);
    }

    public void setDownloadProgress(int progress) {
        ((ProgressBar) findViewById(R.id.pb_download)).setProgress(progress);
    }
}

/*
 * Whenever this RecyclerView leaves its window, it swaps its adapter for null, so the view no
 * longer holds the old adapter and the adapter's item views are recycled.
 */
package com.ixlerel.dev14624.app1071807;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Release the adapter and recycle the existing views
        swapAdapter(null, true);

    }

}

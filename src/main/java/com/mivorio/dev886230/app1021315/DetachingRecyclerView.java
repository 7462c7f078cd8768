/*
 * A RecyclerView that drops its adapter each time it is detached from its window, so a detached
 * view no longer keeps the adapter and its items.
 */
package com.mivorio.dev886230.app1021315;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Runs after the superclass detach; passing true recycles the current child views before
        // the null adapter is set.
        swapAdapter(null, true);    // clear adapter items
    }
}

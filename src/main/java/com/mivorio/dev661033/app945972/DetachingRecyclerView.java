/*
 * A RecyclerView that drops its adapter when it is removed from its window, so the adapter stops
 * being attached to this view; the constructors only pass their arguments on to RecyclerView.
 */
package com.mivorio.dev661033.app945972;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that detaches its adapter from itself upon detaching from the window.
 */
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
        // Passing true also removes and recycles the current item views. Nothing restores the
        // adapter when the view is attached again, so the caller must set it anew.
        swapAdapter(null, true);
    }
}

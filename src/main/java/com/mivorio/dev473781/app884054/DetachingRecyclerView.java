/*
 * A RecyclerView that, once detached from its window, swaps its adapter for null and removes its
 * views, so no adapter stays attached to a detached list.
 */
package com.mivorio.dev473781.app884054;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView{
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
       // The standard detach runs first, so the adapter swap happens only after the superclass
       // teardown.
       super.onDetachedFromWindow();
       // clear the adapter's internal references to views so they are not leaked
       swapAdapter(null, true );
    }
}

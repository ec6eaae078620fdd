/*
 * Overrides both touch entry points with a flag set by enableVerticalScroll. While the flag is
 * false, the list neither intercepts nor handles touches, so events reach the item views and no
 * scroll starts.
 */
package de.blinkt.openvpn.Ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A RecyclerView whose scrolling by touch can be turned off; its items still take taps.
 */
public class LockableRecyclerView extends RecyclerView {
    private boolean mScrollEnabled = true;

    public LockableRecyclerView(Context context) {
        super(context);
    }

    public LockableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableVerticalScroll(boolean enabled) {
        mScrollEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuiting skips the superclass call entirely while locked, so no gesture is
        // tracked then.
        return mScrollEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mScrollEnabled && super.onTouchEvent(event);
    }
}

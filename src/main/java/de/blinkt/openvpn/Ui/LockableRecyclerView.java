package de.blinkt.openvpn.Ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A RecyclerView whose scrolling by touch can be turned off; its items still take taps.
 */
public class FooRecyclerView extends RecyclerView {
    private boolean mScrollEnabled = true;

    public FooRecyclerView(Context context) {
        super(context);
    }

    public FooRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableVersticleScroll(boolean enabled) {
        mScrollEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mScrollEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mScrollEnabled && super.onTouchEvent(event);
    }
}

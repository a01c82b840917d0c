/*
 * Frame layout that wraps one scrollable child inside a ViewPager2 page and decides, on each
 * intercepted touch, whether ancestors may take the gesture. onInterceptTouchEvent passes every
 * event to handleTouchEvent. That method finds the nearest ViewPager2 ancestor and probes the
 * first child with canScrollInDirection. It records the ACTION_DOWN position in initialX and
 * initialY, and later ACTION_MOVE events measure their deltas from that point. The result goes to
 * the parent as a disallow-intercept request, so the child scrolls when it can and the pager pages
 * otherwise.
 */
package com.telnelix.mobiqos.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.viewpager2.widget.ViewPager2;

public class NestedScrollableHost extends FrameLayout {
    /**
     * Touch position recorded at ACTION_DOWN; every move delta is measured from it, and it stays 0
     * until a down arrives.
     */
    private float initialX;
    private float initialY;
    /**
     * Distance in pixels that a scaled delta must exceed before the gesture's direction is
     * decided.
     */
    private int touchSlop;

    public NestedScrollableHost(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.touchSlop = 0;
        this.initialX = 0.0f;
        this.initialY = 0.0f;
        initTouchSlop();
    }

    /**
     * delta is a drag delta and is negated, so delta = 30 checks canScroll…(-1).
     */
    private boolean canScrollInDirection(int orientation, Float delta) {
        int signum = (int) Math.signum(-delta.floatValue());
        View childView = getChildView();
        if (childView == null) {
            return false;
        }
        if (orientation == ViewPager2.ORIENTATION_HORIZONTAL) {
            return childView.canScrollHorizontally(signum);
        }
        // Any orientation value other than the two ViewPager2 constants gives false.
        return orientation == ViewPager2.ORIENTATION_VERTICAL && childView.canScrollVertically(signum);
    }

    private View getChildView() {
        // Only the first child is probed, and any further children are ignored.
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private void handleTouchEvent(MotionEvent motionEvent) {
        ViewPager2 viewPager = findViewPager();
        if (viewPager == null) {
            return;
        }
        int orientation = viewPager.getOrientation();
        // The probes check both directions on the pager's axis; if the child can scroll neither
        // way, the method returns and the pager keeps normal control.
        if (!canScrollInDirection(orientation, Float.valueOf(-1.0f)) && !canScrollInDirection(orientation, Float.valueOf(1.0f))) {
            return;
        }
        // Actions other than down and move leave the current request
        // unchanged.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // The origin is stored, and control falls through to the disallow request below, so
            // the pager cannot take the gesture before its direction is known.
            this.initialX = motionEvent.getX();
            this.initialY = motionEvent.getY();
        } else {
            if (motionEvent.getAction() != MotionEvent.ACTION_MOVE) {
                return;
            }
            float dx = motionEvent.getX() - this.initialX;
            float dy = motionEvent.getY() - this.initialY;
            boolean isHorizontal = orientation == ViewPager2.ORIENTATION_HORIZONTAL;
            // Movement along the pager's own axis counts half, so the child wins ties
            float scaledDx = Math.abs(dx) * (isHorizontal ? 0.5f : 1.0f);
            float scaledDy = Math.abs(dy) * (isHorizontal ? 1.0f : 0.5f);
            // Below the slop nothing changes and the down-time request stays in force: horizontal
            // pager, slop 8, dx 12, dy 5 gives scaledDx 6 and scaledDy 5, so it returns.
            if (!(scaledDx > this.touchSlop) && !(scaledDy > this.touchSlop)) {
                return;
            }
            // This releases the ancestors when the drag runs across the pager's axis, or when the
            // child cannot follow it. Horizontal pager, dx 40, dy 10: scaledDx 20 beats scaledDy
            // 10, so it asks canScrollHorizontally(-1) and keeps the block only if that holds.
            if (isHorizontal == (scaledDy > scaledDx) || !canScrollInDirection(orientation, Float.valueOf(isHorizontal ? dx : dy))) {
                // requestDisallowInterceptTouchEvent is passed up the ancestor chain by ViewGroup,
                // so it reaches the pager even though it is sent to the direct parent.
                getParent().requestDisallowInterceptTouchEvent(false);
                return;
            }
        }
        // Reached on ACTION_DOWN, and on an along-axis move that the child can follow.
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void initTouchSlop() {
        // The scaled touch slop from ViewConfiguration follows the device's screen density.
        this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    private ViewPager2 findViewPager() {
        ViewParent parent = getParent();
        // Walks up the ancestors until it meets a ViewPager2 or a parent that is not a View, and
        // returns null in the second case.
        while (true) {
            // The window root above the top view is no View, so the walk ends there too.
            View view = parent instanceof View ? (View) parent : null;
            if (view == null || (view instanceof ViewPager2)) {
                return (ViewPager2) view;
            }
            parent = view.getParent();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        handleTouchEvent(motionEvent);
        // The handler only affects ancestors; this view's own intercept result is left to
        // FrameLayout.
        return super.onInterceptTouchEvent(motionEvent);
    }
}

/*
 * Slows a ViewPager's page-change scroll. At construction, reflection swaps the pager's private
 * scroller for a subclass that multiplies each requested scroll duration by a factor and keeps the
 * pager's own interpolator. The factor starts at 1, so paging is unchanged until
 * setScrollDurationFactor is called.
 */
package net.telrerio.android.ui.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager whose page-change scroll takes longer by a factor.
 */
public class ViewPagerCustomDuration extends ViewPager {

    /**
     * Stays null when the reflective swap fails before it is assigned, and setScrollDurationFactor
     * then does nothing.
     */
    private ScrollerCustomDuration mScroller;

    public ViewPagerCustomDuration(Context context) {
        super(context);
        postInitViewPager();
    }

    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        postInitViewPager();
    }

    /** ViewPager keeps its Scroller private, so the slower one is put in its place. */
    private void postInitViewPager() {
        // If either field is not found, the failure is only logged and the pager keeps its own
        // scroller.
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            // sInterpolator is static, hence get(null); reusing it keeps the easing and changes
            // only the duration.
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            mScroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolator.get(null));
            scroller.set(this, mScroller);
        } catch (Exception e) {
            ABOLog.e("ViewPagerCustomDuration", "Scroller not replaced: " + e);
        }
    }

    public void setScrollDurationFactor(double scrollFactor) {
        if (mScroller != null) {
            mScroller.scrollFactor = scrollFactor;
        }
    }

    private static class ScrollerCustomDuration extends Scroller {
        private double scrollFactor = 1;

        ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // With factor 2.5, a 200 ms scroll becomes (int) 500.0 = 500 ms; the cast truncates
            // any fraction.
            super.startScroll(startX, startY, dx, dy, (int) (duration * scrollFactor));
        }
    }
}

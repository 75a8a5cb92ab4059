/*
 * Handles one gesture at a time, using the start X and time recorded on ACTION_DOWN. Once a move
 * passes the touch slop and canDismiss allows it, the view follows the finger and fades. On
 * ACTION_UP, distance and average speed decide between sliding out and then calling onDismiss, or
 * sliding back.
 */
package net.telrerio.android.ui.common;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets the user swipe a view sideways to dismiss it: past half its width, or with a fling, it
 * slides out and the callback is told; otherwise it slides back.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    private final View mView;
    private final Object mToken;
    private final DismissCallbacks mCallbacks;
    /**
     * Movement shorter than this many pixels does not start a swipe.
     */
    private final int mSlop;
    private final int mMinFlingVelocity;
    private float mDownX;
    private long mDownTime;
    private boolean mSwiping;

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        mSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mView = view;
        mToken = token;
        mCallbacks = callbacks;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Computed before the switch, so on ACTION_DOWN it uses the last gesture's start and is
        // ignored.
        float deltaX = event.getRawX() - mDownX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mDownTime = event.getEventTime();
                mSwiping = false;
                // Returning false leaves taps and clicks to the view itself.
                return false;
            case MotionEvent.ACTION_MOVE:
                // canDismiss is asked on every move past the slop, not just once per gesture.
                if (Math.abs(deltaX) > mSlop && mCallbacks.canDismiss(mToken)) {
                    mSwiping = true;
                    mView.setTranslationX(deltaX);
                    // Alpha falls linearly with distance: 0.75 at a quarter of the width, 0 at the
                    // full width.
                    mView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / mView.getWidth()));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (!mSwiping) {
                    return false;
                }
                long duration = Math.max(1, event.getEventTime() - mDownTime);
                // Average speed in pixels per second, so 120 px over 100 ms gives 1200. The
                // duration is at least 1 ms, which avoids dividing by zero.
                boolean fling = Math.abs(deltaX) * 1000 / duration > mMinFlingVelocity;
                // On a 400 px wide view, a 210 px swipe dismisses, while 150 px dismisses only as
                // a fling.
                if (Math.abs(deltaX) > mView.getWidth() / 2 || fling) {
                    mView.animate().translationX(deltaX > 0 ? mView.getWidth() : -mView.getWidth()).alpha(0)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    mCallbacks.onDismiss(mView, mToken);
                                }
                            });
                } else {
                    mView.animate().translationX(0).alpha(1);
                }
                mSwiping = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture always slides back and never dismisses.
                mView.animate().translationX(0).alpha(1);
                mSwiping = false;
                return false;
            default:
                return false;
        }
    }
}

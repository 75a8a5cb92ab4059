/*
 * Animates a view's layout width and height together from start values to target values. On each
 * frame it writes the interpolated sizes into the view's layout params and asks for a new layout,
 * so the parent measures the view again at the new size.
 */
package net.telrerio.android.ui.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {

    View view;
    int targetHeight;
    int startHeight;
    int targetWidth;
    int startWidth;

    public ResizeAnimation(View v, int targetHeight, int startHeight, int targetWidth, int startWidth) {
        this.view = v;
        this.targetHeight = targetHeight;
        this.startHeight = startHeight;
        this.targetWidth = targetWidth;
        this.startWidth = startWidth;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The cast truncates toward zero. For example, start 100, target 300 and interpolatedTime
        // 0.5 give 100 + 200 * 0.5 = 200.
        int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        view.getLayoutParams().height = newHeight;
        int newWidth = (int) (startWidth + (targetWidth - startWidth) * interpolatedTime);
        view.getLayoutParams().width = newWidth;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        // Returning true tells the animation framework that this animation changes the view's
        // bounds.
        return true;
    }
}

/*
 * Animates only a view's layout height from a start value to a target value. On each frame it
 * writes the interpolated height into the view's layout params and requests a layout; the width in
 * the params is left unchanged.
 */
package net.telrerio.android.ui.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeHeightAnimation extends Animation {

    View view;
    final int targetHeight;
    int startHeight;

    public ResizeHeightAnimation(View v, int targetHeight, int startHeight) {
        this.view = v;
        this.targetHeight = targetHeight;
        this.startHeight = startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // This works the same way when shrinking. For example, start 300, target 0 and
        // interpolatedTime 0.25 give 300 - 300 * 0.25 = 225.
        int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}

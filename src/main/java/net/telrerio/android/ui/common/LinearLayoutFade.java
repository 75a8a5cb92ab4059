/*
 * Animates the layout's alpha over FADE_DURATION milliseconds. The layout is made visible before
 * fading in and set GONE only after fading out completes.
 */
package net.telrerio.android.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout that fades in and out of sight.
 */
public class LinearLayoutFade extends LinearLayout {

    private static final long FADE_DURATION = 300L;

    public LinearLayoutFade(Context context) {
        super(context);
    }

    public LinearLayoutFade(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void fadeIn() {
        // Starting from 0 makes the fade run the full range even if the view was partly visible.
        setAlpha(0f);
        setVisibility(View.VISIBLE);
        animate().alpha(1f).setDuration(FADE_DURATION).withEndAction(null);
    }

    public void fadeOut() {
        // The view keeps its layout space until the animation ends.
        animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
            }
        });
    }
}

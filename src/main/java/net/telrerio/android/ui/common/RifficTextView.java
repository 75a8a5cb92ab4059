/*
 * A text view that sets its typeface to the bundled RifficFree-Bold.ttf asset in each of its three
 * constructors. The font is applied after the superclass constructor has read its attributes, so
 * it overrides any typeface set in XML. The typeface is fetched through the shared font cache, so
 * many views reuse one loaded instance.
 */
package net.telrerio.android.ui.common;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class RifficTextView extends AppCompatTextView {

    public RifficTextView(final Context context) {
        super(context);
        applyCustomFont(context);
    }

    public RifficTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public RifficTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont(context);
    }

    private void applyCustomFont(final Context context) {
        final Typeface customFont = FontCache.getTypeface("RifficFree-Bold.ttf", context);
        setTypeface(customFont);
    }
}

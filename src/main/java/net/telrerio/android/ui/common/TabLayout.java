package net.telrerio.android.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The design library's tab strip, with the tab selection and scroll positions that the app's
 * touch handling uses.
 */
public class TabLayout extends android.support.design.widget.TabLayout {

    public TabLayout(Context context) {
        super(context);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void selectTab(Tab tab) {
        if (tab != null) {
            tab.select();
        }
    }

    /** The left edge of the selected tab, in the strip's coordinates. */
    public int currentTabLeft() {
        View tab = tabView(getSelectedTabPosition());
        return tab == null ? 0 : tab.getLeft();
    }

    /** The scroll that centres the tab at the position, moved on by the offset (0 to 1) to the next tab. */
    public int calculateScrollXForTab(int position, float positionOffset) {
        View selected = tabView(position);
        if (selected == null) {
            return 0;
        }
        View next = tabView(position + 1);
        int selectedWidth = selected.getWidth();
        int nextWidth = next != null ? next.getWidth() : 0;
        int scrollX = selected.getLeft() + selectedWidth / 2 - getWidth() / 2;
        return scrollX + (int) ((selectedWidth + nextWidth) * 0.5f * positionOffset);
    }

    private View tabView(int position) {
        ViewGroup strip = (ViewGroup) getChildAt(0);
        return strip != null && position >= 0 && position < strip.getChildCount() ? strip.getChildAt(position) : null;
    }
}

// Stand-in for com.michaldrabik.tapbarmenulib.TapBarMenu, which no package registry serves.
// A horizontal bar holding the tap_* icons: toggle() shows or hides them, isOpened() tells which.
// While closed it shows its TextView children instead (the word that the layout gives), while open it hides them.
// No animation; only the members CategoryFragment calls.
package com.michaldrabik.tapbarmenulib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TapBarMenu extends LinearLayout {
    private boolean opened = false;

    public TapBarMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showIcons();
    }

    public boolean isOpened() {
        return opened;
    }

    public void toggle() {
        opened = !opened;
        showIcons();
    }

    private void showIcons() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean shown = child instanceof TextView ? !opened : opened;
            child.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }
}

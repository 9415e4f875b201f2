// Stand-in for com.michaldrabik.tapbarmenulib.TapBarMenu, which no package registry serves.
// A horizontal bar holding the tap_* icons: toggle() shows or hides them, isOpened() tells which.
// No animation; only the members CategoryFragment calls.
package com.michaldrabik.tapbarmenulib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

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
            getChildAt(i).setVisibility(opened ? View.VISIBLE : View.GONE);
        }
    }
}

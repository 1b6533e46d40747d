// Stand-in for the maker's decorated sliding panel: a semi-transparent shade behind the open
// content; tapping the shade closes the panel.
package com.ralvavan.framework.utils.widgets.sliding;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class DecoratedSlidingView extends SlidingView {

    private static final int SHADE_COLOR = 0x80000000;

    private final Rect _contentRect = new Rect();

    public DecoratedSlidingView(Context context) {
        super(context);
    }

    @Override
    public void setState(boolean shown, boolean animated) {
        super.setState(shown, animated);
        setBackgroundColor(shown ? SHADE_COLOR : 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach here were not taken by the content: they are on the shade or on an
        // idle part of the content, and none of them go to the views below.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            View content = getContentView();
            if (content != null) {
                content.getHitRect(_contentRect);
                if (!_contentRect.contains((int) event.getX(), (int) event.getY()))
                    hide();
            }
        }
        return true;
    }
}

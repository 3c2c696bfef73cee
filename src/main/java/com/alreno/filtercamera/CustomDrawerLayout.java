package com.alreno.filtercamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

public class CustomDrawerLayout extends android.support.v4.widget.DrawerLayout {
    public CustomDrawerLayout(Context context) {
        super(context);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches are handled only while super.isDrawerOpen(Gravity.LEFT) is true. Otherwise returning false declines
        // the event, so the layout does not take the gesture.
        if(super.isDrawerOpen(Gravity.LEFT)) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }
}

/*
 * A ViewPager whose swipe paging can be turned off; when off it neither intercepts nor handles
 * touches, so they pass to child views while setCurrentItem still changes pages.
 */
package com.dormerio.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager
{

    public CustomViewPager(Context context)
    {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Defaults to true, so it acts as a plain ViewPager until disabled.
     */
    private boolean swipeEnabled = true;

    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (swipeEnabled)
            return super.onInterceptTouchEvent(event);
        else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (swipeEnabled)
            return super.onTouchEvent(event);
        else
            return false;
    }

}

/*
 * ViewPager whose swipe paging is off by default. While disabled, both touch hooks return false,
 * so the pager neither intercepts nor consumes touches; setPagingEnabled restores the standard
 * behaviour.
 */
package cc.rocket.kylin.activities.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MainViewPager extends  ViewPager {
    /**
     * False at construction, so swiping stays blocked until setPagingEnabled(true) is called.
     */
    private boolean pagingEnabled = false;

    public MainViewPager(Context context) {
        super(context);
    }

    public MainViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.pagingEnabled ? super.onInterceptTouchEvent(event) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.pagingEnabled ? super.onTouchEvent(event) : false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}

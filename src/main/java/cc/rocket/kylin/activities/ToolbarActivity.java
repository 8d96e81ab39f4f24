/*
 * Base for screens with a regular head_toolbar. It applies the same portrait lock (skipped on API
 * 26) and left-edge-only swipe-back as the status-bar variant, but passes zero for all four extra
 * arguments of StatusBarHelper.setupToolbar. Subclasses call initToolbar once their content view
 * is set.
 */
package cc.rocket.kylin.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import cc.rocket.kylin.R;
import cc.rocket.kylin.core.StatusBarHelper;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

/**
 * 带toolbar的activity基类。
 */
public class ToolbarActivity extends SwipeBackActivity {

    protected String tag = this.getClass().getSimpleName();
    protected Toolbar toolbar;
    protected Context context;
    private SwipeBackLayout swipeBackLayout;

    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.head_toolbar);
        StatusBarHelper.setupToolbar(this, toolbar, 0, 0, 0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //android 8.0，不能设置此属性
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        context = this;

        // Must follow super.onCreate, which creates the helper that getSwipeBackLayout returns.
        swipeBackLayout = getSwipeBackLayout();
        // 设置只能从边缘滑动
        swipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
    }
}

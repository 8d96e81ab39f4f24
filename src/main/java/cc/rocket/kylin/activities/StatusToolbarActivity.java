/*
 * Base for screens whose toolbar extends under the status bar. onCreate locks portrait orientation
 * on every release except API 26 and limits swipe-back to the left edge. Subclasses call
 * initToolbar after setting their content view, so that the img_status_toolbar view exists when it
 * is looked up.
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
 * 占满状态栏的toolbar基类。
 */
public class StatusToolbarActivity extends SwipeBackActivity {

    protected String tag = this.getClass().getSimpleName();
    protected Toolbar toolbar;
    protected Context context;
    private SwipeBackLayout swipeBackLayout;

    /**
     * Looks the view up on each call, so it only finds the toolbar once the subclass layout is in
     * place; StatusBarHelper then receives whatever findViewById returned.
     */
    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.img_status_toolbar);
        StatusBarHelper.setupStatusToolbar(this, toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        //android 8.0，不能设置此属性
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Must come after super.onCreate, which builds the swipe-back helper that
        // getSwipeBackLayout reads.
        swipeBackLayout = getSwipeBackLayout();
        // 设置只能从边缘滑动
        swipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
    }
}

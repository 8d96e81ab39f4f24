/*
 * Adds the swipe-back gesture library to an activity through a helper that is created in onCreate
 * and finished in onPostCreate, giving subclasses a swipe-to-close layout. findViewById falls back
 * to the helper's views when the activity's own hierarchy lacks the id.
 */
package cc.rocket.kylin.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

public class SwipeBackActivity extends AppCompatActivity {
    private me.imid.swipebacklayout.lib.app.SwipeBackActivityHelper swipeBackHelper;

    /**
     * Valid only after onCreate; before that the helper field is null and this throws a
     * NullPointerException.
     */
    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackHelper.getSwipeBackLayout();
    }

    @Override
    public View findViewById(int id) {
        View v = super.findViewById(id);
        // The null check covers lookups made before onCreate has created the helper.
        if (v == null && swipeBackHelper != null)
            v = swipeBackHelper.findViewById(id);
        return v;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        swipeBackHelper = new me.imid.swipebacklayout.lib.app.SwipeBackActivityHelper(this);
        swipeBackHelper.onActivityCreate();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate() runs in onPostCreate, after subclasses have set their content view.
        super.onPostCreate(savedInstanceState);

        swipeBackHelper.onPostCreate();
    }
}

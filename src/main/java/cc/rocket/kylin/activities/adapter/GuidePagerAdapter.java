/*
 * Pager adapter for first-launch guide pages built from a caller-supplied list of views. On the
 * last page it wires the start button: a click opens MainActivity, finishes the guide activity and
 * records in the "account" preferences that the guide has been seen. The key is "isFirstIn" plus a
 * suffix from AppConfig, and it is stored as false.
 */
package cc.rocket.kylin.activities.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.activities.MainActivity;

import java.util.List;

public class GuidePagerAdapter extends PagerAdapter {
    private List<View> guideViews;
    private Activity   activity;

    public GuidePagerAdapter(List<View> views, Activity act) {
        guideViews = views;
        activity   = act;
    }

    /**
     * Finishing removes the guide from the back stack, so Back from MainActivity does not return
     * here.
     */
    private void startMainActivity() {
        Intent launchIntent = new Intent(activity, MainActivity.class);
        activity.startActivity(launchIntent);
        activity.finish();
    }

    private void markFirstLaunchDone() {
        // For example, a suffix of "2" gives the key "isFirstIn2"; readers must build the key the
        // same way to see the flag.
        String firstLaunchKey = "isFirstIn" + AppConfig.getFirstInKeySuffix(activity);

        SharedPreferences
                sharedPreferences = activity.getSharedPreferences("account", Context.MODE_PRIVATE);
        // commit writes synchronously on the calling thread before the click handler returns.
        sharedPreferences.edit().putBoolean(firstLaunchKey, false).commit();
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager)container).removeView(guideViews.get(position));
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        if (guideViews != null) {
            return guideViews.size();
        }
        return 0;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager)container).addView(guideViews.get(position), 0);

        // Only the last page gets the listener. findViewById searches the whole container, which
        // holds every page currently attached, so it returns the first view carrying the start
        // button id.
        if(position == guideViews.size() - 1) {
            final Button startButton =
                    container.findViewById(R.id.guide_start_btn);

            // Register click event listener
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Go to main activity
                    startMainActivity();

                    // Mark first launch done
                    markFirstLaunchDone();
                }
            });
        }

        return guideViews.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns each page view as its own key, so identity comparison matches
        // them.
        return view == object;
    }

    @Override
    public Parcelable saveState() {
        // Returning null means the pager saves no adapter state.
        return null;
    }
}

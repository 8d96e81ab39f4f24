/*
 * Supplies four main tabs to a fragment pager in this order: connect, recharge, news feed and
 * account. Each fragment is built only when the pager asks for it.
 */
package cc.rocket.kylin.activities.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cc.rocket.kylin.access.AccountState;
import cc.rocket.kylin.fragments.AccountFragment;
import cc.rocket.kylin.fragments.ConnectFragment;
import cc.rocket.kylin.fragments.Maintab_recharge;
import cc.rocket.kylin.fragments.NewsFeedFragment;
import cc.rocket.kylin.fragments.RechargeWebFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 3 would return null; the fixed count of 4 keeps them from being
        // requested.
        Fragment frag = null;

        switch (position) {
            case 0: {
                frag = new ConnectFragment();
            }
            break;

            case 1: {
                // Web recharge wins when enabled. The native tab is used only when web is off and
                // native is on, and web is the fallback when both are off. Example: web=false,
                // native=true gives Maintab_recharge; both false gives RechargeWebFragment.
                // FragmentPagerAdapter reuses a fragment it has already created, so the choice
                // holds until that fragment is removed.
                if(AccountState.isWebRechargeEnabled()) {
                    frag = new RechargeWebFragment();
                }else {
                    if(AccountState.isNativeRechargeEnabled()) {
                        frag = new Maintab_recharge();
                    }else {
                        frag = new RechargeWebFragment();
                    }
                }
            }
            break;

            case 2: {
                frag = new NewsFeedFragment();
            }
            break;

            case 3: {
                frag = new AccountFragment();
            }
            break;

            default:
                break;
        }

        return frag;
    }
}

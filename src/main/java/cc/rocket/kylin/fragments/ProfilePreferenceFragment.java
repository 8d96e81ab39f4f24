/*
 * Base for preference screens that edit one VPN profile. onCreate looks the profile up by the UUID
 * in the fragment arguments and sets the title; after recreation onActivityCreated looks it up
 * again from the saved UUID. Subclasses save through saveSettings on every pause and state save.
 */
package cc.rocket.kylin.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import cc.rocket.kylin.R;
import cc.rocket.kylin.VpnProfile;
import cc.rocket.kylin.core.VpnManager;

public abstract class ProfilePreferenceFragment extends PreferenceFragment {
    protected VpnProfile profile;

    protected abstract void onProfileReady();

    protected abstract void saveSettings();

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // onProfileReady is called only when restoring from saved state, not on a fresh start.
        if (savedInstanceState != null) {
            String profileUuid = savedInstanceState.getString(VpnProfile.PROFILE_KEY);
            profile = VpnManager.getProfile(getActivity(), profileUuid);
            onProfileReady();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The argument key is the package name followed by ".profileUUID"; arguments must be
        // present.
        String profileUuid = args.getString(getActivity().getPackageName() + ".profileUUID");
        profile = VpnManager.getProfile(getActivity(), profileUuid);

        getActivity().setTitle(getString(R.string.edit_profile_title, profile.getName()));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveSettings();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        saveSettings();
        outState.putString(VpnProfile.PROFILE_KEY, profile.getUuid());
    }

}

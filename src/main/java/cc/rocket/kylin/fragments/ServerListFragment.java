/*
 * Lets the user pick a VPN server from a list split into a free section and a VIP section.
 * onCreateView counts the stored VpnManager profiles to decide whether the list or an error hint
 * is shown, then starts a server-list fetch through AccessRequest whose answer comes back on
 * messageHandler. That handler builds groups with buildProfileGroups or buildServerGroups and sets
 * the matching adapter. Both build methods sort entries by name, split them by type 0 and 1 into
 * groups headed by a title row, and install a click listener that maps a flat list position back
 * to a group and item. The loading flag, the selection fields and the lists of row views are state
 * shared by the handler, the adapters and the click listeners.
 */
package cc.rocket.kylin.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import cc.rocket.kylin.R;
import cc.rocket.kylin.ServerInfo;
import cc.rocket.kylin.VpnProfile;
import cc.rocket.kylin.access.AccessRequest;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.access.ErrorReporter;
import cc.rocket.kylin.activities.ConnectActivity;
import cc.rocket.kylin.core.OpenVPNService;
import cc.rocket.kylin.core.VpnManager;
import cc.rocket.kylin.core.VpnStatus;
import cc.rocket.kylin.ping.PingTarget;
import cc.rocket.kylin.views.DialogFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerListFragment extends Fragment {

    /**
     * Taken from ConnectFragment.instance in onAttach, not from the activity; told after each
     * profile or server choice has been saved.
     */
    private ServerSelectionListener listener;
    private Dialog progressDialog = null;
    private ListView listView;
    /**
     * True while a fetch is outstanding. It is set before each fetch and cleared by every handler
     * branch, so a tap on the error hint cannot start a second request while one is running.
     */
    private boolean loading = false;
    /**
     * Profile drawn as checked in the profile list, read from VpnManager when code 1 arrives.
     * While it is null, ProfileAdapter checks the row whose defaultServer is "1" instead.
     */
    private VpnProfile currentProfile = null;
    /**
     * Server drawn as checked in the server list. It is restored from VpnManager or cleared when
     * the dispatch digest changes, and it may be swapped for the default VIP server. While it is
     * null, every row with defaultServer 1 is checked.
     */
    private ServerInfo selectedServer = null;
    /**
     * The "traffic_usedupdialog" object from the first entry of the last list received. The click
     * listeners read its "trafficusedup_dialogshow" flag and its "dialog" object. It keeps its old
     * value when a new message lacks it.
     */
    private JSONObject trafficInfo = null;
    /**
     * ConnectActivity's handler, passed to DialogFactory with code 1 when the traffic dialog is
     * shown.
     */
    private Handler activityHandler = null;
    /**
     * Row views collected by the adapters' getView, one entry per bind. getView never reuses
     * convertView, so these lists grow as the list scrolls and keep views that are off screen. The
     * click listeners uncheck every button here before checking the tapped one.
     */
    private List<RadioButton> radioButtons;
    private List<ProgressBar> progressBars;
    private List<TextView> timeViews;
    private List<String> names;
    /**
     * Output of the position lookup in the click listeners, reset to 0 at the start of each click.
     */
    private int groupIndex;
    private int itemIndex;
    private TextView errorHint;
    private LinearLayout contentLayout;

    private ArrayList<PingTarget> cachedPingTargets = new ArrayList<PingTarget>();

    /**
     * Callback told after a new profile or server has been saved as the selection, just before the
     * fragment goes back.
     */
    public interface ServerSelectionListener {
        public void onServerSelected();
    }

    /**
     * A Handler built without a Looper binds to the thread that creates the fragment, and the view
     * calls below depend on that being the main thread. Codes: 1 = show stored profiles, 2 = fetch
     * failed, 3 = fetched server list as a JSONArray. An answer that comes after the screen was
     * left is dropped.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null) {
                return;
            }
            if (msg.what == 1) {
                JSONArray data = (JSONArray) msg.obj;
                try {
                    // Only the first entry's traffic object is read. An empty array or a missing
                    // key throws, and the old trafficInfo is kept.
                    trafficInfo = data.getJSONObject(0).getJSONObject("traffic_usedupdialog");
                } catch (JSONException e) {
                    // ignore
                }
                VpnManager manager = VpnManager.getInstance(getActivity());
                // Read before the groups are built, so ProfileAdapter.getView can check the row
                // that matches the current profile.
                currentProfile = manager.getCurrentProfile();
                loading = false;

                // Rebuilding also replaces the list's click listener with the profile one. When no
                // group qualifies, the adapter and the visibility of the list and hint are left as
                // they were.
                ArrayList<ProfileGroup> profileGroups = buildProfileGroups();
                if (profileGroups.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.VISIBLE);
                    errorHint.setVisibility(View.GONE);
                    ProfileAdapter adapter = new ProfileAdapter(profileGroups,getActivity());
                    listView.setAdapter(adapter);

                }
            } else if (msg.what == 2) {
                loading = false;
                errorHint.setVisibility(View.VISIBLE);
                // The list goes INVISIBLE rather than GONE, so it keeps its space while the hint
                // with the update icon is shown. A tap on the hint starts a new fetch.
                listView.setVisibility(View.INVISIBLE);
                contentLayout.setVisibility(View.INVISIBLE);
                errorHint.setText(R.string.vpn_serverlist_failed);
                setErrorIconVisible(true);

            } else if (msg.what == 3) {
                JSONArray data = (JSONArray) msg.obj;

                try {
                    trafficInfo = data.getJSONObject(0).getJSONObject("traffic_usedupdialog");
                } catch (JSONException e) {
                    // ignore
                }

                VpnManager manager = VpnManager.getInstance(getActivity());
                try {
                    // The digest of the dispatched list is kept under "dispatchmd5" in the
                    // "account" preferences. With nothing stored the default "no" is compared, so
                    // the first list counts as changed.
                    SharedPreferences settings = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
                    String md5 = data.getJSONObject(0).getString("dispatchmd5");
                    if (!settings.getString("dispatchmd5", "no").equals(md5)) {
                        // A new digest drops the saved selection. If a VPN is connected and a
                        // server was selected, the OpenVPN service is sent STOP_SERVICE and
                        // VpnManager is reset. commit writes the new digest synchronously.
                        settings.edit().putString("dispatchmd5", md5).commit();
                        selectedServer = null;
                        if (new VpnStatus().isConnected(getActivity()) && manager.getSelectedServer() != null) {
                            Intent service = new Intent(getActivity(), OpenVPNService.class);
                            service.setAction("STOP_SERVICE");
                            getActivity().startService(service);
                            VpnManager.reset(getActivity());
                        }
                    } else {
                        // With the same digest, the previously saved server stays selected. If the
                        // "dispatchmd5" key is missing, the JSONException skips both branches and
                        // selectedServer keeps its last value.
                        selectedServer = manager.getSelectedServer();
                    }
                } catch (JSONException e) {
                    ErrorReporter.report( getActivity(),153);

                }

                ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>();
                final ArrayList<ServerInfo> freeServers = new ArrayList<ServerInfo>();
                final ArrayList<ServerInfo> vipServers = new ArrayList<ServerInfo>();
                // An entry missing id, name, type, level or defaultserver throws before it is
                // added to a list, so it is reported and skipped. ip, countryname and country use
                // opt and fall back to defaults instead. Types other than 0 and 1 are parsed but
                // go into neither list.
                for (int i = 0; i < data.length(); i++) {
                    ServerInfo server = new ServerInfo();
                    try {
                        JSONObject object = data.getJSONObject(i);
                        server.setId(object.getInt("id"));
                        server.setName(object.getString("name"));

                        server.setType(object.getInt("type"));
                        server.setLevel(object.getInt("level"));
                        server.setDefaultServer(object.getInt("defaultserver"));
                        server.setIp(object.optString("ip"));
                        server.setCountryName( object.optString("countryname"));
                        server.setCountry(object.optInt("country"));

                        if (object.getInt("type") == 0) {
                            freeServers.add(server);
                        } else if (object.getInt("type") == 1) {
                            vipServers.add(server);
                        }
                    } catch (JSONException e) {
                        ErrorReporter.report( getActivity(),153);
                    }
                }
                // Each TreeSet orders its tier by name through ServerComparator. Because the
                // comparator looks only at names, two servers with the same name count as one, and
                // only the first one read is kept. In the flat list, free servers come before VIP
                // ones.
                TreeSet<ServerInfo> sortedFreeServers = new TreeSet<ServerInfo>(new ServerComparator());
                sortedFreeServers.addAll(freeServers);
                servers.clear();
                servers.addAll(sortedFreeServers);
                TreeSet<ServerInfo> sortedVipServers = new TreeSet<ServerInfo>(new ServerComparator());
                sortedVipServers.addAll(vipServers);
                servers.addAll(sortedVipServers);

                // With a free server selected but no more than one free server listed, switch to the default VIP server
                if (selectedServer != null && selectedServer.type == 0) {
                    // With one or no free server, buildServerGroups hides the free group, so a
                    // free selection would have no row. The first VIP server by name with
                    // defaultServer 1 wins. If there is none, the free server stays selected.
                    if ( sortedFreeServers.size() <=1) {
                        for (ServerInfo server:sortedVipServers){
                            if ( server.defaultServer ==1 ){
                                selectedServer = server;
                                break;
                            }
                        }
                    }
                }

                loading = false;

                ArrayList<ServerGroup> serverGroups = buildServerGroups(servers);
                if (serverGroups.size() > 0) {
                    // Ping targets held for an earlier list are dropped before the new adapter is
                    // set.
                    cachedPingTargets.clear();
                    listView.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.VISIBLE);
                    errorHint.setVisibility(View.GONE);
                    // The server adapter replaces whatever adapter was set, including the profile
                    // one. When no group qualifies, the old adapter, the old click listener and
                    // the old visibility all stay.
                    ServerAdapter adapter = new ServerAdapter(serverGroups, getActivity());
                    listView.setAdapter(adapter);

                }

            }
        }

    };

    /**
     * Sorts the stored profiles by name and splits them into free (type 0) and VIP (type 1)
     * groups, each with a title row. A group is kept only when it has enough rows beyond its
     * title. The method also installs the click listener for that layout. With no stored profiles
     * it returns an empty list and leaves the previous click listener in place.
     */
    private ArrayList<ProfileGroup> buildProfileGroups() {
        final ArrayList<ProfileGroup> groups = new ArrayList<ProfileGroup>();
        VpnManager manager = VpnManager.getInstance(getActivity());
        final Collection<VpnProfile> storedProfiles = manager.getProfiles();
        // ProfileComparator compares names only, so stored profiles that share a name collapse
        // into one row.
        TreeSet<VpnProfile> profiles = new TreeSet<VpnProfile>(new ProfileComparator());
        profiles.addAll(storedProfiles);
        if (profiles.size() > 0) {

            ProfileGroup freeGroup = new ProfileGroup(getResources().getString(R.string.vpn_select_server_free));
            ProfileGroup vipGroup = new ProfileGroup(getResources().getString(R.string.vpn_select_server_vip));
            for (VpnProfile profile : profiles) {
                if (profile.type == 0) {
                    freeGroup.addProfile(profile);
                } else if (profile.type == 1) {
                    vipGroup.addProfile(profile);
                }

            }

            // getSize counts the title row. So > 2 needs at least two free profiles, while > 1
            // needs only one VIP profile. Example: one free and three VIP profiles give sizes 2
            // and 4, so only the VIP group is listed.
            if (freeGroup.getSize() > 2) {
                groups.add(freeGroup);
            }
            if (vipGroup.getSize() > 1) {
                groups.add(vipGroup);
            }

            // The listener captures this groups list. A later call to either build method replaces
            // it, because a ListView holds a single item click listener.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> adapterView, View view,
                                        int position, long id) {


                    // Walks the groups with begin at each group's title position. A position
                    // strictly inside a group maps to item position - begin - 1. Example: with
                    // sizes 4 and 3, position 5 fails the first group (5 < 4 is false), moves
                    // begin to 4 and groupIndex to 1, then gives itemIndex 0, the first VIP row.
                    int size;
                    groupIndex = 0;
                    itemIndex = 0;
                    int begin = 0;
                    for (ProfileGroup group : groups) {
                        size = group.getSize();
                        if (position > begin && position < begin + size) {
                            itemIndex = position - begin - 1;
                            break;
                        }
                        begin = begin + size;
                        ++groupIndex;
                    }

                    final VpnProfile profile = groups.get(groupIndex).profiles.get(itemIndex);
                    boolean trafficUsedUp = false;
                    try {
                        // A null trafficInfo or a missing flag counts as not used up.
                        trafficUsedUp = trafficInfo != null && trafficInfo.getBoolean("trafficusedup_dialogshow");
                    } catch (JSONException e) {
                        // ignore
                    }
                    // A VIP pick while traffic is used up is not saved. DialogFactory shows the
                    // server-sent dialog with the activity handler and code 1 instead, and the
                    // list stays open.
                    if (profile != null && profile.type == 1 && trafficUsedUp) {
                        JSONObject dialog = null;
                        try {
                            dialog = trafficInfo.getJSONObject("dialog");
                            DialogFactory factory = new DialogFactory();
                            factory.showAlertRichDialog(getActivity(), dialog, activityHandler, 1);
                        } catch (JSONException e) {
                            // ignore
                        }
                    } else {
                        RadioButton radioButton = view.findViewById(R.id.vpnserver_radiobutton);
                        TextView text = view.findViewById(R.id.vpnserver_list_servername);
                        // Every row bound so far is unchecked and its time text set back to black.
                        // Then the tapped row is checked and its name coloured as selected.
                        for (RadioButton button : radioButtons) {
                            button.setChecked(false);
                        }
                        for (TextView textView : timeViews) {
                            textView.setTextColor(getResources().getColor(R.color.black));
                        }
                        radioButton.setChecked(true);
                        text.setTextColor(getResources().getColor(R.color.vpnserver_list_item_check_text));

                        VpnManager.getInstance(getActivity());
                        // The profile is set and saved before the listener is told, then
                        // onBackPressed closes this screen.
                        VpnManager.setCurrentProfile(profile);
                        VpnManager.saveCurrentProfile(getActivity(), profile);
                        listener.onServerSelected();
                        getActivity().onBackPressed();
                    }

                }
            });

        }
        return groups;
    }


    /**
     * Uses the same type split and size thresholds as buildProfileGroups, applied to fetched
     * servers that the caller has already ordered free first, then VIP, each by name. An empty
     * input returns an empty list and leaves the previous click listener in place.
     */
    private ArrayList<ServerGroup> buildServerGroups(ArrayList<ServerInfo> servers) {
        final ArrayList<ServerGroup> groups = new ArrayList<ServerGroup>();
        if (servers.size() > 0) {

            ServerGroup freeGroup = new ServerGroup(getResources().getString(R.string.vpn_select_server_free));
            ServerGroup vipGroup = new ServerGroup(getResources().getString(R.string.vpn_select_server_vip));
            for (ServerInfo server : servers) {
                if (server.type == 0) {
                    freeGroup.addServer(server);
                } else if (server.type == 1) {
                    vipGroup.addServer(server);
                }

            }

            if (freeGroup.getSize() > 2) {
                groups.add(freeGroup);
            }
            if (vipGroup.getSize() > 1) {
                groups.add(vipGroup);
            }

            // Clicks resolve groupIndex and itemIndex exactly as in the profile listener, against
            // this groups list.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> adapterView, View view,
                                        int position, long id) {


                    int size;
                    groupIndex = 0;
                    itemIndex = 0;
                    int begin = 0;
                    for (ServerGroup group : groups) {
                        size = group.getSize();
                        if (position > begin && position < begin + size) {
                            itemIndex = position - begin - 1;
                            break;
                        }
                        begin = begin + size;
                        ++groupIndex;
                    }

                    final ServerInfo server = groups.get(groupIndex).servers.get(itemIndex);
                    boolean trafficUsedUp = false;
                    try {
                        trafficUsedUp = trafficInfo != null && trafficInfo.getBoolean("trafficusedup_dialogshow");
                    } catch (JSONException e) {
                        // ignore
                    }

                    // A VIP server picked while traffic is used up opens the dialog instead of
                    // being selected.
                    if (server != null && server.type == 1 && trafficUsedUp) {
                        JSONObject dialog = null;
                        try {
                            dialog = trafficInfo.getJSONObject("dialog");
                            DialogFactory factory = new DialogFactory();
                            factory.showAlertRichDialog(getActivity(), dialog, activityHandler, 1);
                        } catch (JSONException e) {
                            // ignore
                        }
                    } else {
                        RadioButton radioButton = view.findViewById(R.id.vpnserver_radiobutton);
                        TextView text = view.findViewById(R.id.vpnserver_list_servername);
                        // Only the radio buttons change here. Name colours set by getView stay, so
                        // the previously selected name keeps its highlight until the screen
                        // closes.
                        for (RadioButton button : radioButtons) {
                            button.setChecked(false);
                        }
                        radioButton.setChecked(true);

                        VpnManager.getInstance(getActivity());
                        VpnManager.setSelectedServer(server);
                        // The server is stored in VpnManager and saved before the listener is told
                        // and the fragment goes back.
                        VpnManager.saveSelectedServer(getActivity(), server);
                        listener.onServerSelected();
                        getActivity().onBackPressed();
                    }

                }
            });

        }
        return groups;
    }

    /**
     * Puts the update drawable above the hint text, sized to vpn_update_icon, or clears all
     * compound drawables. It does nothing unless the fragment is added, so a late call after
     * detaching touches no resources.
     */
    private void setErrorIconVisible (boolean visible){
        if ( isAdded()) {
            if (visible) {
                if (getActivity() != null) {
                    Drawable top = getActivity().getResources().getDrawable(R.drawable.update);
                    int size = (int) getActivity().getResources().getDimension(R.dimen.vpn_update_icon);
                    top.setBounds(0, 0, size, size);
                    errorHint.setCompoundDrawables(null, top, null, null);
                }
            } else {
                errorHint.setCompoundDrawables(null, null, null, null);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The listener comes from ConnectFragment's static instance, not from the activity
            // passed in. A null instance casts without error and leaves listener null.
            listener = (ServerSelectionListener) ConnectFragment.instance;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onSomeEventListener");
        }
        // Attaching to any activity other than ConnectActivity throws ClassCastException here.
        activityHandler = ((ConnectActivity) activity).getHandler();

    }

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup root, Bundle bundle) {
        // Inflated without a parent, so the XML root's layout parameters are not resolved against
        // the container.
        View layout = inflate.inflate(R.layout.vpnserver, null);
        // The row-view lists start empty for each new view.
        radioButtons = new ArrayList<RadioButton>();
        progressBars = new ArrayList<ProgressBar>();
        timeViews = new ArrayList<TextView>();
        names = new ArrayList<String>();
        listView = layout.findViewById(R.id.vpnserver_listview);
        errorHint = layout.findViewById(R.id.vpnserver_error_hint);
        contentLayout = layout.findViewById(R.id.vpnserver_layout);
        // The result is only counted here; the profile adapter is set later, when code 1 arrives.
        // The call also installs the profile click listener.
        ArrayList<ProfileGroup> groups = buildProfileGroups();

        // The hint's top drawable from the layout is resized to vpn_update_icon. The layout must
        // define one, or index 1 is null and setBounds fails.
        Drawable top = errorHint.getCompoundDrawables()[1];
        int size = (int) getResources().getDimension(R.dimen.vpn_update_icon);
        top.setBounds(0, 0, size, size);
        errorHint.setCompoundDrawables(null, top, null, null);
        errorHint.setCompoundDrawablePadding(40);
        // A tap starts a new fetch only when none is running and the network is up. With no
        // network, a dialog asks the user to check it. The two checks each call isNetworkAvailable
        // separately.
        errorHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading && AppConfig.isNetworkAvailable(getActivity())) {
                    loading = true;
                    errorHint.setText(null);
                    setErrorIconVisible(false);
                    AccessRequest accessRequest = new AccessRequest(getActivity());
                    accessRequest.fetchServerList(messageHandler);
                }

                if (!AppConfig.isNetworkAvailable(getActivity())) {
                    DialogFactory.showCustomDialog(getActivity(), R.string.vpn_hint, R.string.vpn_check_network);
                }
            }
        });

        // With no stored profiles, the hint replaces the list. The no-network text and icon are
        // shown only when offline; otherwise the hint stays blank while the fetch below runs.
        if (groups.size() == 0) {
            errorHint.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
            contentLayout.setVisibility(View.INVISIBLE);
            if (!AppConfig.isNetworkAvailable(getActivity())) {
                errorHint.setText(R.string.vpn_check_network);
                setErrorIconVisible(true);
            }
        }

        // Each new view starts a fetch. loading is false on a fresh fragment, and the handler
        // clears it again when an answer arrives.
        if (!loading && AppConfig.isNetworkAvailable(getActivity())) {
            loading = true;
            errorHint.setText(null);
            setErrorIconVisible(false);
            AccessRequest accessRequest = new AccessRequest(getActivity());
            accessRequest.fetchServerList(messageHandler);
        }

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppConfig.executor.shutdownNow();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }


    /**
     * One section of the list: a title at position 0 followed by its servers. So getSize is the
     * server count plus one, and getItem(k) for k of 1 or more returns server k - 1.
     */
    public class ServerGroup {

        private String title;
        private List<ServerInfo> servers = new ArrayList<ServerInfo>();

        public ServerGroup(String title) {
            this.title = title;
        }

        public int getSize() {
            return servers.size() + 1;
        }

        public Object getItem(int position) {
            return position == 0 ? title : servers.get(position - 1);
        }

        public void addServer(ServerInfo server) {
            this.servers.add(server);
        }


    }

    /**
     * One section of the profile list, laid out like ServerGroup: a title at position 0, then
     * profile k - 1 at position k.
     */
    public class ProfileGroup {

        private String title;
        private List<VpnProfile> profiles = new ArrayList<VpnProfile>();

        public ProfileGroup(String title) {
            this.title = title;
        }

        public int getSize() {
            return profiles.size() + 1;
        }

        public Object getItem(int position) {
            return position == 0 ? title : profiles.get(position - 1);
        }

        public void addProfile(VpnProfile profile) {
            this.profiles.add(profile);
        }


    }

    /**
     * Flattens the groups into one list in which each group's title row is followed by its
     * servers. View type 0 rows are titles and type 1 rows are servers.
     */
    private class ServerAdapter extends BaseAdapter {

        private ArrayList<ServerGroup> groups;
        private Context context;

        public ServerAdapter(ArrayList<ServerGroup> groups, Context context) {
            this.groups = groups;
            this.context = context;

        }

        /**
         * With one group it returns 1. With several, it starts at -1 and adds one for each group
         * whose start or end lands on position. Example with sizes 4 and 3: position 0 gives 0,
         * position 4 (end of the first group and start of the second) gives 1, and position 2
         * gives -1. Out-of-range positions give -1.
         */
        public int findGroupIndex(int position) {
            int size;
            int groupIdx = 0;
            if (groups != null && position >= 0 && position <= getCount()) {
                if (groups.size() == 1) {
                    groupIdx = 1;
                } else {
                    groupIdx = -1;
                    int begin = 0;
                    for (ServerGroup group : groups) {
                        size = group.getSize();
                        if ((position - begin == 0) || (position - begin - size == 0)) {
                            ++groupIdx;
                        }
                        begin = begin + size;
                    }
                }
            } else {
                groupIdx = -1;
            }

            return groupIdx;

        }

        @Override
        public int getCount() {
            // Title rows are counted too: groups of sizes 4 and 3 give 7.
            int sum = 0;
            if (groups != null) {
                for (ServerGroup g : groups) {
                    sum += g.getSize();
                }
            }
            return sum;
        }

        @Override
        public Object getItem(int position) {


            // A position equal to getCount passes this check, then falls through the loop and
            // returns null.
            if (groups == null || position < 0 || position > getCount()) {
                return null;
            }

            int begin = 0;
            int size;
            int offset;
            for (ServerGroup g : groups) {
                size = g.getSize();
                offset = position - begin;
                // The first group whose span reaches position supplies the row, and offset 0 is
                // that group's title.
                if (position - begin < size) {
                    return offset == 0 ? (String) g.getItem(position - begin) : (ServerInfo) g.getItem(position - begin);
                }
                begin += size;
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {

            // A position at any group's start is a title. Every other position, including
            // out-of-range ones, is treated as a server row.
            int type = 1;
            if (groups == null || position < 0 || position > getCount()) {
                return type;
            }

            int begin = 0;
            int size;
            for (ServerGroup group : groups) {
                size = group.getSize();
                if (position - begin == 0) {
                    return 0; // title
                } else {
                    begin = begin + size;
                }
            }

            return type;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            // Title rows are disabled, so the ListView does not deliver clicks for them and the
            // click listeners only see server positions.
            return getItemViewType(position) != 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new view is inflated on every call and convertView is ignored, so each entry added
            // to the shared view lists belongs to exactly one bind.
            int type = getItemViewType(position);
            int groupIdx = findGroupIndex(position);
            View view = null;
            switch (type) {
                case 0:
                    view = LayoutInflater.from(context).inflate(R.layout.vpnserver_listheader, null);
                    TextView text = view.findViewById(R.id.vpnserver_list_groupname);
                    text.setText((String) getItem(position));

                    break;

                case 1:
                    view = LayoutInflater.from(context).inflate(R.layout.vpnserver_listitem, null);
                    RadioButton radioButton = view.findViewById(R.id.vpnserver_radiobutton);
                    ProgressBar progressBar = view.findViewById(R.id.vpnserver_progressBar);
                    TextView timeView = view.findViewById(R.id.vpnserver_list_time);
                    TextView serverNameView = view.findViewById(R.id.vpnserver_list_servername);
                    ImageView signalView = view.findViewById(R.id.vpnserver_signal);
                    ImageView flag = view.findViewById(R.id.vpnserver_list_flag);
                    // From API 16 on, the row's padding is set to zero on every side except the
                    // right, which gets vpn_padding.
                    if (Build.VERSION.SDK_INT > 15) {
                        LinearLayout row = view.findViewById(R.id.vpnserver_listitem);
                        final float scale = getActivity().getResources().getDisplayMetrics().density; // 屏幕密度
                        int left = 0;
                        int top = 0;
                        int right = (int) getResources().getDimension(R.dimen.vpn_padding);
                        int bottom = 0;
                        row.setPadding(left, top, right, bottom);
                    }

                    ServerInfo server = (ServerInfo) getItem(position);

                    // A row is checked when its id matches the selected server or, with nothing
                    // selected, when it is a default server. Drawing a checked row also makes it
                    // VpnManager's selected server. With several defaults and nothing selected,
                    // each is checked, and the last one drawn ends up in VpnManager.
                    if ((selectedServer == null && server.defaultServer == 1) ||
                            (selectedServer != null && selectedServer.id == server.id)) {
                        radioButton.setChecked(true);
                        VpnManager.getInstance(getActivity());
                        VpnManager.setSelectedServer(server);
                        serverNameView.setTextColor(getResources().getColor(R.color.vpnserver_list_item_check_text));
                    }

                    // Levels 1 to 4 pick the matching signal icon; any other level shows signal4.
                    switch (server.getLevel()) {
                        case 1:
                            signalView.setImageResource(R.drawable.signal1);
                            break;
                        case 2:
                            signalView.setImageResource(R.drawable.signal2);
                            break;
                        case 3:
                            signalView.setImageResource(R.drawable.signal3);
                            break;
                        case 4:
                            signalView.setImageResource(R.drawable.signal4);
                            break;
                        default:
                            signalView.setImageResource(R.drawable.signal4);
                            break;
                    }

                    // Each bind appends here, so one server can have several entries after
                    // scrolling.
                    radioButtons.add(radioButton);
                    progressBars.add(progressBar);
                    timeViews.add(timeView);

                    // The flag drawable is looked up by name from the country number; for example,
                    // country 7 looks for img_flag_7. getIdentifier returns 0 when no such
                    // drawable exists, and img_flag_0 is used instead.
                    String drawableName = "img_flag_" + server.getCountry();
                    int id = getResources().getIdentifier(drawableName, "drawable",
                            getActivity().getPackageName());
                    if (id == 0) {
                        flag.setImageDrawable(getResources().getDrawable(R.drawable.img_flag_0));
                    } else {
                        flag.setImageDrawable(getResources().getDrawable(id));
                    }

                    // For ids -1 and 0 the "aaa" and "aab" substrings are removed from the name
                    // and the time and progress views are hidden. The name is changed on the
                    // ServerInfo itself.
                    if (server.id == -1 || server.id == 0){
                        server.name = server.name.replace("aaa","").replace("aab", "");
                        timeView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                    // names receives the name after the substring removal above.
                    names.add(server.name);
                    serverNameView.setText(server.name);

                    break;
            }

            return view;
        }
    }

    /**
     * Uses the same flattening and view types as ServerAdapter, over ProfileGroup rows, without
     * the group-index helper or the signal icon.
     */
    private class ProfileAdapter extends BaseAdapter {

        private ArrayList<ProfileGroup> groups;
        private Context context;

        public ProfileAdapter(ArrayList<ProfileGroup> groups, Context context) {
            this.groups = groups;
            this.context = context;

        }


        @Override
        public int getCount() {
            int sum = 0;
            if (groups != null) {
                for (ProfileGroup g : groups) {
                    sum += g.getSize();
                }
            }
            return sum;
        }

        @Override
        public Object getItem(int position) {


            if (groups == null || position < 0 || position > getCount()) {
                return null;
            }

            int begin = 0;
            int size;
            int offset;
            for (ProfileGroup g : groups) {
                size = g.getSize();
                offset = position - begin;
                if (position - begin < size) {
                    return offset == 0 ? (String) g.getItem(position - begin) : (VpnProfile) g.getItem(position - begin);
                }
                begin += size;
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {

            int type = 1;
            if (groups == null || position < 0 || position > getCount()) {
                return type;
            }

            int begin = 0;
            int size;
            for (ProfileGroup group : groups) {
                size = group.getSize();
                if (position - begin == 0) {
                    return 0; // title
                } else {
                    begin = begin + size;
                }
            }

            return type;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);
            View view = null;
            switch (type) {
                case 0:
                    view = LayoutInflater.from(context).inflate(R.layout.vpnserver_listheader, null);
                    TextView text = view.findViewById(R.id.vpnserver_list_groupname);
                    text.setText((String) getItem(position));

                    break;

                case 1:
                    view = LayoutInflater.from(context).inflate(R.layout.vpnserver_listitem, null);
                    RadioButton radioButton = view.findViewById(R.id.vpnserver_radiobutton);
                    ProgressBar progressBar = view.findViewById(R.id.vpnserver_progressBar);
                    TextView timeView = view.findViewById(R.id.vpnserver_list_time);
                    TextView serverNameView = view.findViewById(R.id.vpnserver_list_servername);
                    ImageView flag = view.findViewById(R.id.vpnserver_list_flag);
                    if (Build.VERSION.SDK_INT > 15) {
                        LinearLayout row = view.findViewById(R.id.vpnserver_listitem);
                        final float scale = getActivity().getResources().getDisplayMetrics().density; // 屏幕密度
                        int left = 0;
                        int top = 0;
                        int right = (int) getResources().getDimension(R.dimen.vpn_padding);
                        int bottom = 0;
                        row.setPadding(left, top, right, bottom);
                    }

                    VpnProfile profile = (VpnProfile) getItem(position);

                    // Checked when its name matches the current profile or, with no current
                    // profile, when its defaultServer field is the string "1".
                    if ((currentProfile != null && currentProfile.name.equals(profile.name))
                            || (currentProfile == null && "1".equals(profile.defaultServer))) {
                        radioButton.setChecked(true);
                    }
                    int country = 0;
                    try {
                    // The country number comes from the profile's extraJson. Malformed JSON is
                    // reported and leaves 0, which leads to img_flag_0.
                    JSONObject object = new JSONObject(profile.extraJson);
                    country = object.optInt("country");
                    } catch (JSONException e){
                        ErrorReporter.report( getActivity(),153);
                    }


                    String drawableName = "img_flag_" + country;
                    int id = getResources().getIdentifier(drawableName, "drawable",
                            getActivity().getPackageName());
                    if (id == 0) {
                        flag.setImageDrawable(getResources().getDrawable(R.drawable.img_flag_0));
                    } else {
                        flag.setImageDrawable(getResources().getDrawable(id));
                    }
                    radioButtons.add(radioButton);
                    progressBars.add(progressBar);
                    timeViews.add(timeView);
                    // names keeps the full profile name, while the row shows it with ".ovpn"
                    // removed, so "tokyo.ovpn" appears as "tokyo".
                    names.add(profile.name);
                    serverNameView.setText(profile.name.replace(".ovpn",""));

                    break;
            }

            return view;
        }
    }

    /**
     * Orders profiles by name with String.compareTo, which compares UTF-16 code units, so
     * upper-case letters sort before lower-case ones ("Zurich" before "amsterdam"). A null
     * profile, and then a null name, sorts first. Equal names return 0, which a TreeSet treats as
     * the same element.
     */
    private class ProfileComparator implements Comparator {
        public int compareByName(VpnProfile o1, VpnProfile o2) {

            if (o1 == o2) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return 1;
            } else if (o1.name == null) {
                return -1;
            } else if (o2.name == null) {
                return 1;
            } else {
                return o1.name.compareTo(o2.name);
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByName((VpnProfile) o1, (VpnProfile) o2);
        }

    }

    /**
     * Same ordering for ServerInfo by name. Both fetched-list TreeSets use it, so the name alone
     * decides both the order and which entries count as duplicates.
     */
    private class ServerComparator implements Comparator {
        public int compareByName(ServerInfo o1, ServerInfo o2) {

            if (o1 == o2) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return 1;
            } else if (o1.name == null) {
                return -1;
            } else if (o2.name == null) {
                return 1;
            } else {
                return o1.name.compareTo(o2.name);
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByName((ServerInfo) o1, (ServerInfo) o2);
        }

    }

}

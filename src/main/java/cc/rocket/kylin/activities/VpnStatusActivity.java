/*
 * Base for toolbar screens that react to VPN connection state. It registers as a VpnStatus
 * listener in onResume and unregisters in onPause. It turns state callbacks into Handler messages
 * that restyle the toolbar_layout background on the Handler's thread. A static reconnect flag
 * records that a reconnect started, so that a later loss of network triggers exactly one refresh.
 */
package cc.rocket.kylin.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import cc.rocket.kylin.R;
import cc.rocket.kylin.core.VpnStatus;

public abstract class VpnStatusActivity
        extends ToolbarActivity implements VpnStatus.StateListener {

    /**
     * Message codes for the handler; each currently applies the same background drawable.
     */
    private final int MSG_CONNECTED      = 0x01;
    private final int MSG_NOT_CONNECTED  = 0x02;
    private final int MSG_NO_NETWORK     = 0x03;

    /**
     * Static, so the flag is shared by every instance and survives recreation; empty means no
     * reconnect is pending.
     */
    private static String reconnectState = "";

    private RelativeLayout toolbarLayout = null;

    /**
     * Built as a field, so it binds to the looper of the thread that constructs the activity,
     * letting updateState be called from other threads.
     */
    private Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECTED: {
                    toolbarLayout.setBackgroundResource(R.drawable.vpn_actionbar_layout_bg);
                } break;

                case MSG_NOT_CONNECTED: {
                    toolbarLayout.setBackgroundResource(R.drawable.vpn_actionbar_layout_bg);
                } break;

                case MSG_NO_NETWORK: {
                    toolbarLayout.setBackgroundResource(R.drawable.vpn_actionbar_layout_bg);
                } break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void updateState(final String state, String logmessage, int localizedResId,
                          VpnStatus.ConnectionLevel level) {

        Message msg = Message.obtain();

        // The flag is set before the check below, so a RECONNECTING state by itself sends nothing.
        // Only a later NONETWORK sends a message, and it clears the flag. Example: RECONNECTING
        // then NONETWORK posts MSG_NO_NETWORK; a second NONETWORK posts nothing.
        if(state != null && state.equals("RECONNECTING")) {
            reconnectState = "RECONNECTING";
        }

        if(state != null) {
            // 重连过程中失去网络时刷新一次
            if(!reconnectState.equals("")) {
                if(state.equals("NONETWORK")) {
                    reconnectState = "";

                    msg.what = MSG_NO_NETWORK;
                    statusHandler.sendMessage(msg);
                }
            }
        }

        // Levels are checked independently of the state string, so one callback can post both a
        // no-network and a level message.
        if(level == VpnStatus.ConnectionLevel.LEVEL_CONNECTED) {
            msg.what = MSG_CONNECTED;
            statusHandler.sendMessage(msg);
        }

        if(level == VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED) {
            msg.what = MSG_NOT_CONNECTED;
            statusHandler.sendMessage(msg);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        VpnStatus.removeStateListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetched on every resume, before registering, so the handler has a layout to update once
        // callbacks start arriving.
        toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar_layout);

        VpnStatus.addStateListener(this);
    }
}

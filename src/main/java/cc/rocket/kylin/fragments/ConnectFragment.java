/*
 * Runs the main connect screen. A tap on the connect button leads to VPN consent, account setup or
 * a wait for a running ping, then a preauth3 request. Its reply is turned into a VpnProfile, a
 * local tunnel is started on a free loopback port, and LaunchVPN is started with the profile's
 * UUID. Status arrives from VpnStatus, VpnStopWatcher, NetworkWatcher and worker threads on many
 * threads, so each source posts a Message code to messageHandler, which updates the views and the
 * static connectState. Fields set from the preauth3 reply (currentProfile, backupConfig,
 * multiGroup, switchGroupHint, bridgeUseObfs) are read later by startTunnel's worker thread.
 * onCreateView registers the listeners and binds the tunnel and ping services, and onDestroyView
 * undoes them in turn.
 */
package cc.rocket.kylin.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.rocket.kylin.LaunchVPN;
import cc.rocket.kylin.ServerInfo;
import cc.rocket.kylin.R;
import cc.rocket.kylin.VpnProfile;
import cc.rocket.kylin.activities.ConnectActivity;
import cc.rocket.kylin.activities.VpnHelpActivity;
import cc.rocket.kylin.activities.adapter.MainViewPager;
import cc.rocket.kylin.access.AccessRequest;
import cc.rocket.kylin.access.AccountState;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.access.ConnectNotifier;
import cc.rocket.kylin.access.ErrorReporter;
import cc.rocket.kylin.activities.feedback.FeedbackClient;
import cc.rocket.kylin.core.ConfigParser;
import cc.rocket.kylin.core.CryptoHelper;
import cc.rocket.kylin.core.OpenVPNService;
import cc.rocket.kylin.core.VpnManager;
import cc.rocket.kylin.core.VpnStatus;
import cc.rocket.kylin.core.VpnUtils;
import cc.rocket.kylin.database.FeedbackStore;
import cc.rocket.kylin.database.PingStore;
import cc.rocket.kylin.ping.PingTarget;
import cc.rocket.kylin.model.FeedbackCase;
import cc.rocket.kylin.ping.PingService;
import cc.rocket.kylin.tunnel.TunnelService;
import cc.rocket.kylin.tunnel.ITunnelService;
import cc.rocket.kylin.views.BadgeTextView;
import cc.rocket.kylin.views.DialogFactory;
import cc.rocket.kylin.views.MarqueeTextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shell.tools.exec.Shell;

/***
 * 连接控制:启动/停止服务
 */
public class ConnectFragment extends Fragment implements IBinder.DeathRecipient, android.view.View.OnClickListener, AccessRequest.AccountListener, VpnStatus.LogListener, VpnStatus.StateListener, VpnStopWatcher.ConnectListener, NetworkWatcher.DisconnectListener, ServerListFragment.ServerSelectionListener
{

	/**
	 * The notice views are static so that the static setNoticeConfig and showNotice can reach
	 * them; they point at the views inflated by the latest onCreateView.
	 */
	private static RelativeLayout noticeLayout;
	private static MarqueeTextView noticeText;
	private static ImageView noticeClose;
	private static TextView noticeTitle;
	/**
	 * Set in onCreateView and used again by onResume and onDestroyView, which unregisters the
	 * NetworkWatcher receiver through it.
	 */
	public static Activity mainActivity;
	/**
	 * Written by the messageHandler cases and by launchVpnActivity, and read by onClick to choose
	 * between stop, reconnect hint and start. With its initial 0, a tap on the connect button
	 * matches none of onClick's branches and does nothing until a state message sets it.
	 */
	private static int connectState = 0;// 1: 已连接, 2: 未连接, 3: 正在连接, 7: 等待网络
	private TextView statusText = null;
	/**
	 * Message codes for messageHandler; connected, disconnected, connecting and waiting for
	 * network use the same numbers (1, 2, 3, 7) that the handler then stores in connectState.
	 */
	private final int msgConnected = 1;
	private final int msgDisconnected = 2;
	private final int msgConnecting = 3;
	private final int msgNetworkLost = 4;
	private final int msgVpnStopped = 5;
	private final int msgTunOpenFailed = 6;
	private final int msgWaitingForNetwork = 7;
	private final int msgRegistered = 8;
	private final int msgUpdateReply = 9;
	private final int msgClickConnect = 10;
	private final int msgGroupList = 11;
	private final int msgStartStoredProfile = 12;
	private final int msgOpenServerList = 15;
	private final int msgPingDone = 16;
	private static ObjectAnimator rotateAnimator = null;
	private View connectBackground = null;
	private ProgressBar loadingBar = null;
	private ProgressWheel progressWheel = null;
	private ImageView connectButton = null;
	private TextView actionText = null;
	private ImageView remainderIcon = null;
	private TextView remainderLabel = null;
	private TextView remainderValue = null;
	private MarqueeTextView helpText = null;
	/**
	 * Request code for the VpnService consent screen; onActivityResult tells it apart from code 1,
	 * which the server-list ConnectActivity returns with.
	 */
	private final int requestVpnPermission = 96;
	/**
	 * Set in onCreateView; the static setDialogConfig and the notice tap handler reach the
	 * activity through it, and msgRegistered passes it as the AccountListener.
	 */
	public static Fragment instance = null;
	private NetworkWatcher networkWatcher;
	/**
	 * Set by onVpnStopped and onDisconnected. While it is true, msgDisconnected and
	 * msgWaitingForNetwork are ignored and updateState posts no disconnected message. It is
	 * cleared by the TCP_CONNECT state, by notifyDisconnected and by onDestroyView.
	 */
	public static boolean disconnecting = false; // 正在断开连接
	/**
	 * Set by newLog when the TUN error appears; the next msgDisconnected or msgWaitingForNetwork
	 * consumes it and leaves the failure text in place of the disconnected text.
	 */
	private static boolean tunOpenFailed = false; // TUN打开失败时，保留失败提示
	/**
	 * Filled by setDialogConfig. With type 0, a show time of 0 shows the dialog at once, and a
	 * show time of 1 defers it to the next msgConnected, which then sets the time to -1 so it is
	 * shown only once.
	 */
	private static int dialogShowTime = 0;
	private static int dialogShowType = 0;
	static JSONObject dialogConfig = null;
	/**
	 * Filled by setNoticeConfig and showNotice; only type 1 notices go to the notice bar, shown at
	 * once for show time 0 or on the next msgConnected for show time 1, after which -1 marks it
	 * shown.
	 */
	private static int noticeShowTime = 0;
	private static int noticeShowType = 0;
	static JSONObject noticeConfig = null;
	private static String localIp = null;
	/**
	 * Filled from the preauth3 reply. needUpdate "1" with updateAction "5" defers the update
	 * dialog to the next msgConnected; "1" with any other action shows it at once and ends the
	 * attempt. A reply lacking any of these keys resets needUpdate to "0".
	 */
	private static String needUpdate = null;
	private static String updateUrl = null;
	private static String updateDescription = null;
	private static String updateTitle = null;
	private static String updateAction = "0";

	/**
	 * Profile built by applyServerConfig from the last dispatched config; authenticate and
	 * msgUpdateReply pass it to startTunnel, and the backup path of startTunnel replaces it with
	 * the backup profile.
	 */
	private VpnProfile currentProfile;
	/**
	 * Group sent to preauth3 as openvpninfo; reloaded from VpnManager by authenticate and replaced
	 * when the server switches the user's group.
	 */
	private ServerInfo currentGroup;
	private LinearLayout layoutOne;
	private LinearLayout layoutTwo;
	/**
	 * Backup config from the preauth3 reply. startTunnel falls back to it when no bridge is
	 * reachable: with isselectopenvpn true it becomes the profile, otherwise its
	 * excede_online_dialog is shown and the attempt ends.
	 */
	private JSONObject backupConfig;
	/**
	 * Reset on every successful preauth3 reply (optString gives "" when the key is missing). When
	 * it is not empty, startTunnel saves switchGroup as the current group and shows this text in a
	 * toast.
	 */
	private String switchGroupHint = "";// 如果连接时，切换了分组，提示文字
	/**
	 * Filled from groupid, cfg_name and type of either the dispatched config or the backup config,
	 * whichever carried the hint.
	 */
	private ServerInfo switchGroup = new ServerInfo(); // 如果连接时，切换了分组时，切换后的组信息
	/**
	 * Overwritten by each preauth3 reply with optBoolean, so a reply without bridge_use_obfs makes
	 * it false. When false and a bridge is chosen, the tunnel goes straight to the bridge's remote
	 * address and port with an empty obfs.
	 */
	private boolean bridgeUseObfs = true;
	/**
	 * The "multigroup" object of the dispatched config; pickBridge reads the candidate bridges
	 * from an array under the same key inside it, and a null value means no bridge.
	 */
	private JSONObject multiGroup = null;

	private LinearLayout helpLayout;
	private LinearLayout shareLayout;

	private BadgeTextView helpBadge;
	/**
	 * Reloaded from FeedbackStore in onCreateView and onResume; the help badge is shown only when
	 * this list is not empty.
	 */
	List<FeedbackCase> unreadFeedbacks = null;

	/**
	 * Null until pingConnection connects; startVpn, onClick and onActivityResult check it before
	 * use.
	 */
	private PingService pingService = null;
	LinearLayout serverLayout;

	/**
	 * When bound, the ping starts only if none is running and VpnService.prepare returns null,
	 * which means consent is already granted; otherwise onActivityResult starts the ping once
	 * consent is given.
	 */
	private ServiceConnection pingConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
			PingService.LocalBinder binder = (PingService.LocalBinder) service;
			pingService = binder.getService();
			// Clears any result handler left from an earlier bind; startVpn and msgRegistered set
			// messageHandler again when they must wait for the ping.
			pingService.setResultHandler(null);
			if (!pingService.isPinging())
			{
				Intent intent = VpnService.prepare(getActivity());
				if (intent != null)
				{

				} else
				{
					// 已获得VPN授权时才开始测速
					pingService.startPing();
				}
			}
		}

		public void onServiceDisconnected(ComponentName componentName)
		{

		}
	};

	/**
	 * Handler() uses the looper of the thread that creates the fragment, so every message posted
	 * from worker, binder or listener threads runs its view updates on that thread, one at a time
	 * and in posting order.
	 */
	private Handler messageHandler = new Handler()
	{
		public void handleMessage(Message message)
		{
			switch (message.what)
			{
			case msgConnected:
			{
				// Views are touched only while the fragment is attached; connectState and the
				// deferred update, dialog and notice are handled even when detached.
				if (ConnectFragment.this.isAdded())
				{
					VpnProfile currentProfile = VpnManager.getInstance(ConnectFragment.this.getActivity()).getCurrentProfile();

					hideConnecting();
					statusText.setText(currentProfile.name);
					actionText.setVisibility(View.GONE);
					connectButton.setImageResource(R.drawable.icon_connect_state_bg1);
					connectBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_connect_state_connected));
					ConnectNotifier connectNotifier = new ConnectNotifier(getActivity());
					connectNotifier.notifyConnected();
					noticeLayout.setBackgroundResource(R.drawable.notice_shape_after);

				}

				// 只有连接已经启用后，才可以点击断开
				actionText.setClickable(true);

				// Each msgConnected sends a postauth report, so every transition to connected
				// reported by updateState is reported again.
				reportPostAuth();
				// State 1 enables the disconnect branch of onClick.
				connectState = 1;// 已连接
				// 是否需要升级
				if ("1".equals(needUpdate) && "5".equals(updateAction) && ConnectFragment.this.isAdded())
				{
					// The update held back by the preauth3 handler (action 5) is shown here;
					// needUpdate becomes "0", so the next connection does not show it again until
					// a new reply sets it.
					new DialogFactory().showUpdateDialog(ConnectFragment.this.getActivity(), updateTitle, updateDescription, updateAction, updateUrl, messageHandler, null);
					needUpdate = "0";
				}
				if (dialogShowTime == 1 && ConnectFragment.this.isAdded() && dialogShowType == 0)
				{
					// Dialog config stored by setDialogConfig with show time 1 and type 0; -1
					// afterwards keeps later connections from showing it again.
					new DialogFactory().showAlertRichDialog(ConnectFragment.instance.getActivity(), dialogConfig, null, 0);
					dialogShowTime = -1;
				}

				if (noticeShowTime == 1 && ConnectFragment.this.isAdded() && noticeShowType == 1)
				{
					// A type 1 notice with show time 1 appears in the notice bar on connect; -1
					// keeps showNotice's time-0 branch and this branch from showing it again.
					noticeLayout.setVisibility(View.VISIBLE);
					noticeTitle.setVisibility(View.GONE);
					noticeShowTime = -1;
				}
				break;
			}
			case msgDisconnected:
			{
				// While disconnecting, the delayed msgVpnStopped or msgNetworkLost produces the
				// final screen, so intermediate disconnected states are dropped here.
				if (ConnectFragment.disconnecting)
				{
					break;
				}
				if (ConnectFragment.this.isAdded())
				{
					SharedPreferences settings = ConnectFragment.this.getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
					boolean isRegisterSuccess = settings.getBoolean("user_registered", false);
					// Unregistered users only get the register prompt; the button images are left
					// as they were.
					if (isRegisterSuccess)
					{
						actionText.setText(R.string.vpn_action_click_connect);
						actionText.setVisibility(View.VISIBLE);
						connectButton.setImageResource(R.drawable.icon_connect_state_bg);
						connectBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_connect_state_disconnected));
						noticeLayout.setBackgroundResource(R.drawable.notice_shape_before);
					} else
					{
						actionText.setText(R.string.vpn_action_click_register);
					}
				}

				// TUN打开失败时，保留失败提示，忽略这一次断开状态
				if (tunOpenFailed)
				{
					// Consumes the flag set by newLog so that only this one disconnected message
					// keeps the TUN failure text.
					tunOpenFailed = false;
				} else
				{
					if (ConnectFragment.this.isAdded())
					{
						statusText.setText(R.string.vpn_state_disconnected);
					}
				}
				actionText.setClickable(true);
				hideConnecting();
				connectState = 2;// 未连接服务
				break;
			}
			case msgConnecting:
			{

				// Reloads stored profiles before reading the current one, so the name shown comes
				// from storage rather than from a cached list.
				if (ConnectFragment.this.isAdded())
				{
					VpnManager vpnManager = VpnManager.getInstance(ConnectFragment.this.getActivity());
					vpnManager.reloadProfiles(ConnectFragment.this.getActivity());
					VpnProfile currentProfile = vpnManager.getCurrentProfile();

					// 进入到连接过程中
					actionText.setVisibility(View.VISIBLE);
					connectButton.setImageResource(R.drawable.icon_connect_state_bg);
					connectBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_connect_state_disconnected));
					noticeLayout.setBackgroundResource(R.drawable.notice_shape_before);
					showConnecting();
					actionText.setText(R.string.state_connecting);
					statusText.setText(currentProfile.name);
				}
				connectState = 3;// 开始连接服务器
				break;
			}
			// Both codes arrive 500 ms after onVpnStopped or onDisconnected set disconnecting.
			// They reset the button, stop the tunnel and call notifyDisconnected, which stops the
			// VPN, clears disconnecting and posts msgDisconnected. That message is handled after
			// this one, so the final state is 2 with the disconnected screen.
			case msgNetworkLost:
			case msgVpnStopped:
			{
				if (ConnectFragment.this.isAdded())
				{
					actionText.setClickable(true);
					SharedPreferences settings = ConnectFragment.this.getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
					boolean isRegisterSuccess = settings.getBoolean("user_registered", false);

					if (isRegisterSuccess)
					{
						actionText.setText(R.string.vpn_action_click_connect);
						actionText.setVisibility(View.VISIBLE);
						connectButton.setImageResource(R.drawable.icon_connect_state_bg);
						connectBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_connect_state_disconnected));
						noticeLayout.setBackgroundResource(R.drawable.notice_shape_before);
						statusText.setText(R.string.vpn_state_disconnected);
						hideConnecting();
					} else
					{
						actionText.setText(R.string.vpn_action_click_register);
					}

				}
				// stopVpn inside notifyDisconnected calls stopTunnel too; a second stop on an
				// unbound service does nothing.
				stopTunnel();
				notifyDisconnected(ConnectFragment.this.getActivity());
				VpnUtils.reset();
				connectState = 2;
				break;
			}
			// Posted by newLog, which also sets tunOpenFailed so the next disconnected message
			// keeps this text.
			case msgTunOpenFailed:
			{
				statusText.setText(R.string.vpn_tun_open_failed);
				break;
			}
			case msgWaitingForNetwork:
			{
				// 等待网络
				if (ConnectFragment.disconnecting)
				{
					break;
				}
				if (ConnectFragment.this.isAdded())
				{
					SharedPreferences settings = ConnectFragment.this.getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
					boolean isRegisterSuccess = settings.getBoolean("user_registered", false);

					if (isRegisterSuccess)
					{
						actionText.setText(R.string.vpn_action_wait_network);
						connectButton.setImageResource(R.drawable.icon_connect_state_bg);

						connectBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_connect_state_disconnected));
						noticeLayout.setBackgroundResource(R.drawable.notice_shape_before);
					} else
					{
						actionText.setText(R.string.vpn_action_click_register);
					}

				}

				// TUN打开失败时，保留失败提示，忽略这一次断开状态
				if (tunOpenFailed)
				{
					tunOpenFailed = false;
				} else
				{
					if (ConnectFragment.this.isAdded())
					{
						statusText.setText(R.string.vpn_state_disconnected);
					}
				}
				actionText.setClickable(true);
				hideConnecting();
				connectState = 7;// 等待网络
				break;
			}
			// startVpn hands messageHandler to AppConfig.initAccount for unregistered users, and
			// registration continues here.
			case msgRegistered:
			{
				if (ConnectFragment.this.getActivity() != null)
				{
					// If a ping is running, authentication waits for msgPingDone so preauth3
					// carries the stored ping results.
					if (!pingService.isPinging())
					{
						authenticate(ConnectFragment.this.getActivity());
					} else
					{
						pingService.setResultHandler(messageHandler);
						// Wait for result
					}
				}
				// The account query and feedback fetch run whether or not the activity was still
				// attached at the top of this case.
				AccessRequest request = new AccessRequest(getActivity());
				request.queryAccount((AccessRequest.AccountListener) ConnectFragment.instance);
				new FeedbackClient(ConnectFragment.this.getActivity()).fetchFeedbackList();
				break;
			}
			// message.obj is the reply string handed to showUpdateDialog with this handler; "ok"
			// goes on to the tunnel with currentProfile, any other text is shown as HTML and ends
			// the attempt.
			case msgUpdateReply:
			{
				if (ConnectFragment.this.getActivity() == null)
				{
					break;
				}
				String replyMessage = (String) message.obj;
				if ("ok".equals(replyMessage))
				{
					if (ConnectFragment.this.isAdded() && currentProfile != null)
					{
						startTunnel(ConnectFragment.this.getActivity(), currentProfile);
					}
				} else
				{
					DialogFactory.showHtmlDialog(ConnectFragment.this.getActivity(), R.string.vpn_hint, replyMessage);
					notifyDisconnected(ConnectFragment.this.getActivity());
				}
				break;
			}
			// Routes through onClick, so the connect button acts on the current connectState
			// exactly as a tap would.
			case msgClickConnect:
			{
				connectButton.performClick();
				break;
			}
			case msgGroupList:
			{
				// message.obj is a JSONArray of groups. Each entry with defaultserver 1 is saved
				// as the current group, with id going to type, name to groupName and type to groupType,
				// and triggers authenticate.
				JSONArray dispatchInfos = (JSONArray) message.obj;
				for (int i = 0; i < dispatchInfos.length(); i++)
				{
					try
					{
						JSONObject dispatchInfo = dispatchInfos.getJSONObject(i);
						if (dispatchInfo.getInt("defaultserver") == 1)
						{
							currentGroup = new ServerInfo();
							currentGroup.type = dispatchInfo.getInt("id");
							currentGroup.groupName = dispatchInfo.getString("name");
							currentGroup.groupType = dispatchInfo.getInt("type");
							{
								VpnManager.getInstance(ConnectFragment.this.getActivity());
								VpnManager.setCurrentGroup(currentGroup);
								VpnManager.saveGroup(ConnectFragment.this.getActivity(), currentGroup);
								if (ConnectFragment.this.getActivity() != null)
								{
									authenticate(ConnectFragment.this.getActivity());
								}
							}
						}
					} catch (JSONException e)
					{
						// A malformed entry is reported with code 153 and the loop goes on with
						// the next entry.
						ErrorReporter.report(ConnectFragment.this.getActivity(), 153);
					}
				}
				break;
			}
			// Starts the tunnel with the stored current profile without a new preauth3 request;
			// nothing happens when no profile is stored.
			case msgStartStoredProfile:
			{
				{
					VpnManager vpnManager = VpnManager.getInstance(ConnectFragment.this.getActivity());
					VpnProfile profile = vpnManager.getCurrentProfile();
					if (profile != null)
					{
						startTunnel(ConnectFragment.this.getActivity(), profile);
					}
				}
				break;
			}
			// performClick runs the connect_server case of onClick, including its network check.
			case msgOpenServerList:
			{
				serverLayout.performClick();
				break;
			}
			// The ping has finished, so the preauth3 request built by authenticate now carries the
			// ping results read by collectPingResults.
			case msgPingDone:
			{
				if (ConnectFragment.this.isAdded())
				{
					authenticate(ConnectFragment.this.getActivity());
				}
				break;
			}
			}
		}
	};

	public ConnectFragment()
	{

	}

	/**
	 * Builds a text config from the dispatched JSON, passes it through AccessRequest.processConfig
	 * and ConfigParser, then adds app package lists and stores the encrypted routes to exclude.
	 * Returns null when a required key is missing or parsing fails, and the caller keeps its
	 * previous profile then.
	 */
	private VpnProfile parseVpnProfile(JSONObject configDispatched, boolean isDirectAccess)
	{
		VpnProfile vpnProfile = null;
		try
		{
			// mustbypassrouts is optional; a missing key leaves null and nothing is appended to
			// the excluded routes.
			String mustBypassRoutes = null;
			try
			{
				mustBypassRoutes = configDispatched.getString("mustbypassrouts");
			} catch (JSONException e1)
			{

			}
			// Stored in the static AppConfig; optString gives "" when the key is missing.
			AppConfig.obfsMethodMd5 = configDispatched.optString("obfs_method_md5");

			// Each getString key below is required; a missing one throws JSONException, caught at
			// the end, and the method returns null. obfs and customJsonStr use optString and
			// become "" instead.
			String cfgname = configDispatched.getString("cfg_name");
			String socksip = configDispatched.getString("proxy_socks_server_address");
			String socksport = configDispatched.getString("proxy_socks_server_port");
			String ip = configDispatched.getString("vpn_server_address");
			String port = configDispatched.getString("vpn_server_port");
			String caFile = configDispatched.getString("ca_file");
			String certFile = configDispatched.getString("cert_file");
			String keyFile = configDispatched.getString("key_file");
			String route = configDispatched.getString("routes");
			String bypass = configDispatched.getString("bypass");
			String type = configDispatched.getString("servertype");
			String disallowedapp = configDispatched.getString("disallowedapp");
			String obfs = configDispatched.optString("obfs");
			String method = configDispatched.getString("method");
			String customJsonStr = configDispatched.optString("customJsonStr");
			String config = "";
			config += "bypass";
			config += " ";
			config += bypass;
			config += "\n";
			config += "servertype";
			config += " ";
			config += type;
			config += "\n";

			config += "socks-proxy ";
			config += "127.0.0.1";
			config += " ";
			config += socksport;
			config += "\n";
			config += "outerip ";
			config += socksip;
			config += "\n";
			config += "obfs ";
			config += obfs;
			config += "\n";
			config += "method ";
			config += method;
			config += "\n";
			config += "customJsonStr ";
			config += customJsonStr;
			config += "\n";
			config += "remote ";
			config += ip;
			config += " ";
			config += port;
			config += "\n";

			// CA, cert, key and routes are appended as given, with no separators, so each must
			// carry its own line breaks.
			config += caFile;
			config += certFile;
			config += keyFile;
			config += route;

			// The parser sees the text returned by processConfig, not the text built above.
			config = new AccessRequest(getActivity()).processConfig(config);
			ConfigParser configParser = new ConfigParser();
			configParser.parseConfig(new StringReader(config));
			vpnProfile = configParser.convertProfile();

			try
			{
				// Builds a space-separated list of /32 routes: the local IP in debuggable builds,
				// the socks server, the session host, then the raw mustBypassRoutes text.
				String excludeRoutes = "";
				if ((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
				{
					excludeRoutes += localIp + "/32 ";
				}
				excludeRoutes += socksip + "/32 ";
				SharedPreferences settings = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();

				// The session id is stored encrypted; an empty value adds no session host.
				String sessionId = settings.getString("session_id", "");
				if (!"".equals(sessionId))
				{
					String sessionUrl = CryptoHelper.decrypt(AppConfig.key, sessionId);
					String sessionHost = sessionUrl.substring(sessionUrl.lastIndexOf("//") + 2, sessionUrl.lastIndexOf(":"));
					excludeRoutes = excludeRoutes + sessionHost + "/32 ";
				}
				if (mustBypassRoutes != null)
				{
					excludeRoutes += mustBypassRoutes;
				}
				// The list is stored encrypted under excluderoute with commit, so it is written
				// before the profile is returned.
				editor.putString("excluderoute", CryptoHelper.encrypt(AppConfig.key, excludeRoutes));
				editor.commit();
			} catch (Exception e)
			{
				// Any failure while building the route list is reported with code 153 and does not
				// stop the profile from being returned.
				ErrorReporter.report(getActivity(), 153);
			}
			// Disallowed APPs
			String disallowed[] = disallowedapp.trim().length() > 0 ? disallowedapp.split(",") : null;
			// disallowedapp is comma-separated and the entries are not trimmed; a blank value adds
			// none.
			if (disallowed != null)
			{
				for (String app : disallowed)
				{
					vpnProfile.packageList.add(app);
				}
			}
			// Package names from the AllowedApps preference go into the same packageList as the
			// server's disallowed list.
			Set<String> allowedapp = getActivity().getSharedPreferences("AllowedApps", Context.MODE_PRIVATE).getStringSet("apps", new HashSet<String>());
			if (allowedapp.size() > 0)
			{
				for (String app : allowedapp)
				{
					vpnProfile.packageList.add(app);
				}
			}
			vpnProfile.name = cfgname;

		} catch (JSONException e)
		{
			vpnProfile = null;
		} catch (ConfigParser.ConfigParseException e)
		{
			vpnProfile = null;
		} catch (IOException e)
		{
			vpnProfile = null;
		}
		return vpnProfile;
	}

	/***
	 * 从分组的多个桥接主机中，选择可连通且优先级数值最小的一个
	 */
	private JSONObject pickBridge(VpnProfile profile, JSONObject dispatchConfig)
	{
		// With no dispatch config, the result is an empty object, whose optBoolean("usebridge") is
		// false.
		JSONObject newConfig = null;
		if (dispatchConfig == null)
		{
			newConfig = new JSONObject();
		} else
		{
			newConfig = new JSONObject();
			// Every candidate is probed at once on its own pool thread; the list is synchronized
			// because those threads add to it concurrently.
			final List<String> bridges = Collections.synchronizedList(new ArrayList<String>());
			JSONArray multiServers = dispatchConfig.optJSONArray("multigroup");
			// A missing or empty list leaves no bridge, as a missing dispatchConfig does.
			int listSize = multiServers == null ? 0 : multiServers.length();
			final CountDownLatch latch = new CountDownLatch(listSize);

			// Executors.newFixedThreadPool rejects a size of 0, so an empty list still gets one
			// thread.
			ExecutorService exec = Executors.newFixedThreadPool(Math.max(listSize, 1));
			for (int i = 0; i < listSize; i++)
			{
				JSONObject groupInfo = multiServers.optJSONObject(i);
				// Missing fields become "" (optString) or 0 (optInt); a reachable candidate is
				// stored as "s_ip&o_port&o_ip&priority" and split again below.
				final String sIp = groupInfo.optString("s_ip");
				final String oPort = groupInfo.optString("o_port");
				final String oIp = groupInfo.optString("o_ip");
				final int priority = groupInfo.optInt("s_priority");
				exec.execute(new Runnable()
				{

					@Override
					public void run()
					{

						try
						{
							if (AppConfig.isReachable(sIp, oPort))

							{
								bridges.add(sIp + '&' + oPort + '&' + oIp + '&' + priority);
							}
							// The latch is counted down on both paths, so a probe that throws
							// cannot leave await blocked.
							latch.countDown();
						} catch (Exception e)
						{
							latch.countDown();
						}
					}
				});
			}
			// shutdown lets the pool threads end once their probes finish; the latch, not the
			// executor, is what the caller waits on.
			exec.shutdown();

			try
			{
				// An interrupted wait goes on with the bridges collected so far.
				latch.await();
			} catch (InterruptedException e)
			{
			}
			// Strictly lower priority wins, so among equal priorities the first reachable one in
			// the list wins, and list order is the order in which probes finished. With reachable
			// priorities 3, 1, 1, the first 1 reported is used.
			int lowestPriority = Integer.MAX_VALUE;

			for (String bridge : bridges)
			{
				String fields[] = bridge.split("&");
				String remoteip = fields[0];
				String remoteport = fields[1];
				String ip = fields[2];
				int priority = Integer.valueOf(fields[3]);
				if (priority < lowestPriority)
				{
					try
					{
						newConfig.put("usebridge", true);
						newConfig.put("remoteip", remoteip);

						newConfig.put("remoteport", remoteport);
						// Choosing a bridge also sets the profile's first connection's server name
						// to its o_ip, a change made to the caller's profile.
						profile.connections[0].serverName = ip;

						lowestPriority = priority;
					} catch (Exception e)
					{
					}
				}
			}
		}
		return newConfig;

	}

	/**
	 * Disables the action text until a later handler message enables it again, and marks the stop
	 * as user-made before sending STOP_SERVICE to OpenVPNService.
	 */
	private void stopVpn(Context context)
	{
		actionText.setClickable(false);
		AppConfig.stoppedByUser = true;
		Intent stopVpnIntent = new Intent(context, OpenVPNService.class);
		stopVpnIntent.setAction("STOP_SERVICE");
		context.startService(stopVpnIntent); // 通过Intent给服务传递命令
		VpnManager.markStopped(context);
		stopTunnel();
	}

	/**
	 * Needs a bound tunnel service; without one the connection is reported as disconnected. The
	 * background thread finds a free port, chooses the remote endpoint, persists any switched
	 * group, starts the tunnel, and then launches the VPN. If starting the tunnel threw, the
	 * attempt ends as disconnected instead.
	 */
	private void startTunnel(final Context context, final VpnProfile profile)
	{
		// Cleared for this attempt; stopVpn, which also runs inside notifyDisconnected, sets it
		// again.
		AppConfig.stoppedByUser = false;
		// Cancels the AccessRequest checks tied to messageHandler before a new connection begins.
		cancelPendingChecks();
		actionText.setClickable(false);
		if (tunnelService != null)
		{
			String socksProxyip = profile.connections[0].serverName;

			String socksProxyPort = null;

			String[] lines = profile.customConfig.split("\\r?\\n");

			for (String line : lines)
			{
				if (line.startsWith("socks-proxy"))
				{
					String[] parameter = line.split("\\s+");
					socksProxyip = parameter[1];
					socksProxyPort = parameter[2];
					break;
				}
			}
			// The worker uses these values; obfs and method stay the original profile's even when
			// the backup profile is used below.
			final String serverTmp = profile.tunnelServer;
			final String obfsTmp = profile.tunnelObfs;
			final String methodTmp = profile.tunnelMethod;
			final String portFinal = socksProxyPort;
			new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					VpnProfile tunnelProfile = profile;
					// 端口为8099时是bridge模式
					boolean isBridge = "8099".equals(portFinal);
					// Tries loopback ports upward from 8099; a successful connect means the port
					// is in use. With 8099 and 8100 busy, the scan settles on 8101. Reaching 65536
					// falls back to the last busy port.
					int port = 8099;
					int lastBusyPort = 8099;
					// 从8099开始找一个本地空闲端口
					while (true)
					{
						if (port >= (1 << 16))
						{
							port = lastBusyPort;
							break;
						}
						InetAddress localhost;
						try
						{
							localhost = InetAddress.getByName("127.0.0.1");
						} catch (UnknownHostException e)
						{
							port = lastBusyPort;
							break;
						}
						// Connecting and closing at once is only a probe; the refused connection
						// of the IOException branch is what marks a port as free.
						try
						{
							// 能连上说明端口被占用，接着再找
							new Socket(localhost, port).close();
							lastBusyPort = port;
							port++;
							continue;
						} catch (UnknownHostException e)
						{
							// An UnknownHostException from the socket ends the scan without
							// rewriting the config.
							break;
						} catch (IOException e)
						{
							// 连不上说明端口空闲
						}

						// 替换配置文件中的内容
						String[] lines = tunnelProfile.customConfig.split("\\n");
						// Every line containing socks-proxy is rewritten to the chosen local port,
						// so the VPN's proxy and the tunnel's listening port match.
						tunnelProfile.customConfig = "";
						StringBuffer config = new StringBuffer();
						for (String item : lines)
						{
							if (item.contains("socks-proxy"))
							{
								item = "socks-proxy 127.0.0.1 " + Integer.toString(port);
							}
							config.append(item).append("\n");
						}

						tunnelProfile.customConfig = config.toString();
						break;
					}

					try
					{
						// 建立隧道
						String obfs = obfsTmp;
						String remoteip = serverTmp;
						String remotePort;
						// In bridge mode the remote port is ssServerPort from the preauth3 reply,
						// 443 when the reply lacked ssserver_port.
						if (isBridge)
						{
							// bridge 模式
							remotePort = String.valueOf(AppConfig.ssServerPort);
						} else
						{
							remotePort = portFinal;
						}
						if (!isBridge)
						{
							// A null multiGroup makes pickBridge return an empty object, which
							// leads to the backup branch below.
							JSONObject bridge = pickBridge(tunnelProfile, multiGroup);
							if (!bridge.optBoolean("usebridge"))
							{
								// With no reachable bridge, only a backup marked isselectopenvpn
								// keeps the attempt going; it replaces currentProfile through
								// applyServerConfig and takes the remote host from it.
								if (backupConfig != null && backupConfig.optBoolean("isselectopenvpn"))
								{
									applyServerConfig(backupConfig);
									remotePort = String.valueOf(AppConfig.ssServerPort);
									remoteip = currentProfile.tunnelServer;
									if (backupConfig.has("switchgrouphint"))
									{
										switchGroupHint = backupConfig.optString("switchgrouphint");
										switchGroup.type = backupConfig.optInt("groupid");
										switchGroup.groupName = backupConfig.optString("cfg_name");
										switchGroup.groupType = backupConfig.optInt("type");
									}
									tunnelProfile = currentProfile;
									// The backup profile reaches the tunnel on the same free local port.
									tunnelProfile.customConfig = tunnelProfile.customConfig.replaceAll("(?m)^.*socks-proxy.*$", "socks-proxy 127.0.0.1 " + port);
								} else
								{
									// A backup without isselectopenvpn only shows its
									// excede_online_dialog; without any backup config the attempt
									// ends silently.
									if (backupConfig != null)
									{
										final JSONObject excessDialog = backupConfig.optJSONObject("excede_online_dialog");
										getActivity().runOnUiThread(new Runnable()
										{

											@Override
											public void run()
											{

												new DialogFactory().showAlertRichDialog(ConnectFragment.this.getActivity(), excessDialog, null, 0);
											}
										});
									}

									notifyDisconnected(ConnectFragment.this.getActivity());
									return;
								}
							} else
							{

								// With bridgeUseObfs false, the tunnel targets the bridge's remote
								// address and port with an empty obfs; otherwise only the server
								// name set by pickBridge changes.
								if (!bridgeUseObfs)
								{

									obfs = "";
									remoteip = bridge.optString("remoteip");
									remotePort = bridge.optString("remoteport");
									// Debuggable builds show the chosen endpoint in a toast.
									if ((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
									{
										final String ip = remoteip;
										final String prt = remotePort;
										getActivity().runOnUiThread(new Runnable()
										{

											@Override
											public void run()
											{

												Toast.makeText(getActivity(), "local:" + ip + ",remoteport:" + prt, Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
							}
						}
						// switchGroupHint is not cleared here; a later startTunnel reapplies it
						// until the next preauth3 reply resets it.
						if (!"".equals(switchGroupHint))
						{
							VpnManager.getInstance(getActivity());
							currentGroup = switchGroup;
							VpnManager.setCurrentGroup(currentGroup);
							VpnManager.saveGroup(getActivity(), currentGroup);
							getActivity().runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{
									Toast.makeText(getActivity(), switchGroupHint, Toast.LENGTH_SHORT).show();
								}
							});
						}

						// Arguments are remote host, local port, remote port, method and obfs; in
						// bridge mode with the port scan at 8101, the remote port is ssServerPort
						// and the local port is "8101".
						tunnelService.start(remoteip, Integer.toString(port), remotePort, methodTmp, obfs);
					} catch (Exception e)
					{
						e.printStackTrace();
						// Without its tunnel the VPN would have no proxy: the attempt ends.
						notifyDisconnected(context);
						return;
					}
					// LaunchVPN starts only after the tunnel started without an exception; the
					// profile used is then saved and recorded as last connected.
					launchVpnActivity(tunnelProfile, context);
					VpnManager.saveProfile(context, tunnelProfile);
					VpnManager.setLastConnected(context, tunnelProfile);
				}
			}).start();

		} else
		{
			notifyDisconnected(context);
		}
	}

	/**
	 * Runs on startTunnel's worker thread. It copies the stored username and password into the
	 * profile, stores vpnbypass as bypassMode == 1 with commit, updates the views on the UI thread
	 * if still attached, sets connectState to 3, and starts LaunchVPN with the profile's UUID.
	 */
	private void launchVpnActivity(final VpnProfile profile, Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("account", Context.MODE_PRIVATE);
		profile.username = settings.getString("username", null);
		profile.password = settings.getString("password", null);
		SharedPreferences.Editor editor = settings.edit();
		if (profile.bypassMode == 1)
		{
			editor.putBoolean("vpnbypass", true);
		} else
		{
			editor.putBoolean("vpnbypass", false);
		}
		editor.commit();
		getActivity().runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{

				if (ConnectFragment.this.isAdded())
				{
					actionText.setText(R.string.state_connecting);
					statusText.setText(profile.name);
					showConnecting();
				}
			}
		});
		connectState = 3;
		// 启动LaunchVPN，由它启动VPN服务
		Intent vpnIntent = new Intent(context, LaunchVPN.class);
		String vpnProfileStr = profile.getUuid();
		vpnIntent.putExtra(LaunchVPN.EXTRA_KEY, vpnProfileStr);
		vpnIntent.setAction(Intent.ACTION_MAIN);
		context.startActivity(vpnIntent);
	}

	/**
	 * Checks the network, posts preauth3 with the request params, the current group and the stored
	 * ping results, and turns the reply into a profile and a tunnel start, or into a dialog and
	 * notifyDisconnected.
	 */
	private void authenticate(final Context context)
	{

		// Final so the response handler below can write user_id and device_id through it.
		final SharedPreferences settings = context.getSharedPreferences("account", Context.MODE_PRIVATE);

		boolean isRegisterSuccess = settings.getBoolean("user_registered", false);

		currentGroup = VpnManager.getInstance(context).getCurrentGroup();
		// Without network no request is sent; the user gets a dialog and the screen shows
		// disconnected.
		if (!AppConfig.isNetworkAvailable(context))
		{
			if (isRegisterSuccess)
			{
				actionText.setText(R.string.vpn_action_click_connect);
			} else
			{
				actionText.setClickable(true);

				actionText.setText(R.string.vpn_action_click_register);
			}
			statusText.setText(R.string.vpn_state_disconnected);
			DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_check_network);
			return;
		} else
		{
			// While the request runs, the action text shows the login text and cannot be clicked;
			// notifyDisconnected, startTunnel or a later state message change it.
			actionText.setText(R.string.vpn_action_click_login);
			actionText.setClickable(false);
			statusText.setText(R.string.vpn_state_disconnected);

		}
		final Context activity = getActivity();
		final String authApiName = "preauth3";
		String requestUrl = AppConfig.serverUrl + authApiName;

		AsyncHttpClient authHttpClient = null;
		// A custom scheme registry from AppConfig replaces the default client setup when present.
		if (AppConfig.hasCustomScheme())
		{
			authHttpClient = new AsyncHttpClient(AppConfig.getSchemeRegistry(activity));
		} else
		{
			authHttpClient = new AsyncHttpClient();
		}
		// Each attempt times out after 15 s.
		authHttpClient.setTimeout(15000);
		// 最大重试3次，每次间隔5秒钟
		authHttpClient.setMaxRetriesAndTimeout(3, 5000);
		JSONObject jsonObject = AppConfig.buildRequestParams(activity);
		StringEntity stringEntity = null;
		try
		{
			// openvpninfo is sent only when a group is stored.
			if (currentGroup != null)
			{
				JSONObject dispatchInfo = new JSONObject();
				dispatchInfo.put("dispatch_id", currentGroup.type);
				dispatchInfo.put("dispatch_name", currentGroup.groupName);
				dispatchInfo.put("dispatch_type", currentGroup.groupType);
				dispatchInfo.put("dispatch_defaultserver", currentGroup.groupDefaultServer);
				jsonObject.put("openvpninfo", dispatchInfo);
			}
			// Each stored ping result becomes one object of pingarray.
			jsonObject.put("pingarray", collectPingResults());
			// If building the JSON or the entity fails, the failure is reported with code 153 and
			// the post below still runs with stringEntity null.
			stringEntity = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (java.nio.charset.UnsupportedCharsetException e)
		{
			ErrorReporter.report(activity, 153);
		} catch (JSONException e)
		{
			ErrorReporter.report(activity, 153);
		}
		authHttpClient.post(activity, requestUrl, stringEntity, "application/json", new JsonHttpResponseHandler()
		{
			String lastError = null;

			@Override
			public void onStart()
			{

				super.onStart();
			}

			@Override
			public void onUserException(Throwable throwable)
			{
				// Every failure callback here does the same: AppConfig.handleRequestFailure while
				// attached, then notifyDisconnected to end the attempt.
				super.onUserException(throwable);
				if (ConnectFragment.this.getActivity() != null)
				{
					AppConfig.handleRequestFailure(ConnectFragment.this.getActivity());
				}
				notifyDisconnected(context);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				super.onFailure(statusCode, headers, responseString, throwable);

				if (ConnectFragment.this.getActivity() != null)
				{
					AppConfig.handleRequestFailure(ConnectFragment.this.getActivity());
				}
				notifyDisconnected(context);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{

				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (ConnectFragment.this.getActivity() != null)
				{
					AppConfig.handleRequestFailure(ConnectFragment.this.getActivity());
				}
				notifyDisconnected(context);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse)
			{

				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (ConnectFragment.this.getActivity() != null)
				{
					AppConfig.handleRequestFailure(ConnectFragment.this.getActivity());
				}
				notifyDisconnected(context);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				// Only status 200 is handled; other success codes fall through with no action.
				if (statusCode == 200)
				{
					// A reply without ssserver_port sets 443, which bridge mode in startTunnel
					// uses as the remote port.
					AppConfig.ssServerPort = response.optInt("ssserver_port", 443);
					JSONObject configDispatched = response.optJSONObject("vpnconfigdispatch");
					// Builds currentProfile from the dispatched config before the fallback fields
					// are read; a null config leaves the previous profile and fields in place.
					applyServerConfig(configDispatched);
					if (configDispatched != null)
					{
						// All four values are replaced on each reply: a missing backupconfig or
						// multigroup becomes null, a missing hint "" and a missing bridge_use_obfs
						// false.
						backupConfig = configDispatched.optJSONObject("backupconfig");
						switchGroupHint = configDispatched.optString("switchgrouphint");
						bridgeUseObfs = configDispatched.optBoolean("bridge_use_obfs");
						multiGroup = configDispatched.optJSONObject("multigroup");
						if (!"".equals(switchGroupHint))
						{
							switchGroup.type = configDispatched.optInt("groupid");
							switchGroup.groupName = configDispatched.optString("cfg_name");
							switchGroup.groupType = configDispatched.optInt("type");
						}
					}
					try
					{
						// Both keys must be present, or the JSONException is reported with code
						// 153 and neither value is stored.
						String serverUserId = response.getString("nginx0");
						String serverDeviceId = response.getString("nginx0_2");

						String userId = settings.getString("user_id", "");
						String deviceId = settings.getString("device_id", "");

						String newUserId = CryptoHelper.encrypt(AppConfig.key, serverUserId);
						String newDeviceId = CryptoHelper.encrypt(AppConfig.key, serverDeviceId);

						// Values are compared and stored in their encrypted form and written only
						// when they differ from the stored ones.
						if (serverUserId != null && !newUserId.equals(userId))
						{
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("user_id", newUserId);
							editor.commit();
						}
						if (serverDeviceId != null && !newDeviceId.equals(deviceId))
						{
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("device_id", newDeviceId);
							editor.commit();
						}

					} catch (JSONException e)
					{
						ErrorReporter.report(context, 153);
					} catch (Exception e)
					{
						ErrorReporter.report(context, 153);
					}

					try
					{
						// Fields are read in order, so a missing key keeps those already read but
						// resets needUpdate to "0".
						needUpdate = response.getString("needupdate");
						updateUrl = response.getString("updateurl");
						updateDescription = response.getString("description");
						updateTitle = response.getString("updatetitle");
						updateAction = response.getString("updateaction");
					} catch (JSONException e2)
					{
						needUpdate = "0";
					}

					try
					{
						// username is optional; a missing key leaves the stored name as it was.
						String username = response.getString("username");
						SharedPreferences settings = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("username", username);
						editor.commit();
					} catch (JSONException e2)
					{
					}

					try
					{
						// 服务器升级通知
						String replyMessage = response.getString("reply_message");
						// All four keys are required; a missing one ends the attempt through the
						// catch below.
						String messageCode = response.getString("message_code");
						final String messageTitle = response.getString("message_title");
						final String messageContent = response.getString("message_content");
						DialogFactory df = new DialogFactory();
						// An update with any action other than 5 is shown now and ends the
						// attempt; action 5 waits for msgConnected.
						if ("1".equals(needUpdate) && !"5".equals(updateAction))
						{
							df.showUpdateDialog(context, updateTitle, updateDescription, updateAction, updateUrl, messageHandler, replyMessage);
							notifyDisconnected(context);
							return;
						}
						// Any reply other than "ok" ends the attempt: ERROR_INVALIDE shows the
						// rich invalidate_dialog, other codes show the title and content.
						if (!"ok".equals(replyMessage))
						{
							if ("ERROR_INVALIDE".equals(messageCode))
							{
								final JSONObject invalidateDialog = response.getJSONObject("invalidate_dialog");

								getActivity().runOnUiThread(new Runnable()
								{

									@Override
									public void run()
									{

										new DialogFactory().showAlertRichDialog(ConnectFragment.this.getActivity(), invalidateDialog, null, 0);
									}
								});

							} else
							{

								getActivity().runOnUiThread(new Runnable()
								{

									@Override
									public void run()
									{
										DialogFactory.showTitledDialog(activity, messageTitle, messageContent);
									}
								});
							}
							notifyDisconnected(context);
							return;
						}
						// A detached fragment stops here without starting the tunnel or calling
						// notifyDisconnected.
						if (!ConnectFragment.this.isAdded())
						{
							return;
						}
					} catch (JSONException e1)
					{
						notifyDisconnected(context);
						return;
					}

					try
					{
						// When this dialog is present, the connection goes on only if
						// connectafterclick is present and true.
						if (response.has("excede_online_dialog"))
						{
							JSONObject excessDialog;

							excessDialog = response.getJSONObject("excede_online_dialog");

							DialogFactory dialogFactory = new DialogFactory();
							dialogFactory.showAlertRichDialog(ConnectFragment.this.getActivity(), excessDialog, null, 0);

							if (!response.has("connectafterclick"))
							{
								notifyDisconnected(context);
								return;
							}
							boolean connectAfterClick = response.getBoolean("connectafterclick");
							if (!connectAfterClick)
							{
								notifyDisconnected(context);
								return;
							}
						}

						// currentProfile is null when no config has yet produced a profile; the
						// attempt then ends.
						if (currentProfile != null)
						{
							startTunnel(activity, currentProfile);
						} else
						{
							notifyDisconnected(context);
						}

					} catch (JSONException e)
					{
					}
				}
			}
		});
	}

	/**
	 * Static, so it works on the stored config and the instance's activity. A config with show
	 * time 0 and type 0 is shown now; with show time 1 and type 0 it waits for msgConnected.
	 */
	public static void setDialogConfig(JSONObject jsonObject)
	{
		dialogShowTime = jsonObject.optInt("dialog_show_time");
		dialogShowType = jsonObject.optInt("dialog_show_type");
		dialogConfig = jsonObject;
		if (dialogShowType == 0 && dialogShowTime == 0)
		{
			new DialogFactory().showAlertRichDialog(ConnectFragment.instance.getActivity(), jsonObject, null, 0);
		}
	}

	/**
	 * Stops the VPN and tunnel through stopVpn, clears disconnecting so the handler does not drop
	 * the message, then posts msgDisconnected. Worker and response threads call it, and the
	 * handler moves the view update to its own thread.
	 */
	private void notifyDisconnected(Context context)
	{
		stopVpn(context);
		Message message = Message.obtain();
		if (this.isAdded())
		{
		}
		ConnectFragment.disconnecting = false;
		message.what = msgDisconnected;
		messageHandler.sendMessage(message);
	}

	/**
	 * Stores the config whatever its type, but only type 1 reaches the notice bar through
	 * showNotice.
	 */
	public static void setNoticeConfig(JSONObject jsonObject)
	{
		noticeShowTime = jsonObject.optInt("dialog_show_time");
		noticeShowType = jsonObject.optInt("dialog_show_type");
		noticeConfig = jsonObject;
		if (noticeShowType == 1)
		{
			ConnectFragment.showNotice(jsonObject);
		}
	}

	public static void showNotice(final JSONObject notice)
	{
		String noticeContent = notice.optString("dialog_content");
		// The show time is read again here because showNotice can also be called on its own.
		noticeShowTime = notice.optInt("dialog_show_time");
		noticeText.setText(noticeContent);
		noticeClose.setOnClickListener(new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				noticeLayout.setVisibility(View.GONE);
				noticeTitle.setVisibility(View.GONE);
			}
		});

		noticeText.setOnClickListener(new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// A tap on the notice text runs the notice's button action through
				// DialogFactory.handleDialogButton with the notice JSON.
				new DialogFactory().handleDialogButton(ConnectFragment.instance.getActivity(), notice, null, 0);

			}
		});
		// Show time 0 opens the bar now; show time 1 leaves it to msgConnected.
		if (noticeShowTime == 0)
		{
			noticeLayout.setVisibility(View.VISIBLE);
			noticeTitle.setVisibility(View.GONE);
		}

	}

	/**
	 * Turns a dispatched config into the current profile and, when it selects a group, into the
	 * current group. A config that fails to parse leaves the previous profile in place; the group
	 * part still runs.
	 */
	private void applyServerConfig(JSONObject configDispatched)
	{
		if (configDispatched != null)
		{
			currentGroup = VpnManager.getInstance(this.getActivity()).getCurrentGroup();
			VpnProfile profile = parseVpnProfile(configDispatched, configDispatched.optBoolean("isdirect"));
			// The new profile becomes the default and the only stored profile.
			if (profile != null)
			{
				currentProfile = profile;
				VpnManager.setDefaultProfile(profile);
				VpnManager.getInstance(getActivity()).clearProfiles();
				VpnManager.getInstance(getActivity()).addProfile(currentProfile);
			}
			try
			{
				// A missing isselectopenvpn, groupid or grouptype throws and is reported with code
				// 153, leaving the stored group unchanged.
				if (configDispatched != null && configDispatched.getBoolean("isselectopenvpn"))
				{

					ServerInfo group = new ServerInfo();
					group.type = configDispatched.getInt("groupid");
					group.groupType = configDispatched.getInt("grouptype");
					// Group ids -1 and 0 carry no name, so groupname is read only for other ids.
					if (group.type != -1 && group.type != 0)
					{
						group.groupName = configDispatched.getString("groupname");
					}
					VpnManager.setCurrentGroup(group);
					VpnManager.saveGroup(getActivity(), group);
				}
			} catch (JSONException e)
			{
				ErrorReporter.report(getActivity(), 153);
			}
		}

	}

	// 启动VPN

	private void startVpn()
	{
		// Unregistered users are registered first; AppConfig.initAccount gets messageHandler, and
		// msgRegistered goes on from there.
		if (!getActivity().getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean("user_registered", false))
		{
			actionText.setText(R.string.vpn_action_init);
			actionText.setClickable(false);
			AppConfig.initAccount(this.getActivity(), false, messageHandler);
		} else
		{
			// A running ping makes authentication wait for msgPingDone, with the action text
			// showing the speed-test text.
			if (pingService != null && pingService.isPinging())
			{
				actionText.setText(R.string.vpn_action_speeding);
				actionText.setClickable(false);
				pingService.setResultHandler(messageHandler);
				return;
			}

			authenticate(ConnectFragment.this.getActivity());
		}
	}

	/**
	 * Starting before binding keeps the service running after unbindService, so a ping can outlive
	 * this view.
	 */
	private void startPingService()
	{
		Intent pingIntent = new Intent(this.getActivity(), PingService.class);
		getActivity().startService(pingIntent);
		getActivity().bindService(pingIntent, pingConnection, Context.BIND_AUTO_CREATE);

	}

	/**
	 * Unbinding when not bound throws IllegalArgumentException, which is ignored. The connection
	 * is kept, so a view created again binds with it.
	 */
	private void unbindPingService()
	{
		if (pingConnection != null)
		{
			// Catch this exception, or handle it in any way, as you see fit.
			try
			{
				getActivity().unbindService(pingConnection);
			} catch (IllegalArgumentException e)
			{

			}

		}
	}

	/**
	 * The wheel and the connect button take turns: only one of them is visible.
	 */
	private void showConnecting()
	{
		progressWheel.setVisibility(View.VISIBLE);
		progressWheel.spin();
		connectButton.setVisibility(View.GONE);
	}

	private void hideConnecting()
	{
		progressWheel.setVisibility(View.GONE);
		progressWheel.stopSpinning();
		connectButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Uses a fresh AccessRequest; the cancellation is keyed on messageHandler.
	 */
	private void cancelPendingChecks()
	{
		AccessRequest request = new AccessRequest(this.getActivity());
		request.cancelChecks(messageHandler);
	}

	private JSONArray collectPingResults()
	{
		JSONArray pingArray = new JSONArray();
		PingStore pingStore = new PingStore(getActivity());
		List<PingTarget> pingResults = pingStore.loadPings();
		// One object per stored result, with group, address, type, min, avg, max, loss, port and
		// dialup.
		for (PingTarget pingResult : pingResults)
		{
			try
			{
				JSONObject pingItem = new JSONObject();
				pingItem.put("groupid", pingResult.getGroupId());
				pingItem.put("ip", pingResult.getIp());
				pingItem.put("type", pingResult.getType());
				pingItem.put("min", pingResult.getMinDelay());
				pingItem.put("avg", pingResult.getAvgDelay());
				pingItem.put("max", pingResult.getMaxDelay());
				pingItem.put("loss", pingResult.getLoss());
				pingItem.put("port", pingResult.getPort());
				pingItem.put("dialup", pingResult.getDialup());

				pingArray.put(pingItem);
			} catch (JSONException e)
			{
				// An entry that cannot be written is skipped and the rest are still sent.
				continue;
			}
		}
		return pingArray;
	}

	/**
	 * Fire and forget; the response is ignored. The timeout is 5 s, and the body is UTF-8 as for
	 * preauth3.
	 */
	private void reportPostAuth()
	{
		final FragmentActivity activity = getActivity();
		final String apiName = "postauth";
		String requestUrl = AppConfig.serverUrl + apiName;

		AsyncHttpClient client = null;
		if (AppConfig.hasCustomScheme())
		{
			client = new AsyncHttpClient(AppConfig.getSchemeRegistry(activity));
		} else
		{
			client = new AsyncHttpClient();
		}
		client.setTimeout(5000);
		// 最大重试3次，每次间隔5秒钟
		client.setMaxRetriesAndTimeout(3, 5000);
		JSONObject json = AppConfig.buildRequestParams(activity);
		StringEntity entity = null;
		try
		{
			entity = new StringEntity(json.toString(), "utf-8");
		} catch (java.nio.charset.UnsupportedCharsetException e)
		{
			ErrorReporter.report(activity, 153);
		}
		client.post(activity, requestUrl, entity, "application/json", new JsonHttpResponseHandler()
		{
		});
	}

	/**
	 * VpnStopWatcher callback; disconnecting drops intermediate disconnected states for 500 ms,
	 * after which msgVpnStopped sets the final screen and clears the flag through
	 * notifyDisconnected.
	 */
	@Override
	public void onVpnStopped()
	{
		// 这里说明是断开连接时的页面，此时不应该点击，需要，等到连接服务器的状态时，再放开点击
		ConnectFragment.disconnecting = true;
		hideConnecting();
		// 延时500毫秒后通知界面已断开
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(500);
					Message message = Message.obtain();
					message.what = msgVpnStopped;
					messageHandler.sendMessage(message);
				} catch (InterruptedException e)
				{
					// do nothing
				}
			}
		}.start();

	}

	/**
	 * The server list has stored the pick in VpnManager, where the next authenticate finds it.
	 */
	@Override
	public void onServerSelected()
	{
	}

	/**
	 * Compares each log line's text with the tun_open_error string; on a match it posts
	 * msgTunOpenFailed and sets the flag that keeps that text through the next disconnected
	 * message.
	 */
	@Override
	public void newLog(VpnStatus.LogItem logitem)
	{
		if (this.isAdded())
		{
			if (logitem.getString(getActivity()).equals(getString(R.string.tun_open_error)))
			{
				Message message = Message.obtain();

				message.what = msgTunOpenFailed;
				messageHandler.sendMessage(message);
				tunOpenFailed = true;
			}
		}
	}

	/**
	 * Maps a VpnStatus change to a message code. NOTCONNECTED, VPNPAUSED, UNKNOWN and AUTH_FAILED
	 * count as disconnected; the two CONNECTING levels or the RECONNECTING state count as
	 * connecting; NONETWORK means waiting. Any other level posts nothing.
	 */
	@Override
	public void updateState(String state, String logmessage, int resourceId, VpnStatus.ConnectionLevel connectionLevel)
	{
		Message message = Message.obtain();

		// TCP_CONNECT starts a new connection, so a disconnecting flag left from a stop must not
		// hide its later states.
		if ("TCP_CONNECT".equals(state))
		{ // 开始连接时，重置
			ConnectFragment.disconnecting = false;
		}
		// Levels are tested first, so RECONNECTING reported with LEVEL_NOTCONNECTED posts
		// msgDisconnected, not msgConnecting.
		if (connectionLevel == VpnStatus.ConnectionLevel.LEVEL_CONNECTED)
		{
			message.what = msgConnected;
			this.messageHandler.sendMessage(message);
		} else if (connectionLevel == VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED || connectionLevel == VpnStatus.ConnectionLevel.LEVEL_VPNPAUSED || connectionLevel == VpnStatus.ConnectionLevel.UNKNOWN_LEVEL || connectionLevel == VpnStatus.ConnectionLevel.LEVEL_AUTH_FAILED)
		{

			if (!ConnectFragment.disconnecting)
			{
				// 正在断开时，不显示为已断开
				message.what = msgDisconnected;
				this.messageHandler.sendMessage(message);
			}
		} else if (connectionLevel == VpnStatus.ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET || connectionLevel == VpnStatus.ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED || "RECONNECTING".equals(state))
		{
			message.what = msgConnecting;
			this.messageHandler.sendMessage(message);
		} else if (connectionLevel == VpnStatus.ConnectionLevel.LEVEL_NONETWORK)
		{
			message.what = msgWaitingForNetwork;
			this.messageHandler.sendMessage(message);
		}
	}

	/**
	 * Proxy for the tunnel service, set when TunnelConnection connects and cleared on disconnect
	 * or unbind; startTunnel ends the attempt while it is null.
	 */
	private ITunnelService tunnelService;

	/**
	 * Kept so unbindTunnelService can unlink the death recipient from the same binder.
	 */
	private IBinder tunnelBinder;

	/**
	 * Besides keeping the proxy, it links this fragment as the binder's death recipient, so
	 * binderDied restarts the tunnel process and binds again.
	 */
	private class TunnelConnection implements ServiceConnection
	{

		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. We are communicating with our
			// service through an IDL interface, so get a client-side
			// representation of that from the raw service object.
			tunnelBinder = service;
			tunnelService = ITunnelService.TunnelStub.asInterface(service);
			try
			{
				service.linkToDeath(ConnectFragment.this, 0);
			} catch (RemoteException ignore)
			{

			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			tunnelBinder = null;
			tunnelService = null;
		}
	};

	/**
	 * A new connection object is made by each bindTunnelService and dropped by
	 * unbindTunnelService.
	 */
	private TunnelConnection tunnelConnection = null;

	/**
	 * When remainedtraffic equals the fixed marker string, the panel shows the time icon and
	 * daydifference; any other value is shown as remaining traffic.
	 */
	@Override
	public void onAccountInfo(JSONObject json)
	{
		String remainedTraffic = json.optString("remainedtraffic");
		if ("不限流量".equals(remainedTraffic))
		{
			remainderIcon.setBackgroundResource(R.drawable.icon_connect_time);
			remainderLabel.setText(R.string.vpn_account_remained_date);
			remainderValue.setText(json.optString("daydifference"));
		} else
		{
			remainderIcon.setBackgroundResource(R.drawable.icon_connect_flow);
			remainderLabel.setText(R.string.vpn_account_remained_traffic);
			remainderValue.setText(remainedTraffic);
		}

	}

	/**
	 * NetworkWatcher callback. In state 7 no delayed msgNetworkLost is posted, and disconnecting
	 * stays true until TCP_CONNECT, notifyDisconnected or onDestroyView clears it.
	 */
	@Override
	public void onDisconnected()
	{
		// 这里说明是断开连接时的页面，此时不应该点击，需要，等到连接服务器的状态时，再放开点击
		ConnectFragment.disconnecting = true;
		hideConnecting();
		if (ConnectFragment.connectState != 7)
		{
			// 延时500毫秒后通知界面已断开
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						Thread.sleep(500);
						Message message = Message.obtain();
						message.what = msgNetworkLost;
						messageHandler.sendMessage(message);
					} catch (InterruptedException e)
					{
						// do nothing
					}
				}
			}.start();
		}
	}

	/**
	 * Runs when the tunnel process dies. Unbinding first unlinks the dead binder; binding again
	 * starts the service anew.
	 */
	@Override
	public void binderDied()
	{
		// If this service crashed, try to rebind to it.
		// Any other error handling here depends on the
		// type of service.

		unbindTunnelService();
		// Ends any process left with that name before the service is bound again.
		killTunnelProcess();
		bindTunnelService();

	}

	/**
	 * Code 1 comes back from ConnectActivity; result 1 moves the pager to page 1 and reloads
	 * whichever recharge page is enabled, the web one first. Code 96 is the VPN consent result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1)
		{
			if (resultCode == 1)
			{
				MainViewPager mainViewPager = instance.getActivity().findViewById(R.id.maintab_viewpager);
				// Neither recharge option enabled leaves the pager as it is.
				if (AccountState.isWebRechargeEnabled())
				{
					if (RechargeWebFragment.instance != null)
					{
						RechargeWebFragment.instance.reloadRecharge();
					}
					mainViewPager.setCurrentItem(1, false);
				} else if (AccountState.isNativeRechargeEnabled())
				{
					if (Maintab_recharge.instance != null)
					{
						Maintab_recharge.setNeedsReload(true);
					}
					mainViewPager.setCurrentItem(1, false);
				}
			}
		} else if (requestCode == requestVpnPermission)
		{
			// setPinging(true) right after startPing makes startVpn see a running ping, so it
			// waits for msgPingDone before authenticating.
			if (resultCode == Activity.RESULT_OK)
			{

				if (pingService != null)
				{
					pingService.startPing();
					pingService.setPinging(true);
					startVpn();
				} else
				{

					// The ping service may not be bound yet, so this waits 1 s once, pings if it
					// is bound by then, and calls startVpn on the UI thread either way.
					new Thread(new Runnable()
					{

						@Override
						public void run()
						{
							try
							{
								Thread.sleep(1000);
							} catch (InterruptedException e)
							{
								// do nothing
							}
							if (pingService != null)
							{
								pingService.startPing();
								pingService.setPinging(true);
							}

							getActivity().runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{
									startVpn();
								}
							});
						}
					}).start();

				}

			} else
			{
				// Consent refused: the attempt ends as disconnected, with the button back.
				notifyDisconnected(getActivity());
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// Only the connect_server case uses this intent.
		Intent intent = new Intent(getActivity(), ConnectActivity.class);
		switch (v.getId())
		{
		case R.id.connect_state_success:
		{
			// A tap while connected and not already disconnecting shows the disconnecting screen
			// and stops the VPN; its later state messages finish the screen.
			if (connectState == 1 && !ConnectFragment.disconnecting)
			{
				connectBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_connect_state_disconnected));
				actionText.setVisibility(View.VISIBLE);
				actionText.setText(R.string.vpn_state_disconnecting);
				noticeLayout.setBackgroundResource(R.drawable.notice_shape_before);
				connectButton.setImageResource(R.drawable.icon_connect_state_bg);
				stopVpn(getActivity());
			} else if (connectState == 7)
			{
				// In state 7 a tap only warns when there is still no network; with network it does
				// nothing.
				if (!AppConfig.isNetworkAvailable(getActivity()))
				{
					DialogFactory.showCustomDialog(getActivity(), R.string.vpn_hint, R.string.vpn_waitnetwork_reconnect);
					break;
				}
			} else if (connectState == 2)
			{
				if (!AppConfig.isNetworkAvailable(getActivity()))
				{
					DialogFactory.showCustomDialog(getActivity(), R.string.vpn_hint, R.string.vpn_check_network);
					break;
				}
				if (this.isAdded())
				{
					actionText.setClickable(false);
					showConnecting();
				}
				// VpnService.prepare runs on a worker thread; a returned intent means consent is
				// needed and the reply comes to onActivityResult, null means consent exists and
				// startVpn runs on the UI thread.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						Intent intent = VpnService.prepare(ConnectFragment.this.getActivity());
						// 判断VPN是否准备好
						if (intent != null)
						{
							// 需要准备
							ConnectFragment.this.startActivityForResult(intent, requestVpnPermission);
						} else
						{
							// 已经准备好，直接启动服务
							getActivity().runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{
									startVpn();
								}
							});
						}
					}
				}).start();
			}
			break;
		}
		case R.id.connect_server:
		{
			if (AppConfig.isNetworkAvailable(getActivity()))
			{
				// With consent already granted and no ping running, a new ping starts with no
				// result handler before the server list opens.
				Intent permitIntent = VpnService.prepare(getActivity());
				if (permitIntent == null)
				{
					if (pingService != null && !pingService.isPinging())
					{
						pingService.setResultHandler(null);
						pingService.startPing();
					}
				}
				// Page 1 of ConnectActivity opens with request code 1, whose result
				// onActivityResult handles.
				intent.putExtra("page", 1);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				this.startActivityForResult(intent, 1);
			} else
			{
				DialogFactory.showCustomDialog(getActivity(), R.string.vpn_hint, R.string.vpn_check_network);
			}
			break;
		}
		case R.id.ll_connect_help:
		{
			Intent helpIntent = new Intent(getActivity(), VpnHelpActivity.class);
			getActivity().startActivity(helpIntent);
			break;
		}
		// A plain-text share of AppConfig.shareText through the system chooser.
		case R.id.ll_connect_share:
		{

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享到...");
			shareIntent.putExtra(Intent.EXTRA_TEXT, AppConfig.shareText);
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(Intent.createChooser(shareIntent, "分享到..."));
			break;
		}
		default:
		}
	}

	/**
	 * Builds the views, sets the initial screen from VpnStatus.getConnectionLevel, registers the
	 * state, log, stop and network listeners, publishes instance and mainActivity, then binds the
	 * tunnel service and starts the ping service. onDestroyView undoes each registration.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// connectState is not set here; it keeps its static value until the next handler message.
		View view = inflater.inflate(R.layout.maintab_connect, null);

		// Profiles are loaded before the current one is read; a null profile shows an empty name
		// below.
		VpnManager vpnManager = VpnManager.getInstance(this.getActivity());
		vpnManager.loadProfiles(this.getActivity());
		VpnProfile currentProfile = vpnManager.getCurrentProfile();
		statusText = view.findViewById(R.id.connect_state_textview);
		// 转转转
		progressWheel = view.findViewById(R.id.progress_view);
		progressWheel.setVisibility(View.GONE);
		connectButton = view.findViewById(R.id.connect_state_success);
		connectButton.setOnClickListener(this);

		connectBackground = view.findViewById(R.id.connect_background_imageview);
		actionText = view.findViewById(R.id.connect_action_textview);

		helpLayout = view.findViewById(R.id.ll_connect_help);
		shareLayout = view.findViewById(R.id.ll_connect_share);
		helpLayout.setOnClickListener(this);
		shareLayout.setOnClickListener(this);

		layoutOne = view.findViewById(R.id.ll_connect_one);
		layoutTwo = view.findViewById(R.id.ll_connect_two);
		remainderIcon = view.findViewById(R.id.tv_connect_remainder_img);
		remainderLabel = view.findViewById(R.id.tv_connect_remainder_text);
		remainderValue = view.findViewById(R.id.tv_connect_remainder);
		helpText = view.findViewById(R.id.tv_connect_help_text);

		helpBadge = view.findViewById(R.id.btv_help);

		helpBadge.setBadgeVisible(false);
		FeedbackStore feedbackStore = new FeedbackStore(ConnectFragment.this.getActivity());
		unreadFeedbacks = feedbackStore.loadUnreadFeedbacks();

		// The badge shows whenever any unread feedback is stored.
		if (unreadFeedbacks != null && unreadFeedbacks.size() > 0)
		{
			helpBadge.setBadgeCount(0);
			helpBadge.setBadgeVisible(true);
		}

		noticeTitle = view.findViewById(R.id.tv_connect_title);
		noticeLayout = view.findViewById(R.id.rl_notice);
		noticeText = view.findViewById(R.id.tv_notice_info);
		noticeClose = view.findViewById(R.id.iv_notice_close);
		// The scrolling help text comes from the scrolltext preference, with a built-in default
		// text when none is stored.
		String help = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE).getString("scrolltext", "频繁掉线怎么办？");
		helpText.setText(help);

		// Sizes come from screen height in portrait only. With a height of 1800 px: background 800
		// tall, each panel 450 tall, panel one 720 from the top, button 432 square, wheel 450
		// square.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			DisplayMetrics dm = new DisplayMetrics();
			((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;

			ViewGroup.LayoutParams backgroundParams = connectBackground.getLayoutParams();
			backgroundParams.width = width;
			backgroundParams.height = height * 4 / 9;
			connectBackground.setLayoutParams(backgroundParams);

			RelativeLayout.LayoutParams panelOneParams = new RelativeLayout.LayoutParams(layoutOne.getLayoutParams());
			panelOneParams.height = height * 1 / 4;
			panelOneParams.setMargins(0, height * 2 / 5, 0, 0);
			layoutOne.setLayoutParams(panelOneParams);
			ViewGroup.LayoutParams panelTwoParams = layoutTwo.getLayoutParams();
			panelTwoParams.height = height * 1 / 4;
			layoutTwo.setLayoutParams(panelTwoParams);
			ViewGroup.LayoutParams buttonParams = connectButton.getLayoutParams();
			buttonParams.height = height * 6 / 25;
			buttonParams.width = buttonParams.height;
			connectButton.setLayoutParams(buttonParams);
			ViewGroup.LayoutParams wheelParams = progressWheel.getLayoutParams();
			wheelParams.height = height * 1 / 4;
			wheelParams.width = wheelParams.height;
			progressWheel.setLayoutParams(wheelParams);
		}
		// Restores the screen for a connection that outlived a previous view.
		VpnStatus.ConnectionLevel level = VpnStatus.getConnectionLevel();
		if (level == VpnStatus.ConnectionLevel.LEVEL_CONNECTED)
		{

			statusText.setText(null == currentProfile ? "" : (currentProfile.name));
			actionText.setVisibility(View.GONE);
			connectButton.setImageResource(R.drawable.icon_connect_state_bg1);

			connectBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_connect_state_connected));
			ConnectNotifier connectNotifier = new ConnectNotifier(getActivity());
			connectNotifier.notifyConnected();
			noticeLayout.setBackgroundResource(R.drawable.notice_shape_after);
		} else if (level == VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED || level == VpnStatus.ConnectionLevel.LEVEL_VPNPAUSED || level == VpnStatus.ConnectionLevel.UNKNOWN_LEVEL)
		{
			boolean isRegisterSuccess = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean("user_registered", false);
			if (isRegisterSuccess)
			{
				actionText.setText(R.string.vpn_action_click_connect);
			} else
			{
				actionText.setText(R.string.vpn_action_click_register);
			}
			statusText.setText(R.string.vpn_state_disconnected);
		} else if (level == VpnStatus.ConnectionLevel.LEVEL_AUTH_FAILED || level == VpnStatus.ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET || level == VpnStatus.ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED)
		{

			showConnecting();
			actionText.setText(R.string.state_connecting);
			statusText.setText(null == currentProfile ? "" : (currentProfile.name));
		} else if (level == VpnStatus.ConnectionLevel.LEVEL_NONETWORK)
		{
			connectBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_connect_state_disconnected));
			noticeLayout.setBackgroundResource(R.drawable.notice_shape_before);

			// A waiting connection with the network back is shown as connecting.
			if (AppConfig.isNetworkAvailable(getActivity()))
			{
				showConnecting();
				actionText.setText(R.string.state_connecting);
				statusText.setText(null == currentProfile ? "" : (currentProfile.name));
			} else
			{
				SharedPreferences settings = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
				boolean isRegisterSuccess = settings.getBoolean("user_registered", false);

				if (isRegisterSuccess)
				{
					actionText.setText(R.string.vpn_action_wait_network);
				} else
				{
					actionText.setText(R.string.vpn_action_click_register);
				}

				statusText.setText(R.string.vpn_state_disconnected);
			}

		}
		// The listeners stay registered until onDestroyView removes them.
		VpnStatus.addStateListener(this);
		VpnStatus.addLogListener(this);

		serverLayout = view.findViewById(R.id.connect_server);
		serverLayout.setOnClickListener(this);

		// Published before the watchers register, so static callers reach this view's activity.
		instance = this;
		mainActivity = getActivity();
		VpnStopWatcher.setListener(this);
		networkWatcher = NetworkWatcher.register(mainActivity, this);

		// The tunnel service is bound here and unbound in onDestroyView, so startTunnel works only
		// while the view exists.
		bindTunnelService();
		startPingService();
		return view;

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Drops queued messages so none of them touches views after destruction.
		messageHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Clears the stop flag and the wheel, then removes every listener and binding made in
		// onCreateView.
		ConnectFragment.disconnecting = false;
		hideConnecting();
		VpnStatus.removeLogListener(this);
		VpnStatus.removeStateListener(this);
		VpnStopWatcher.setListener(null);
		mainActivity.unregisterReceiver(networkWatcher);

		unbindTunnelService();
		unbindPingService();

	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Refreshes the account panel for registered users and the help badge each time the fragment
	 * resumes.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		// Registration is read through mainActivity, set in onCreateView.
		if (mainActivity.getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean("user_registered", false))
		{
			AccessRequest request = new AccessRequest(getActivity());

			request.queryAccount(this);
		}
		// The old list is cleared before being replaced by a fresh read from FeedbackStore.
		if (unreadFeedbacks != null)
		{
			unreadFeedbacks.clear();
		}
		helpBadge.setBadgeVisible(false);
		FeedbackStore feedbackStore = new FeedbackStore(ConnectFragment.this.getActivity());
		unreadFeedbacks = feedbackStore.loadUnreadFeedbacks();
		if (unreadFeedbacks != null && unreadFeedbacks.size() > 0)
		{
			helpBadge.setBadgeCount(0);
			helpBadge.setBadgeVisible(true);
		}
	}

	/**
	 * Creates a new TunnelConnection for each bind, so an old connection is never bound twice.
	 */
	private void bindTunnelService()
	{
		Intent tunnelServiceIntent = new Intent(getActivity(), TunnelService.class);
		tunnelConnection = new TunnelConnection();
		getActivity().startService(tunnelServiceIntent);
		// 先启动服务再绑定，Context.BIND_AUTO_CREATE 表示如果不存在服务就创建
		getActivity().bindService(tunnelServiceIntent, tunnelConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinding when not bound throws IllegalArgumentException, which is ignored. The binder is
	 * unlinked so a deliberate unbind does not run binderDied, and the proxy is cleared so
	 * startTunnel reports disconnected until the next bind.
	 */
	private void unbindTunnelService()
	{
		if (tunnelConnection != null)
		{
			// Catch this exception, or handle it in any way, as you see fit.
			try
			{
				getActivity().unbindService(tunnelConnection);
			} catch (IllegalArgumentException e)
			{

			}
			tunnelConnection = null;

		}
		if (tunnelBinder != null)
		{
			tunnelBinder.unlinkToDeath(ConnectFragment.this, 0);
			tunnelBinder = null;
		}
		tunnelService = null;
	}

	/**
	 * Runs "killall tunnel" through Shell.ShellExecutor.
	 */
	private void killTunnelProcess()
	{
		Shell.ShellExecutor.run("killall tunnel");
	}

	/**
	 * Does nothing while unbound; a RemoteException from the service is ignored.
	 */
	private void stopTunnel()
	{
		try
		{
			if (tunnelService != null)
			{
				tunnelService.stop();
			}
		} catch (RemoteException e)
		{
			// cannot process the exception
		}
	}

}

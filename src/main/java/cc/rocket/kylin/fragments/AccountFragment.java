/*
 * Builds the account tab: it inflates a layout of CommonItem rows and text views and routes every
 * tap through one click handler, which opens an account screen, shows a registration hint, or
 * switches the main pager to the recharge page. The username comes from the "account"
 * SharedPreferences. Each resume registers the fragment as a VPN state listener, which
 * onDestroyView removes, and sets the renewal label from the AccountState and AppConfig flags. For
 * registered users, each resume also asks AccessRequest for account info, which returns through
 * showAccountInfo to fill the traffic and expiry views. VPN state changes become one of four
 * message codes posted to a Handler.
 */
package cc.rocket.kylin.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AccessRequest;
import cc.rocket.kylin.access.AccessRequest.AccountListener;
import cc.rocket.kylin.access.AccountState;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.activities.VpnAbout;
import cc.rocket.kylin.activities.VpnAccActivity;
import cc.rocket.kylin.activities.VpnAccExpiredDateActivity;
import cc.rocket.kylin.activities.VpnAccPwdActivity;
import cc.rocket.kylin.activities.VpnAccRechargeRecordActivity;
import cc.rocket.kylin.activities.VpnAccRemainTrafficActivity;
import cc.rocket.kylin.activities.VpnAccSecurityActivity;
import cc.rocket.kylin.activities.VpnHelpActivity;
import cc.rocket.kylin.activities.VpnSettingsAllowedAppsActivity;
import cc.rocket.kylin.activities.adapter.MainViewPager;
import cc.rocket.kylin.core.VpnStatus;
import cc.rocket.kylin.core.VpnStatus.ConnectionLevel;
import cc.rocket.kylin.core.VpnStatus.StateListener;
import cc.rocket.kylin.views.CommonItem;
import cc.rocket.kylin.views.CommonItem.ItemType;
import cc.rocket.kylin.views.DialogFactory;

import org.json.JSONObject;

public class AccountFragment extends Fragment implements OnClickListener,AccountListener,StateListener{

	/**
	 * Codes carried in Message.what from updateState to the handler; they must stay distinct so
	 * the switch can tell them apart.
	 */
	private final int MESSAGE_CONNECTED = 1;
	private final int MESSAGE_DISCONNECTED = 2;
	private final int MESSAGE_NO_NETWORK = 3;
	private final int MESSAGE_CONNECTING = 4;

	private LinearLayout container = null;
	/**
	 * A Handler built with no Looper argument binds to the looper of the thread creating the
	 * fragment, so updateState hands its result to that thread by message.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_CONNECTED:
				break;
			case MESSAGE_CONNECTING:
				break;
			case MESSAGE_DISCONNECTED:
				break;
			case MESSAGE_NO_NETWORK:
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Maps a connection level to a message code, and order matters: the first matching branch
	 * wins. A "RECONNECTING" state yields CONNECTING only when the level is not CONNECTED or one
	 * of the disconnected levels, so LEVEL_NOTCONNECTED with state "RECONNECTING" gives
	 * DISCONNECTED. A level that matches no branch sends no message.
	 */
	@Override
	public void updateState(String state, String logmessage, int localizedResId,ConnectionLevel level) {
		Message message = Message.obtain();
		if (level == ConnectionLevel.LEVEL_CONNECTED) {
			message.what = MESSAGE_CONNECTED;
			handler.sendMessage(message);
		} else if(level == ConnectionLevel.LEVEL_NOTCONNECTED || level == ConnectionLevel.LEVEL_VPNPAUSED || level == ConnectionLevel.UNKNOWN_LEVEL){
			message.what = MESSAGE_DISCONNECTED;
			handler.sendMessage(message);
		} else if(level == ConnectionLevel.LEVEL_AUTH_FAILED || level == ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET || level == ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED || "RECONNECTING".equals(state)){
			message.what = MESSAGE_CONNECTING;
			handler.sendMessage(message);
		} else if(level == ConnectionLevel.LEVEL_NONETWORK){
			message.what = MESSAGE_NO_NETWORK;
			handler.sendMessage(message);
		}
	}

	/**
	 * Callback from fetchAccountInfo. It uses getActivity() and the text views set in
	 * onCreateView; an answer that lands after the fragment has left its activity is dropped.
	 */
	@Override
	public void showAccountInfo(JSONObject info) {
		if (getActivity() == null) {
			return;
		}
		
		//流量
		String trafficString = info.optString("remainedtraffic");
		
		//到期时间
		String dateString = info.optString("timeplanstoptime");
		// A 19-character value, such as a date followed by a space and a time, keeps only its
		// first 10 characters. Any other length is shown unchanged, including the empty string
		// that optString returns when the key is missing.
		if(dateString.length() == 19){
			dateString = dateString.substring(0, 10);
		}
		
		// The validity label and the date are joined with no separator, so any spacing must come
		// from the string resource.
		String datePrompt = getActivity().getResources().getString(R.string.vpn_account_validity);
		trafficDateText.setText(datePrompt + dateString);
		trafficText.setText(trafficString);
	}

	/**
	 * The registered flag is read from preferences on every tap, so a registration made elsewhere
	 * takes effect on the next tap without a refresh.
	 */
	@Override
	public void onClick(View v) {
		// A missing "user_registered" flag counts as unregistered.
		SharedPreferences userPref = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
		boolean registered = userPref.getBoolean("user_registered", false);
		
		Intent intent = null;
		switch (v.getId()) {
			case R.id.vpn_account_order://订单
				// The order history is only for registered users; others get a hint dialog instead
				// of a screen.
				if(registered){
					intent = new Intent(getActivity(), VpnAccRechargeRecordActivity.class);
					startActivity(intent);
				}else{
					DialogFactory.showCustomDialog(getActivity(), R.string.vpn_hint, R.string.vpn_register_first);
				}
				break;
			case R.id.vpn_account_security://个人中心
				intent = new Intent(getActivity(), VpnAccSecurityActivity.class);
				startActivity(intent);
				break;
			case R.id.vpn_account_help://帮助中心
				intent = new Intent(getActivity(), VpnHelpActivity.class);
				startActivity(intent);
				break;
			case R.id.vpn_account_about://关于我们
				intent = new Intent(getActivity(), VpnAbout.class);
				startActivity(intent);
				break;
				
			// This row opens the allowed-apps settings, matching the label that onCreateView gives
			// it.
			case R.id.vpn_account_invitingfriends:
				intent = new Intent(getActivity(), VpnSettingsAllowedAppsActivity.class);
				startActivity(intent);
				break;
			case R.id.vpn_account_switch:
				startActivity(new Intent(getActivity(), VpnAccActivity.class));
				break;
			case R.id.vpn_account_username:
				startActivity(new Intent(getActivity(), VpnAccPwdActivity.class));
				break;
			case R.id.tv_account_traffic:
				startActivity(new Intent(getActivity(), VpnAccRemainTrafficActivity.class));
				break;
			case R.id.tv_account_traffic_date:
				startActivity(new Intent(getActivity(), VpnAccExpiredDateActivity.class));
				break;
				
			case R.id.tv_account_renewal: // 充值
				// When recharge is hidden or disabled, the button opens the security screen, which
				// matches the "more" label onResume sets in that case.
				if (AppConfig.rechargeHidden || !AppConfig.rechargeEnabled) {
					intent = new Intent(getActivity(), VpnAccSecurityActivity.class);
					startActivity(intent);
				} else {
					if (registered) {
						// The pager is found through the activity of the static
						// ConnectFragment.instance, so this branch needs that instance set and
						// attached.
						final MainViewPager tabsPager = ConnectFragment.instance.getActivity().findViewById(R.id.maintab_viewpager);
						// Web recharge is checked before native recharge. Either one jumps to
						// pager page 1 without animation. If neither is enabled, the tap does
						// nothing after the pager lookup.
						if (AccountState.isWebRechargeEnabled()) {
							// The recharge page is refreshed only if its static instance exists.
							// Otherwise it is not reloaded before the jump.
							if (RechargeWebFragment.instance!=null) {
								RechargeWebFragment.instance.reloadRecharge();
							}
							tabsPager.setCurrentItem(1,false);
						} else if (AccountState.isNativeRechargeEnabled()) {
							// Marks the native recharge page for a reload rather than reloading it
							// here.
							if (Maintab_recharge.instance != null) {
								Maintab_recharge.instance.setNeedsReload(true);
							}
							tabsPager.setCurrentItem(1,false);
						}
					} else {
						DialogFactory.showCustomDialog(getActivity(), R.string.vpn_hint, R.string.vpn_register_first);
					}
				}
				break;
			default:
				//do nothing
				break;
		}
	}
	
	private CommonItem orderItem, securityItem, helpItem, aboutItem, invitingFriendsItem;
	private ImageButton switchButton;
	private TextView usernameText, renewalText, trafficDateText, trafficText;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means the layout_ attributes on the layout's root are not
		// applied.
		View view = inflater.inflate(R.layout.maintab_account, null);
		
		orderItem = view.findViewById(R.id.vpn_account_order);
		// Each row is set up the same way: type, label, black text, icon, arrow, with this
		// fragment as its listener so onClick can dispatch on the view id.
		orderItem.setType(ItemType.SummaryImgSummaryTxt_DetailImg);
		orderItem.setSummaryText(R.string.vpn_account_my_order);
		orderItem.setSummaryTextColor(getResources().getColor(R.color.black));
		orderItem.setSummaryImg(R.drawable.vpn_account_order);
		orderItem.setDetailImg(R.drawable.icon_triangle_arrow);
		orderItem.setOnClickListener(this);
		
		securityItem = view.findViewById(R.id.vpn_account_security);
		securityItem.setType(ItemType.SummaryImgSummaryTxt_DetailImg);
		securityItem.setSummaryText(R.string.vpn_acc_security);
		securityItem.setSummaryTextColor(getResources().getColor(R.color.black));
		securityItem.setSummaryImg(R.drawable.vpn_account_security);
		securityItem.setDetailImg(R.drawable.icon_triangle_arrow);
		securityItem.setOnClickListener(this);
		
		helpItem = view.findViewById(R.id.vpn_account_help);
		helpItem.setType(ItemType.SummaryImgSummaryTxt_DetailImg);
		helpItem.setSummaryText(R.string.vpn_account_help_center);
		helpItem.setSummaryTextColor(getResources().getColor(R.color.black));
		helpItem.setSummaryImg(R.drawable.vpn_account_help);
		helpItem.setDetailImg(R.drawable.icon_triangle_arrow);
		helpItem.setOnClickListener(this);
		
		aboutItem = view.findViewById(R.id.vpn_account_about);
		aboutItem.setType(ItemType.SummaryImgSummaryTxt_DetailImg);
		aboutItem.setSummaryText(R.string.vpn_account_about_us);
		aboutItem.setSummaryTextColor(getResources().getColor(R.color.black));
		aboutItem.setSummaryImg(R.drawable.vpn_account_about);
		aboutItem.setDetailImg(R.drawable.icon_triangle_arrow);
		aboutItem.setOnClickListener(this);
		
		invitingFriendsItem = view.findViewById(R.id.vpn_account_invitingfriends);
		invitingFriendsItem.setType(ItemType.SummaryImgSummaryTxt_DetailImg);
		invitingFriendsItem.setSummaryText(R.string.vpn_setting_allowed_apps_title);
		invitingFriendsItem.setSummaryTextColor(getResources().getColor(R.color.black));
		invitingFriendsItem.setSummaryImg(R.drawable.vpn_account_filter);
		invitingFriendsItem.setDetailImg(R.drawable.icon_triangle_arrow);
		invitingFriendsItem.setOnClickListener(this);
		
		switchButton = view.findViewById(R.id.vpn_account_switch);
		switchButton.setOnClickListener(this);
		
		//用户名
		usernameText = view.findViewById(R.id.vpn_account_username);
		usernameText.setOnClickListener(this);
		
		//充值
		renewalText = view.findViewById(R.id.tv_account_renewal);
		renewalText.setOnClickListener(this);
		
		trafficText = view.findViewById(R.id.tv_account_traffic);
		trafficText.setOnClickListener(this);
		
		//到期时间
		trafficDateText = view.findViewById(R.id.tv_account_traffic_date);
		trafficDateText.setOnClickListener(this);
		
		// Unregistered users get a single space here, while onResume sets an empty string. The
		// text is rewritten on every resume anyway.
		SharedPreferences preferences = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
		boolean registered = preferences.getBoolean("user_registered", false);
		if(registered){
			String username = preferences.getString("username", "");
			usernameText.setText(username);
		}else{
			usernameText.setText(" ");
		}
		
		return view;
	}

	/**
	 * Pairs with the registration in onResume, so no state callbacks arrive once the view is gone.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		VpnStatus.removeStateListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering on every resume while removing only in onDestroyView means the listener is
		// added each time the fragment returns to the foreground.
		VpnStatus.addStateListener(this);
		
		//button title
		if (AccountState.isNativeRechargeEnabled() || AccountState.isWebRechargeEnabled()) {
			if (AppConfig.rechargeHidden || !AppConfig.rechargeEnabled) {
				renewalText.setText(R.string.vpn_account_more);
			} else {
				renewalText.setText(R.string.vpn_account_buy);
			}
		} else {
			renewalText.setText(R.string.vpn_account_more);
		}
		
		SharedPreferences preferences = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
		boolean registered = preferences.getBoolean("user_registered", false);
		if(registered){
			String username = preferences.getString("username", "");
			usernameText.setText(username);
			
			// Each resume builds a new request. The answer comes back through showAccountInfo,
			// which drops it if the fragment has left its activity by then.
			AccessRequest request = new AccessRequest(getActivity());
			request.fetchAccountInfo(this);
		}else{
			usernameText.setText("");
		}
	}

}

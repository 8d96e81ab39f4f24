/*
 * Shows the account recharge screen: it requests the plan list, turns the JSON reply into Plan
 * objects and lays them out as swipeable card pages in a ViewPager. One Handler is the hub for
 * everything that happens afterwards. It receives the plan-list reply (17 loaded, 34 failed) and
 * the payment-method choice, and it routes that choice to a PayDispatcher or a payment Activity.
 * It also receives payment results (1 failed, 2 success, 3 refresh), and those trigger a reload.
 * The shared PayOrder is filled when a card's button is pressed and is read by the handler cases.
 * Static fields such as hostActivity, instance, visibleToUser and googleBilling carry state across
 * instances and lifecycle callbacks.
 */
package cc.rocket.kylin.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AccessRequest;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.access.ErrorReporter;
import cc.rocket.kylin.activities.JDPayActivity;
import cc.rocket.kylin.activities.OtherPayActivity;
import cc.rocket.kylin.activities.QQPayActivity;
import cc.rocket.kylin.activities.RoyalAliPayActivity;
import cc.rocket.kylin.activities.UnionPayActivity;
import cc.rocket.kylin.activities.YohntlPayActivity;
import cc.rocket.kylin.message.PayDispatcher;
import cc.rocket.kylin.message.order.PayOrder;
import cc.rocket.kylin.message.pay.AliPayProvider;
import cc.rocket.kylin.message.pay.AliPaymentHandler;
import cc.rocket.kylin.message.pay.GooglePayProvider;
import cc.rocket.kylin.message.pay.PayPalPaymentHandler;
import cc.rocket.kylin.message.pay.ShoppingPayHandler;
import cc.rocket.kylin.message.pay.WeChatPayHandler;
import cc.rocket.kylin.message.pay.WeChatPaymentHandler;
import cc.rocket.kylin.views.BadgeRadioButton;
import cc.rocket.kylin.views.DialogFactory;
import cc.rocket.kylin.views.ViewPagerIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the recharge tab; the handler must not get messages after onDetach, because
 * handleMessage dereferences hostActivity first.
 */
public class Maintab_recharge extends Fragment {
	/**
	 * Set in attachActivity and cleared in onDetach; handleMessage reads the "account" preferences
	 * through it on every message.
	 */
	public static Activity hostActivity;
	/**
	 * One-shot flag set through setNeedsReload; setUserVisibleHint clears it and reloads the plans
	 * the next time the tab becomes visible.
	 */
	private static boolean needsReload = false;
	/**
	 * True while a plan request is outstanding; it stops the retry tap and the visibility reload
	 * from sending a second request, and every handler message resets it.
	 */
	private boolean loading;
	private TextView planTitle;
	private ViewPager viewPager;
	private ViewPagerIndicator indicator;
	private TextView errorHint;
	/**
	 * Child fragments backing the pager; showPlans removes the old ones from the child
	 * FragmentManager before it rebuilds the list.
	 */
	ArrayList<Fragment> planFragments;
	/**
	 * One purchasable plan as parsed from the server; it travels to each RechargeCardFragment as
	 * the "plan" Parcelable argument.
	 */
	public static class Plan implements Parcelable {
		public int planId;
		public String name;
		public String price;
		public String adjustedPrice;
		public String description;
		public int time;
		public int traffic;
		public int adjust;
		public int planType;
		public String groupName;
		public String payShowName;
		public int type;
		public String googleSku;

		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flag) {
			dest.writeInt(planId);
			dest.writeString(name);
			dest.writeString(price);
			dest.writeString(adjustedPrice);
			dest.writeInt(time);
			dest.writeInt(traffic);
			dest.writeInt(adjust);
			dest.writeInt(planType);
			dest.writeString(groupName);
			dest.writeString(payShowName);
			dest.writeString(description);
			dest.writeInt(type);
			dest.writeString(googleSku);
		}
		
		/**
		 * Reads fields in exactly the order writeToParcel wrote them; any reordering in one method
		 * but not the other shifts every later field.
		 */
		protected Plan(Parcel in) {
			planId = in.readInt();
			name = in.readString();
			price = in.readString();
			adjustedPrice = in.readString();
			time = in.readInt();
			traffic = in.readInt();
			adjust = in.readInt();
			planType = in.readInt();
			groupName = in.readString();
			payShowName = in.readString();
			description = in.readString();
			type = in.readInt();
			googleSku = in.readString();
		}
		public Plan(){}
		
		/**
		 * Standard Parcelable factory that Bundle.getParcelable uses to rebuild a Plan from the
		 * arguments.
		 */
		public static final Parcelable.Creator<Plan> CREATOR = new Parcelable.Creator<Plan>() {

			@Override
			public Plan[] newArray(int size) {
				return createPlanArray(size);
			}

			@Override
			public Plan createFromParcel(Parcel in) {
				return createPlan(in);
			}
			
			public Plan createPlan(Parcel in) {
				return new Plan(in);
			}
			
			public Plan[] createPlanArray(int size) {
				return new Plan[size];
			}
		};
		
	}
	
	/**
	 * Serves the prebuilt plan fragments by position; because it is a FragmentStatePagerAdapter,
	 * page state lives in the child FragmentManager passed in.
	 */
	public class PlanPagerAdapter extends FragmentStatePagerAdapter {

		private ArrayList<Fragment> fragments;
		public PlanPagerAdapter(FragmentManager fm,
				ArrayList<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public float getPageWidth(int position) {
			return pageWidthRatio;
		}
	}
	
	/**
	 * loadedCode and failedCode hold the same values (17 and 34) that the switch below tests as
	 * literals; the switch does not read these fields.
	 */
	private Handler handler;
	private final int loadedCode;
	private final int failedCode;
	private final float pageWidthRatio;
	{
		loadedCode = 17;
		failedCode = 34;
		pageWidthRatio = 0.8f;
		// Runs on the thread that created the fragment; AccessRequest, PayDispatcher, the pay
		// handlers and DialogFactory are all given this handler, so their results arrive here as
		// msg.what codes.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Cleared for every message, including payment codes, not only for the plan reply.
				loading = false;
				SharedPreferences accPrefs = hostActivity.getSharedPreferences("account",  Context.MODE_PRIVATE);
				// Registration state comes from the "account" preferences and is false when never
				// stored; most payment cases branch on it.
				boolean userRegistered = accPrefs.getBoolean("user_registered", false);
				switch (msg.what) {
				case 17:
					planLayout.setVisibility(View.VISIBLE);
					errorHint.setVisibility(View.GONE);
					// msg.obj is the server JSON; when parsing throws, parsePlans returns whatever
					// plans it already collected, possibly none, which falls into the empty branch
					// below.
					List<Plan> plans = parsePlans((JSONObject) msg.obj);
					
					if (plans.size() > 0) {
						showPlans(plans);
						showRechargeBadge();
						// Billing SKUs are only loaded when the server flag, just stored by
						// parsePlans, is exactly "1".
						if ("1".equals(AppConfig.supportGooglePay)) {
							initBilling((JSONObject) msg.obj);
						}
					}
					else {
						// An empty plan list is shown as a failure, with the network hint taking
						// priority over the generic text when offline.
						errorHint.setVisibility(View.VISIBLE);
						planLayout.setVisibility(View.INVISIBLE);
						errorHint.setText(R.string.vpn_rechargelist_failed);
						if (!AppConfig.isNetworkAvailable(getActivity())) {
							errorHint.setText(R.string.vpn_check_network);
						}
						showErrorIcon(true);
					}
					
					break;

				case 34:
					errorHint.setVisibility(View.VISIBLE);
					planLayout.setVisibility(View.INVISIBLE);
					errorHint.setText(R.string.vpn_rechargelist_failed);
					if (!AppConfig.isNetworkAvailable(getActivity())) {
						errorHint.setText(R.string.vpn_check_network);
					}
					showErrorIcon(true);
					break;
					
				case 4: {
					//支付宝支付
					if (userRegistered && !AppConfig.isAppInstalled(getActivity(),"com.eg.android.AlipayGphone")) {
						DialogFactory.showCustomDialog(getActivity(),R.string.vpn_hint,R.string.alipay_title);
						return;
					}
					clickConnectButton();
					new PayDispatcher(new AliPayProvider(getActivity())).dispatchPay(order, handler);
					
					break;
				}
				
				case 5: {
					//微信支付
					if (userRegistered && !AppConfig.isAppInstalled(getActivity(), "com.tencent.mm")) {
						DialogFactory.showCustomDialog(getActivity(),R.string.vpn_hint,R.string.weixin_title);
						return;
					}
					clickConnectButton();
					new PayDispatcher(new WeChatPayHandler(getActivity())).dispatchPay(order, handler);
										
					break;
				}
				
				case 6: {
					//Paypal支付
					new PayDispatcher(new PayPalPaymentHandler(Maintab_recharge.this)).dispatchPay(order, handler);
					
					break;
				}
				
				case 7: {
					//银联支付
					Intent intent = new Intent(getActivity(),
							UnionPayActivity.class);
					intent.putExtra("price", order.price);
					String discount = AppConfig.unionPayTitle;
					// Keeps the text after the first comma: a title of "X,Y" gives "Y". With no
					// comma, indexOf returns -1 and the +1 yields 0, so the whole title is passed.
					discount = discount.substring(discount.indexOf(",")+1);
					intent.putExtra("discount", discount);
					startActivity(intent);
					
					break;
				}
				
				case 16: {
					//没有可用的支付方式
					DialogFactory.showHtmlDialog(getActivity(), R.string.vpn_hint, AppConfig.noPayMethodAlert);
					
					break;
				}
				
				case 2: {
					//支付成功
					Toast.makeText(getActivity(), AppConfig.paySuccessText, Toast.LENGTH_SHORT).show();
					// The reload only runs while the fragment is attached, because refreshPlans
					// touches views and getActivity().
					if (isAdded()) {
						refreshPlans();
					}
					
					break;
				}
			
				case 3: {
					if (isAdded()) {
						refreshPlans();
					}
					
					break;
				}
				
				case 1: {
					// obj carries the server's error message here. Code 3 is handed to the dialog, and
					// case 3 refreshes the plans. A null message only shows the failure text.
					if (isAdded()) {
						String errorMessage = (String)msg.obj;
						if (errorMessage != null) {
							DialogFactory.showMessageDialog(getActivity(), getActivity().getResources().getString(R.string.vpn_hint), errorMessage, handler, 3);
						}
						else {
							Toast.makeText(getActivity(), AppConfig.payFailedText, Toast.LENGTH_SHORT).show();
						}
					}
					
					break;
				}
				
				case 8: {
					//Yohntl支付
					if (userRegistered) {
						if (!AppConfig.isAppInstalled(getActivity(), "com.tencent.mm")) {
							DialogFactory.showCustomDialog(getActivity(),R.string.vpn_hint,R.string.weixin_title);
							return;
						}
						clickConnectButton();
						if (AppConfig.isNetworkAvailable(getActivity())) {
							Intent intent = new Intent(getActivity(),
									YohntlPayActivity.class);
							intent.putExtra("plantpe", order.planType);
							intent.putExtra("id", order.planId);
							intent.putExtra("name", order.name);
							intent.putExtra("price", order.price);
							intent.putExtra("adjust", order.adjust);
							intent.putExtra("adjustedprice", order.adjustedPrice);
							startActivity(intent);
						}else {
							DialogFactory.showCustomDialog(getActivity(),R.string.vpn_hint,R.string.vpn_check_network);
						}
					}
					else {
						DialogFactory.showCustomDialog(getActivity(), R.string.vpn_hint, R.string.vpn_register_first);
					}
					
					break;
				}
				
				case 9: {
					// Shopping pay checks registration and network but no installed app.
					if (userRegistered) {
						clickConnectButton();
						if (AppConfig.isNetworkAvailable(getActivity())) {
							new PayDispatcher(new ShoppingPayHandler(getActivity())).dispatchPay(order, handler);
						}
						else {
							DialogFactory.showCustomDialog(getActivity(),R.string.vpn_hint,R.string.vpn_check_network);
						}
					}
					else {
						DialogFactory.showCustomDialog(getActivity(), R.string.vpn_hint, R.string.vpn_register_first);
					}
					
					break;
				}
				
				case 18: {
					//京东支付
					if(userRegistered)
					{
						if (AppConfig.isNetworkAvailable(getActivity())) {
							clickConnectButton();
							Intent intent = new Intent(getActivity(),
									JDPayActivity.class);
							intent.putExtra("plantpe", order.planType);
							intent.putExtra("id", order.planId);
							intent.putExtra("name", order.name);
							intent.putExtra("price", order.price);
							intent.putExtra("adjust", order.adjust);
							intent.putExtra("adjustedprice", order.adjustedPrice);
							startActivity(intent);
						}
						else {
						    DialogFactory.showCustomDialog(getActivity(),R.string.vpn_hint,R.string.vpn_check_network);
						}
					}else {
						DialogFactory.showCustomDialog(getActivity(), R.string.vpn_hint, R.string.vpn_register_first);
					}
					
					break;
				}
				
				case 19: {
					//QQ支付
					if(userRegistered)
					{
						// QQ pay checks for the QQ app before network, and only then calls
						// clickConnectButton.
						if (AppConfig.isAppInstalled(getActivity(), "com.tencent.mobileqq")) {
							
							clickConnectButton();
							if (AppConfig.isNetworkAvailable(getActivity())) {
								Intent intent = new Intent(getActivity(),
										QQPayActivity.class);
								intent.putExtra("plantpe", order.planType);
								intent.putExtra("id", order.planId);
								intent.putExtra("name", order.name);
								intent.putExtra("price", order.price);
								intent.putExtra("adjust", order.adjust);
								intent.putExtra("adjustedprice", order.adjustedPrice);
								startActivity(intent);
							}else {
								DialogFactory.showCustomDialog(getActivity(),R.string.vpn_hint,R.string.vpn_check_network);
							}
							
						} else {
							DialogFactory.showCustomDialog(getActivity(),R.string.vpn_hint,R.string.qq_title);
						}
						
					}else {
						DialogFactory.showCustomDialog(getActivity(), R.string.vpn_hint, R.string.vpn_register_first);
					}
					
					break;
				}
				
				case 20: {
					//其它支付方式
					if(userRegistered)
					{
						if (AppConfig.isNetworkAvailable(getActivity())) {
							clickConnectButton();
							Intent intent = new Intent(getActivity(),
									OtherPayActivity.class);					
							intent.putExtra("plantpe", order.planType);
							intent.putExtra("id", order.planId);
							intent.putExtra("name", order.name);
							intent.putExtra("price", order.price);
							intent.putExtra("adjust", order.adjust);
							intent.putExtra("adjustedprice", order.adjustedPrice);
							startActivity(intent);
						}
					else {
						DialogFactory.showCustomDialog(getActivity(),R.string.vpn_hint,R.string.vpn_check_network);
					}
					}
					else {
						DialogFactory.showCustomDialog(getActivity(), R.string.vpn_hint, R.string.vpn_register_first);
					}
					
					break;
				}
				
				case 21: {
					//皇家支付支付宝SDK支付
					if(userRegistered)
					{
						// Royal Alipay checks network before the Alipay app; the two failure hints
						// here go through createHintDialog, which shows the same kind of custom
						// dialog.
						if (AppConfig.isNetworkAvailable(getActivity())) {
							if (AppConfig.isAppInstalled(getActivity(), "com.eg.android.AlipayGphone")) {
								clickConnectButton();
								Intent intent = new Intent(getActivity(),
										RoyalAliPayActivity.class);					
								intent.putExtra("plantpe", order.planType);
								intent.putExtra("id", order.planId);
								intent.putExtra("name", order.name);
								intent.putExtra("price", order.price);
								intent.putExtra("adjust", order.adjust);
								intent.putExtra("adjustedprice", order.adjustedPrice);
								startActivity(intent);
							}
							else {
								DialogFactory.showCustomDialog(getActivity(), R.string.vpn_hint, R.string.alipay_title);
							}
							
						}
					else {
						createHintDialog(R.string.vpn_check_network);
					}
					}
					else {
						createHintDialog(R.string.vpn_register_first);
					}
					
					break;
				}
					
					
				case 22: {
					if(userRegistered)
					{
						// This WeChat path uses WeChatPaymentHandler, not the WeChatPayHandler of
						// case 5, and it requires registration first.
						if (AppConfig.isAppInstalled(getActivity(), "com.tencent.mm")) {
							clickConnectButton();
							new PayDispatcher(new WeChatPaymentHandler(getActivity())).dispatchPay(order, handler);
						}
						else {
							DialogFactory.showCustomDialog(getActivity(), R.string.vpn_hint, R.string.weixin_title);
						}
					}
					else {
						createHintDialog(R.string.vpn_register_first);
					}
					
					break;
				}
				
				case 23: {
					if(userRegistered)
					{
						if (AppConfig.isAppInstalled(getActivity(), "com.eg.android.AlipayGphone")) {
							clickConnectButton();
							new PayDispatcher(new AliPaymentHandler(getActivity())).dispatchPay(order, handler);
						}
						else {
							DialogFactory.showCustomDialog(getActivity(), R.string.vpn_hint, R.string.alipay_title);
						}
					}
					else {
						createHintDialog(R.string.vpn_register_first);
					}
					
					break;
				}
				
				case 24: {
					//google pay支付
					if(userRegistered)
					{
						if (AppConfig.isNetworkAvailable(getActivity())) {
							// googleBilling is static and may be null if it was never created by
							// bindViews or initBilling; in that case a no-support hint is shown
							// instead.
							if (googleBilling != null) {
				                new PayDispatcher(googleBilling).dispatchPay(order, handler);			                							                
							}
							else {
								DialogFactory.showCustomDialog(getActivity(), R.string.vpn_hint, R.string.vpn_recharge_no_support_googlepay);
							}
						}
					}
					else {
						DialogFactory.showCustomDialog(getActivity(), R.string.vpn_hint, R.string.vpn_register_first);
					}
					
					break;
				}
					
				default:
					break;
				}
			}
		};
	}
	/**
	 * Root container of the plan cards; it is hidden and replaced by errorHint whenever loading
	 * fails.
	 */
	private LinearLayout planLayout = null;
	public Maintab_recharge() {}

	/**
	 * Assigned in onCreateView so other code can reach the live fragment; it is never cleared in
	 * this class.
	 */
	public static Maintab_recharge instance = null;
	/**
	 * Mirrors setUserVisibleHint; showRechargeBadge shows the badge only while the tab is not
	 * visible.
	 */
	public static boolean visibleToUser = false;
	private BadgeRadioButton rechargeTab;

	/**
	 * One order object reused for every purchase; a card click overwrites its fields and the
	 * handler's payment cases read them.
	 */
	PayOrder order = new PayOrder();
	
	/**
	 * If a dialog has been stored here, it is shown again each time the tab becomes visible.
	 */
	public static Dialog hintDialog = null;
	/**
	 * Shared across instances; it is created once when a network is available and then reused for
	 * SKU loading and Google Pay dispatch.
	 */
	public static GooglePayProvider googleBilling = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both attach overloads store the host; the Activity overload does so only below Android
		// M.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			attachActivity(activity);
		}
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		attachActivity(context);
	}

	public void attachActivity(Context context) {
		Maintab_recharge.hostActivity = (Activity) context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.vpnaccrecharge, null);

		bindViews(contentView);
		// Set after bindViews, which has already started the plan request.
		instance = this;
		return contentView;
	}

	/**
	 * Shows the standard hint dialog titled vpn_hint with the given message resource and returns
	 * it.
	 */
	private Dialog createHintDialog(int resId) {
		return DialogFactory.showCustomDialog(getActivity(),R.string.vpn_hint,resId);
	}

	/**
	 * Copies every payment-method flag and text into static AppConfig fields, then builds plans
	 * from "planarraydiscount" followed by "planarray", so discount plans come first and give the
	 * initial title.
	 */
	private List<Plan> parsePlans(JSONObject jsonObject) {
		List<Plan> plans = new ArrayList<Maintab_recharge.Plan>();
		Plan plan = null;
		
		try {
			// getString throws when a key is missing, so a reply lacking any flag ends before the
			// arrays are read, returns an empty list and reports error 153.
			AppConfig.supportAliPay = jsonObject.getString("supportalipay");
			AppConfig.supportWeixinPay = jsonObject.getString("supportweixinpay");
			AppConfig.supportPayPal = jsonObject.getString("supportpaypal");
			
			AppConfig.paySuccessText = jsonObject.getString("paysuccesstext");
			AppConfig.payFailedText = jsonObject.getString("payfailedtext");
			
			AppConfig.supportUnionPay = jsonObject.getString("supportunionpay");
			AppConfig.supportYohntlPay = jsonObject.getString("supportyohntlpay");
			AppConfig.supportShoppingPay = jsonObject.getString("supportshoppingpay");
			AppConfig.supportJdPay = jsonObject.getString("supportjdpay");
			AppConfig.supportQqPay = jsonObject.getString("supportqqpay");
			AppConfig.supportOtherPay = jsonObject.getString("supportotherpay");
			AppConfig.unionPayUrl = jsonObject.getString("unionpayurl");
			AppConfig.unionPayTitle = jsonObject.getString("unionpaytitle");
			AppConfig.payPalClientId = jsonObject.getString("paypalclientid");
			AppConfig.noGpWeixinAppId = jsonObject.getString("nogpweixinappid");
			AppConfig.gpWeixinAppId = jsonObject.getString("gpweixinappid");
			AppConfig.noPayMethodAlert = jsonObject.getString("nopaymethodalert");
			AppConfig.otherPayUrl = jsonObject.getString("otherpayurl");
			AppConfig.supportRoyalPayAliPay = jsonObject.getString("supportroyalpayalipay");
			AppConfig.supportRoyalPayWechat = jsonObject.getString("supportroyalpaywechat");
			AppConfig.supportRoyalPayAliSdkPay = jsonObject.getString("supportroyalpayalisdkpay");
			AppConfig.supportGooglePay = jsonObject.getString("supportgooglepay");
			
			JSONArray jsonArrayDiscount = jsonObject.optJSONArray("planarraydiscount");
			if (jsonArrayDiscount != null) {
				for (int i = 0; i < jsonArrayDiscount.length(); i++) {
					JSONObject planObject = jsonArrayDiscount.getJSONObject(i);
					plan = new Plan();
					// id and plantype use getInt and throw when absent, which stops the loop but
					// keeps the plans added before; the other fields fall back to optString's ""
					// or optInt's 0.
					plan.planId = planObject.getInt("id");
					plan.name = planObject.optString("name");
					plan.description = planObject.optString("des");
					plan.price = planObject.optString("price");
					plan.time = planObject.optInt("time");
					plan.traffic = planObject.optInt("traffic");
					plan.planType = planObject.getInt("plantype");
					plan.groupName = planObject.optString("plangroupname");
					plan.payShowName = planObject.optString("payshowname");
					plan.type = planObject.optInt("type");
					plan.googleSku = planObject.optString("googlesku");
					
					plans.add(plan);
				}
			}
			
			// Regular plans additionally carry adjustedprice and a required adjust value; discount
			// plans leave adjust at 0 and adjustedPrice null.
			JSONArray jsonArray = jsonObject.optJSONArray("planarray");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject planObject = jsonArray.getJSONObject(i);
					plan = new Plan();
					plan.planId = planObject.getInt("id");
					plan.name = planObject.optString("name");
					plan.price = planObject.optString("price");
					plan.description = planObject.optString("des");
					plan.adjustedPrice = planObject.optString("adjustedprice");
					plan.time = planObject.optInt("time");
					plan.traffic = planObject.optInt("traffic");
					plan.adjust = planObject.getInt("adjust");
					plan.planType = planObject.getInt("plantype");
					plan.groupName = planObject.optString("plangroupname");
					plan.payShowName = planObject.optString("payshowname");
					plan.type = planObject.optInt("type");
					plan.googleSku = planObject.optString("googlesku");
					
					plans.add(plan);
				}
			}
		}catch(JSONException e) {
			// Both catches log and report code 153 and then fall through to return the partial
			// list.
			Log.e("Maintab_recharge", "", e);
			ErrorReporter.report(getActivity(), 153);
		}catch(Exception e){
			Log.e("Maintab_recharge", "", e);
			ErrorReporter.report(getActivity(), 153);
		}
		
		return plans;
	}
	
	private void showRechargeBadge() {
      if (isAdded()) {
  		// rechargeHint holds "<id>,<state>"
  		String[] hintParts = AppConfig.rechargeHint.split(",");
  		String newRechargeId = hintParts[0];
  		String hintState = hintParts[1];
  		SharedPreferences preferences = getActivity().getSharedPreferences(
  				"account", Context.MODE_PRIVATE);
  		// Defaults to "0", so on first run any positive id counts as new.
  		String oldRechargeId = preferences.getString("rechargehintid", "0");

  		// Example: a hint of "5,1" with "3" stored, while the tab is hidden, shows a badge with
  		// count 0. A state other than "1", or an id not greater than the stored one, leaves the
  		// badge alone. Both ids must parse as integers or parseInt throws.
  		if (Integer.parseInt(newRechargeId) > Integer.parseInt(oldRechargeId)
  				&& !visibleToUser && "1".equals(hintState)) {
  			rechargeTab = getActivity().findViewById(
  					R.id.maintab_recharge);
  			rechargeTab.setBadgeCount(0);
  			rechargeTab.setBadgeVisible(true);
  		}
      }
	}

	private void bindViews(View v) {
		errorHint = v.findViewById(R.id.vpnrecharge_error_hint);
		planTitle = v.findViewById(R.id.rechargecard_plan_title_tv);
		planLayout = v.findViewById(R.id.rechargecard_layout);
		Drawable[] drawables = errorHint.getCompoundDrawables();
		int size = (int) getResources().getDimension(R.dimen.vpn_update_icon);
		// Index 1 is the top compound drawable; its bounds are set to the icon dimension and it is
		// reattached as the only drawable.
		drawables[1].setBounds(0, 0, size, size);
		errorHint.setCompoundDrawables(null, drawables[1], null, null);
		errorHint.setCompoundDrawablePadding(40);
		if (AppConfig.isNetworkAvailable(getActivity())) {
			errorHint.setText(null);
			showErrorIcon(false);
			// Starts the first plan request only when online; the reply arrives as code 17 or 34
			// in the handler.
			new AccessRequest(getActivity()).requestRechargePlans(handler);
			loading = true;
			// The billing provider is created once and kept in the static field for later
			// instances.
			if (googleBilling == null) {
				googleBilling = new GooglePayProvider(getActivity());
			}
		}
		else {
			errorHint.setVisibility(View.VISIBLE);
			planLayout.setVisibility(View.INVISIBLE);
			errorHint.setText(R.string.vpn_check_network);
			showErrorIcon(true);
		}
		
		errorHint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the error text retries only when no request is outstanding and the
				// device is online.
				if (!loading && AppConfig.isNetworkAvailable(getActivity())) {
					loading = true;
					errorHint.setText(null);
					showErrorIcon(false);
					new AccessRequest(getActivity()).requestRechargePlans(handler);
				}
				// Checked separately, so an offline tap always shows the network dialog even while
				// a request is in flight.
				if (!AppConfig.isNetworkAvailable(getActivity())) {
					DialogFactory.showCustomDialog(getActivity(),R.string.vpn_hint,R.string.vpn_check_network);
				}
			}
		});
		
		viewPager = v.findViewById(R.id.rechargecard_viewpager);
		indicator = v.findViewById(R.id.indicator_circle_line);
	}

	private void showPlans(final List<Plan> plans) {
		if (plans.size() > 0) {
			planTitle.setText(plans.get(0).groupName);
		}
		if (isAdded()) {
			viewPager.setPageMargin((int)getResources().getDimension(R.dimen.rechargecard_page_margin));
		}
		// On a reload, the previous card fragments are removed in one transaction before the list
		// is cleared and refilled.
		if (planFragments == null) {
			planFragments = new ArrayList<Fragment>();
		} else {
			FragmentTransaction transaction = this.getChildFragmentManager()
					.beginTransaction();
			for (Fragment f: planFragments) {
				transaction.remove(f);
			}
			transaction.commit();
			planFragments.clear();
		}
		// Each plan becomes a fresh RechargeCardFragment whose only argument is the Plan under the
		// key "plan".
		for (int i = 0; i < plans.size(); i++) {
			Fragment fragment = new RechargeCardFragment();
			Bundle bundle = new Bundle();
			Plan plan = plans.get(i);
			bundle.putParcelable("plan", plan);
			fragment.setArguments(bundle);
			planFragments.add(fragment);
		}
		PlanPagerAdapter planPagerAdapter = new PlanPagerAdapter(getChildFragmentManager(), planFragments);
		viewPager.setAdapter(planPagerAdapter);
		// Keeps every page alive, so no card is destroyed while swiping.
		viewPager.setOffscreenPageLimit(planPagerAdapter.getCount());
		indicator.setViewPager(viewPager);
		
		for (final Fragment f: planFragments) {
			View rootView = f.getView();
			// Fragments whose view is not created yet are skipped, so only cards with an existing
			// root view get this listener.
			if (rootView != null) {
				TextView button = rootView.findViewById(R.id.rechargecard_button);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The plan is read back from the fragment's arguments at click time rather
						// than captured from the loop.
						Bundle fragmentArgs = f.getArguments();
						Plan plan = fragmentArgs.getParcelable("plan");
						
						order.planType = plan.planType;
						order.planId =  plan.planId;
						// The order name joins plan name and pay label with a colon, for example
						// "Month" and "VIP" give "Month:VIP".
						order.name = plan.name + ":"+plan.payShowName ;
						order.price = plan.price;
						order.adjustedPrice = plan.adjustedPrice;
						order.adjust = plan.adjust;
						order.googleSku = plan.googleSku;
						
						// Only Alipay (or nothing) enabled: skip the payment chooser
						if("0".equals(AppConfig.supportPayPal) && "0".equals(AppConfig.supportWeixinPay) && "0".equals(AppConfig.supportUnionPay) && "0".equals(AppConfig.supportYohntlPay) && "0".equals(AppConfig.supportShoppingPay) && "0".equals(AppConfig.supportJdPay) 
								&& "0".equals(AppConfig.supportQqPay) && "0".equals(AppConfig.supportRoyalPayAliPay) && "0".equals(AppConfig.supportRoyalPayWechat) && "0".equals(AppConfig.supportRoyalPayAliSdkPay) && "0".equals(AppConfig.supportGooglePay) && "0".equals(AppConfig.supportOtherPay)
								){
							// Posts code 4 (Alipay) when that flag is "1", otherwise code 16,
							// which shows the server's no-payment-method alert; a flag that is
							// null or anything other than "0" above leads to the chooser instead.
							if("1".equals(AppConfig.supportAliPay)){
								Message message = handler.obtainMessage();
								message.what = 4;
								handler.sendMessage(message);
							}
							else{
								Message message = handler.obtainMessage();
								message.what = 16;
								handler.sendMessage(message);
							}
						}
						else{
						    // The chooser gets this fragment's handler, so the chosen method comes
						    // back as one of the switch codes.
						    DialogFactory.showChoosePayDialog(getActivity(),Maintab_recharge.this.handler,plan);}
					}
				});
			}
		}
		
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				
				// Keeps the title in step with the selected card's group; plans is the list
				// captured by this showPlans call.
				String groupName = plans.get(position).groupName;
				planTitle.setText(groupName);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
			
		});
	}
	
	/**
	 * Sorts a plan's non-blank Google SKU by plantype: 1 goes to subs, 0 to subsNoDsc, and any
	 * other type is ignored. A missing plantype throws JSONException to the caller.
	 */
	private void collectGoogleSkus(JSONObject jsonObject, List<String> subs, List<String> subsNoDsc) throws JSONException {
		String googleSku = jsonObject.optString("googlesku");
		int planType = jsonObject.getInt("plantype");
		if (googleSku != null && googleSku.trim().length() > 0) {
			if (planType == 1) {
				subs.add(googleSku);
			}else if (planType == 0){
				subsNoDsc.add(googleSku);
			}
		}
	}
	
	/**
	 * Static, so other code can request a reload that runs the next time this tab becomes visible.
	 */
	public static void setNeedsReload(boolean needsReload) {
		Maintab_recharge.needsReload = needsReload;
	}

	private void hideRechargeBadge() {
		if (rechargeTab != null) {
			rechargeTab.setBadgeVisible(false);
		}
	}
	
	private void initBilling(JSONObject jsonObject) {
		// Walks the same two arrays as parsePlans to gather SKUs, then hands both lists to the
		// shared provider.
		List<String> subs = new ArrayList<>();
		ArrayList<String> subsNoDsc = new ArrayList<>();
		try {
			JSONArray jsonArrayDiscount = jsonObject.optJSONArray("planarraydiscount");
			if (jsonArrayDiscount != null) {
				for (int i = 0; i < jsonArrayDiscount.length(); i++) {
					JSONObject planObject = jsonArrayDiscount.getJSONObject(i);
					collectGoogleSkus(planObject,subs, subsNoDsc);
				}
			}
			
			JSONArray jsonArray = jsonObject.optJSONArray("planarray");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject planObject = jsonArray.getJSONObject(i);
					collectGoogleSkus(planObject, subs, subsNoDsc);
				}
			}
			
			// This fixed id is always appended to subs, so subs is never empty when passed on.
			subs.add("android.test.purchased");
			if (googleBilling != null) {
				googleBilling.initSkuDetails(subs,subsNoDsc);				                								
			}
			else {
				// When no provider exists yet, one is created but the SKU lists gathered here are
				// not passed to it in this call.
				googleBilling = new GooglePayProvider(getActivity());
			}
		}catch(JSONException e) {
			Log.e("Maintab_recharge", "", e);
			ErrorReporter.report(getActivity(), 153);
		}catch(Exception e){
			Log.e("Maintab_recharge", "", e);
			ErrorReporter.report(getActivity(), 153);
		}
		
	}
	
	/**
	 * Shows or clears the top refresh icon on errorHint; it does nothing once the fragment is
	 * detached, because getResources needs a host.
	 */
	private void showErrorIcon(boolean show) {
		if (isAdded()) {
			if (show) {
				Drawable update = getResources().getDrawable(R.drawable.update);
				int size = (int) getResources().getDimension(R.dimen.vpn_update_icon);
				update.setBounds(0, 0, size, size);
				errorHint.setCompoundDrawables(null, update, null, null);
			}
			else {
				errorHint.setCompoundDrawables(null, null, null, null);
			}
		}
	}
	
	/**
	 * Reads the static flag, so a request made on any instance applies here.
	 */
	private boolean getNeedsReload() {
		return needsReload;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Becoming visible stores the current hint id, so showRechargeBadge stops showing the
		// badge until the server sends a larger id.
		if (isVisibleToUser) {
			visibleToUser = true;
			if(hintDialog != null){
				hintDialog.show();
			}
			SharedPreferences preferences = getActivity().getSharedPreferences(
					"account", Context.MODE_PRIVATE);
			// Only the id part before the comma is stored, as a string that is later compared with
			// parseInt.
			String[] hintParts = AppConfig.rechargeHint.split(",");
			String newRechargeId = hintParts[0];
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("rechargehintid", newRechargeId);
			editor.commit();
			hideRechargeBadge();
			
			// The flag is cleared before the request, so the reload happens once even if it is
			// skipped because the device is offline or a request is in flight.
			if (getNeedsReload()) {
				setNeedsReload(false);
				if (!loading && AppConfig.isNetworkAvailable(getActivity())) {
					loading = true;
					errorHint.setText(null);
					showErrorIcon(false);
					new AccessRequest(getActivity()).requestRechargePlans(handler);
				}
			}
		} else {
			visibleToUser = false;
		}
	}

	/**
	 * Unlike the retry tap, this sends a request without checking loading, and shows the offline
	 * error layout when there is no network.
	 */
	private void refreshPlans() {
		if (AppConfig.isNetworkAvailable(getActivity())) {
			errorHint.setText(null);
			showErrorIcon(false);
			new AccessRequest(getActivity()).requestRechargePlans(handler);
			loading = true;
		}
		else {
			errorHint.setVisibility(View.VISIBLE);
			planLayout.setVisibility(View.INVISIBLE);
			errorHint.setText(R.string.vpn_check_network);
			showErrorIcon(true);
		}
	}
	
	/**
	 * While the VPN is connected and the connect screen exists, a payment flow first simulates a
	 * tap on that screen's success-state image.
	 */
	private void clickConnectButton() {
		if (AppConfig.isVpnConnected() && ConnectFragment.instance != null) {
			ImageView imageView = ConnectFragment.instance.getView().findViewById(R.id.connect_state_success);
			imageView.performClick();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the PayPal flow.
		if (requestCode == 1) {
			// The PayPal result is turned into handler messages by passing this fragment's handler
			// along.
			new PayPalPaymentHandler(this).onPayPalResult(resultCode, data, handler);
		} 
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the static host means any handler message arriving after detach fails at its
		// first preferences lookup.
		hostActivity = null;
	}
	
}

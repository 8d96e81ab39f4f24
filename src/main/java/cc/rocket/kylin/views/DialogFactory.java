/*
 * Builds and shows the app's modal dialogs on top of AlertDialog. Each show method creates the
 * dialog and returns it, even when a gate stops it from appearing, so callers always get an object
 * they can hold or dismiss. The gates are AppConfig.canShowDialog and, in most methods,
 * AppConfig.isDialogSuppressed. Once past them, a method shows the dialog, then swaps in a custom
 * layout and wires its buttons. Button results reach the rest of the app in three ways: Handler
 * messages to the caller, static instances of other screens (ConnectFragment, RechargeWebFragment,
 * Maintab_recharge, PermissionHelper), or started activities. The JSON-driven rich dialog and
 * handleDialogButton both route their button codes through handleAlertAction.
 */
package cc.rocket.kylin.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AccountState;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.access.PermissionHelper;
import cc.rocket.kylin.activities.ConnectActivity;
import cc.rocket.kylin.activities.RechargeActivitiesActivity;
import cc.rocket.kylin.activities.SplashActivity;
import cc.rocket.kylin.activities.VipInfoActivity;
import cc.rocket.kylin.activities.VpnHelpActivity;
import cc.rocket.kylin.activities.adapter.MainViewPager;
import cc.rocket.kylin.fragments.ConnectFragment;
import cc.rocket.kylin.fragments.Maintab_recharge;
import cc.rocket.kylin.fragments.RechargeWebFragment;
import cc.rocket.kylin.update.DownloadTask;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogFactory
{
	private Context context = null;
	/**
	 * Shows a one-button dialog that opens this app's page in the system application-details
	 * settings. Only canShowDialog is checked, not isDialogSuppressed, so this dialog can appear
	 * while the other dialogs here are suppressed.
	 */
	public static Dialog showPermissionDialog(final Context context)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.Dialog));
		final AlertDialog dialog = alert.create();
		// When the gate refuses, the created dialog is returned without ever being shown or given
		// a layout.
		if (!AppConfig.canShowDialog(context))
			return dialog;
		
		// The content view is set only after show(), because AlertDialog installs its own layout
		// when it is first shown, and that would replace a layout set earlier.
		dialog.show();
		Window window = dialog.getWindow();
		// Touching outside does not close the dialog, but the back key still can, because
		// cancelable is left at its default.
		dialog.setCanceledOnTouchOutside(false);
		window.setContentView(R.layout.updatedialog_one);
		TextView content = window.findViewById(R.id.updatedialog_one_content);
		TextView title = window.findViewById(R.id.updatedialog_one_title);
		ImageView image = window.findViewById(R.id.updatedialog_one_image);
		image.setImageResource(R.drawable.dialog_nomore_icon);
		title.setText(R.string.vpn_dialog_permissions_title);
		// LinkMovementMethod extends ScrollingMovementMethod, so the second call below keeps
		// scrolling and adds tappable links; the first call is replaced by it.
		content.setMovementMethod(ScrollingMovementMethod.getInstance());
		content.setText(R.string.vpn_dialog_permissions_content);
		content.setMovementMethod(LinkMovementMethod.getInstance());
		TextView button = window.findViewById(R.id.updatedialog_one_btn);
		button.setText(R.string.vpn_dialog_permissions_setting);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (dialog != null)
				{
					dialog.dismiss();
					// Clears the static reference PermissionHelper keeps to this dialog. This
					// happens only inside the null check, together with the dismiss.
					PermissionHelper.permissionDialog = null;
				}
				// FLAG_ACTIVITY_NEW_TASK lets the settings screen start even when context is not
				// an Activity. The "package" scheme with the app's own package name selects this
				// app's details page.
				context.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.fromParts("package", context.getPackageName(), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				// Records in SplashActivity that the settings page was opened, so that screen can
				// react when the user comes back.
				SplashActivity.permissionSettingsOpened = true;
			}
		});
		return dialog;
	}


	/**
	 * Shows a spinner-style dialog with no gate at all. setCancelable(false) blocks both the back
	 * key and outside touches, so the caller must keep the returned dialog and dismiss it.
	 */
	public static Dialog showLoadingDialog(Context context,int messageid)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.Dialog));
		final AlertDialog dialog = alert.create();
		
		dialog.show();
		Window window = dialog.getWindow();
		dialog.setCancelable(false);
		window.setContentView(R.layout.loading_dialog);
		return dialog;
	}

	
	/**
	 * title and content are string resource ids. The only button just closes the dialog.
	 */
	public static Dialog showCustomDialog(Context context, int title, int content)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.Dialog));
		final AlertDialog dialog = alert.create();
		if (!AppConfig.canShowDialog(context))
			return dialog;
		
		// This second gate is independent of canShowDialog; either one returning the refusing
		// value leaves the dialog unshown.
		if (AppConfig.isDialogSuppressed())
			return dialog;
		
		dialog.show();
		Window window = dialog.getWindow();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle(title);
		window.setContentView(R.layout.customdialog);
		TextView contentText = window.findViewById(R.id.customdialog_content);
		contentText.setText(content);
		// Link movement makes any links in the content resource tappable, and also lets long text
		// scroll.
		contentText.setMovementMethod(LinkMovementMethod.getInstance());
		View button = window.findViewById(R.id.customdialog_btn);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (dialog != null)
					dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * Same layout as showCustomDialog, but the OK button also moves the main pager to its first
	 * page and triggers the connect switch.
	 */
	public static Dialog showCustomDialogWithPager(final Context context, int title, int content, final MainViewPager pager)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.Dialog));
		final AlertDialog dialog = alert.create();
		if (!AppConfig.canShowDialog(context))
			return dialog;
		
		if (AppConfig.isDialogSuppressed())
			return dialog;
		
		dialog.show();
		Window window = dialog.getWindow();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle(title);
		window.setContentView(R.layout.customdialog);
		TextView contentText = window.findViewById(R.id.customdialog_content);
		contentText.setText(content);
		contentText.setMovementMethod(LinkMovementMethod.getInstance());
		View button = window.findViewById(R.id.customdialog_btn);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (dialog != null)
					dialog.dismiss();
				if (pager != null)
				{
					// Passing false for the second argument jumps straight to page 0 with no
					// scroll animation. A null pager skips this step.
					pager.setCurrentItem(0, false);
				}
				if (ConnectFragment.instance != null)
				{
					// performClick runs the listener already set on ConnectFragment's success
					// image, exactly as a real tap would. This reuses the fragment's own toggle
					// logic instead of duplicating it here.
					ImageView switchImg = ConnectFragment.instance.getView().findViewById(R.id.connect_state_success);
					switchImg.performClick();
				}
				
			}
		});
		return dialog;
	}

	/**
	 * html is parsed with Html.fromHtml, so tags and links in server text are rendered. The OK
	 * button can also open the recharge tab (see the check in onClick).
	 */
	public static Dialog showHtmlDialog(Context context, int title, final String html)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.Dialog));
		final AlertDialog dialog = alert.create();
		if (!AppConfig.canShowDialog(context))
			return dialog;
		
		if (AppConfig.isDialogSuppressed())
			return dialog;
		
		dialog.show();
		Window window = dialog.getWindow();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle(title);
		window.setContentView(R.layout.customdialog);
		TextView contentText = window.findViewById(R.id.customdialog_content);
		contentText.setText(Html.fromHtml(html));
		contentText.setMovementMethod(LinkMovementMethod.getInstance());
		View button = window.findViewById(R.id.customdialog_btn);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (dialog != null)
					dialog.dismiss();
				// Only text containing this fixed marker phrase leads on to the recharge page. A
				// null html skips the check.
				if (html != null && html.contains("请充值"))
				{
					// Requires ConnectFragment.instance to be set, since the pager is found
					// through that fragment's activity.
					MainViewPager vpPager = ConnectFragment.instance.getActivity().findViewById(R.id.maintab_viewpager);
					// Web recharge is preferred. Native recharge is used only when web is off.
					// When both are off, the pager is not moved.
					if (AccountState.isWebRechargeEnabled())
					{
						// Each path flags its recharge screen to refresh before switching to pager
						// page 1, so the page shows fresh data when it appears.
						if (RechargeWebFragment.instance != null)
							RechargeWebFragment.instance.reloadRecharge();
						vpPager.setCurrentItem(1, false);
					}
					else if (AccountState.isNativeRechargeEnabled())
					{
						if (Maintab_recharge.instance != null)
							Maintab_recharge.instance.setNeedsReload(true);
						vpPager.setCurrentItem(1, false);
					}
				}
			}
		});
		return dialog;
	}

	/**
	 * Shows a bottom sheet listing the enabled pay methods and returns the choice to handler as a
	 * message code. plan must be non-null, because its price is read before any gate.
	 */
	public static Dialog showChoosePayDialog(final Context context, final Handler handler, Maintab_recharge.Plan plan)
	{
		// This builder takes the theme directly, not through a ContextThemeWrapper, so the dialog
		// uses the slide-from-bottom style.
		AlertDialog.Builder alert = new AlertDialog.Builder(context,R.style.slideBottomDialogTheme);
		final AlertDialog dialog = alert.create();
		String price = plan.price;
		if (!AppConfig.canShowDialog(context))
			return dialog;
		
		if (AppConfig.isDialogSuppressed())
			return dialog;
		 
		dialog.show();
		Window window = dialog.getWindow();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle(R.string.vpn_choose_pay_method);
		window.setContentView(R.layout.choosepaydialog);
		
		
		// Window attributes are read and written back after setContentView, so the sheet uses the
		// full screen width regardless of the theme's default width.
		WindowManager.LayoutParams lp = window.getAttributes();
        //宽度全屏
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        //wrap_content 自适应高度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        //设置生效
        window.setAttributes(lp);
		
		TextView priceText = window.findViewById(R.id.choosepaydialog_price);
		// The plan price string is shown with a fixed currency suffix; it is not parsed or
		// formatted.
		priceText.setText(price + "元");
		// LinkedHashMap keeps insertion order, and the preselection below takes the first
		// surviving key. The order is aliradio, wxradio, the three roypay entries, paypalradio,
		// then the rest, ending with gppayradio. For example, if both supportAliPay and
		// supportWeixinPay are "0", roypayaliradio ends up preselected.
		final Map<String,RadioButton> payMethods=new LinkedHashMap<>();
		final RadioButton alipayRadio = window.findViewById(R.id.paymethod_alipay_selected);
		payMethods.put("aliradio", alipayRadio);
		final RadioButton wxRadio = window.findViewById(R.id.paymethod_wx_selected);
		payMethods.put("wxradio", wxRadio);
		final RadioButton roypayAliRadio = window.findViewById(R.id.roypay_paymethod_alipay_selected);
		payMethods.put("roypayaliradio", roypayAliRadio);
		final RadioButton roypayWxRadio = window.findViewById(R.id.roypay_paymethod_wx_selected);
		payMethods.put("roypaywxradio", roypayWxRadio);
		final RadioButton roypayAliSdkRadio = window.findViewById(R.id.roypay_paymethod_alipaysdk_selected);
		payMethods.put("roypayalisdkradio", roypayAliSdkRadio);
		final RadioButton paypalRadio = window.findViewById(R.id.paymethod_paypal_selected);
		payMethods.put("paypalradio", paypalRadio);
		
		
		final RadioButton unionpayRadio = window.findViewById(R.id.paymethod_unionpay_selected);
		payMethods.put("unionpayradio", unionpayRadio);
		final RadioButton yohntlpayRadio = window.findViewById(R.id.paymethod_yohntlpay_selected);
		payMethods.put("yohntlpayradio", yohntlpayRadio);
		final RadioButton shoppingpayRadio = window.findViewById(R.id.paymethod_shoppingpay_selected);
		payMethods.put("shoppingpayradio", shoppingpayRadio);
		final RadioButton jdpayRadio = window.findViewById(R.id.paymethod_jdpay_selected);
		payMethods.put("jdpayradio", jdpayRadio);
		final RadioButton qqpayRadio = window.findViewById(R.id.paymethod_qqpay_selected);
		payMethods.put("qqpayradio", qqpayRadio);
		final RadioButton otherpayRadio = window.findViewById(R.id.paymethod_otherpay_selected);
		payMethods.put("otherpayradio", otherpayRadio);

		final RadioButton gppayRadio = window.findViewById(R.id.paymethod_gppay_selected);
		payMethods.put("gppayradio", gppayRadio);
		
		
	
		final LinearLayout alipayLayout = window.findViewById(R.id.paymethod_alipay);
		final LinearLayout wxLayout = window.findViewById(R.id.paymethod_wx);
		final LinearLayout paypalLayout = window.findViewById(R.id.paymethod_paypal);
		
		final LinearLayout unionpayLayout = window.findViewById(R.id.paymethod_unionpay);
		final LinearLayout yohntlpayLayout = window.findViewById(R.id.paymethod_yohntlpay);
		final LinearLayout shoppingpayLayout = window.findViewById(R.id.paymethod_shoppingpay);
		final LinearLayout jdpayLayout = window.findViewById(R.id.paymethod_jdpay);
		final LinearLayout qqpayLayout = window.findViewById(R.id.paymethod_qqpay);
		final LinearLayout otherpayLayout = window.findViewById(R.id.paymethod_otherpay);
		
		final LinearLayout gppayLayout = window.findViewById(R.id.paymethod_gppay);
		final LinearLayout roypayAliLayout = window.findViewById(R.id.roypay_paymethod_alipay);
		final LinearLayout roypayWxLayout = window.findViewById(R.id.roypay_paymethod_wx);
		final LinearLayout roypayAliSdkLayout = window.findViewById(R.id.roypay_paymethod_alipaysdk);
		TextView unionpayDiscountText = window.findViewById(R.id.paymethod_unionpaydiscount_text);
		
		// Only the text before the first comma is shown. A value without a comma is shown whole,
		// and an empty string yields one empty part, so index 0 always exists.
		String[] unionpayTitleParts = AppConfig.unionPayTitle.split(",");
		unionpayDiscountText.setText(unionpayTitleParts[0]);
		// Each method is hidden only when its AppConfig flag is exactly "0". Any other value,
		// including null, keeps the row visible. Hiding removes the row, its divider and its map
		// entry together, so the map holds exactly the visible methods.
		if ("0".equals(AppConfig.supportAliPay) )
		{
			alipayLayout.setVisibility(View.GONE);
			window.findViewById(R.id.ali_divider).setVisibility(View.GONE);
			payMethods.remove("aliradio");
		}
		if ("0".equals(AppConfig.supportWeixinPay))
		{
			wxLayout.setVisibility(View.GONE);
			window.findViewById(R.id.weixin_divider).setVisibility(View.GONE);
			payMethods.remove("wxradio");
		}
		if ("0".equals(AppConfig.supportPayPal))
		{
			paypalLayout.setVisibility(View.GONE);
			window.findViewById(R.id.paypal_divider).setVisibility(View.GONE);
			payMethods.remove("paypalradio");
		}

		if ("0".equals(AppConfig.supportUnionPay))
		{
			unionpayLayout.setVisibility(View.GONE);
			window.findViewById(R.id.unino_divider).setVisibility(View.GONE);
			payMethods.remove("unionpayradio");
		}
		if ("0".equals(AppConfig.supportYohntlPay))
		{
			yohntlpayLayout.setVisibility(View.GONE);
			window.findViewById(R.id.yohntl_divider).setVisibility(View.GONE);
			payMethods.remove("yohntlpayradio");
		}
		if ("0".equals(AppConfig.supportShoppingPay))
		{
			shoppingpayLayout.setVisibility(View.GONE);
			window.findViewById(R.id.shopping_divider).setVisibility(View.GONE);
			payMethods.remove("shoppingpayradio");
		}
		if ("0".equals(AppConfig.supportJdPay))
		{
			jdpayLayout.setVisibility(View.GONE);
			window.findViewById(R.id.jd_divider).setVisibility(View.GONE);
			payMethods.remove("jdpayradio");
		}
		if ("0".equals(AppConfig.supportQqPay))
		{
			qqpayLayout.setVisibility(View.GONE);
			window.findViewById(R.id.qq_divider).setVisibility(View.GONE);
			payMethods.remove("qqpayradio");
		}
		if ("0".equals(AppConfig.supportOtherPay))
		{
			otherpayLayout.setVisibility(View.GONE);
			window.findViewById(R.id.other_divider).setVisibility(View.GONE);
			payMethods.remove("otherpayradio");
		}
		
		
		if ("0".equals(AppConfig.supportRoyalPayAliPay))
		{
			roypayAliLayout.setVisibility(View.GONE);
			window.findViewById(R.id.roypay_ali_divider).setVisibility(View.GONE);
			payMethods.remove("roypayaliradio");
		}
		if ("0".equals(AppConfig.supportRoyalPayWechat))
		{
			roypayWxLayout.setVisibility(View.GONE);
			window.findViewById(R.id.roypay_weixin_divider).setVisibility(View.GONE);
			payMethods.remove("roypaywxradio");
		}
		if ("0".equals(AppConfig.supportRoyalPayAliSdkPay))
		{
			roypayAliSdkLayout.setVisibility(View.GONE);
			window.findViewById(R.id.roypay_alisdk_divider).setVisibility(View.GONE);
			payMethods.remove("roypayalisdkradio");
		}

		Log.d("VpnDialog","AppConfig.supportGooglePay:"+AppConfig.supportGooglePay+" plan:"+plan.googleSku);
		// Google Pay is also hidden when the plan has no Google SKU (null or empty), even if the
		// config flag allows it.
		if ("0".equals(AppConfig.supportGooglePay) || plan.googleSku==null || plan.googleSku.length()<=0)
		{
			gppayLayout.setVisibility(View.GONE);
			window.findViewById(R.id.gp_divider).setVisibility(View.GONE);
			payMethods.remove("gppayradio");
		}

		
		// preselect the first remaining pay method
		Iterator<String> itKey = payMethods.keySet().iterator();
		// Only the first key gets checked, then the loop breaks. With every method hidden, the map
		// is empty and nothing is preselected.
		while(itKey.hasNext()){
			payMethods.get(itKey.next()).setChecked(true);
			break;
		}
		  
		// keySet() is a live view of the map. Removals are already finished at this point, so the
		// listeners iterate only the visible methods.
		final Set<String> keys = payMethods.keySet();

		
		// Only one method can be selected at a time, and this is maintained by hand: each row
		// clears every visible radio, then checks its own. Hidden rows are GONE and receive no
		// clicks, so the get below never looks up a removed key.
		alipayLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				for (String key : keys) {
					payMethods.get(key).setChecked(false);
				}
				payMethods.get("aliradio").setChecked(true);
				
			}
				
			
	    });
		wxLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				for (String key : keys) {
					payMethods.get(key).setChecked(false);
				}
				payMethods.get("wxradio").setChecked(true);
				
			}
				
			
	    });
		paypalLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				for (String key : keys) {
					payMethods.get(key).setChecked(false);
				}
				payMethods.get("paypalradio").setChecked(true);
				
			}
				
			
	    });
		
		
		unionpayLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				for (String key : keys) {
					payMethods.get(key).setChecked(false);
				}
				payMethods.get("unionpayradio").setChecked(true);
				
			}
				
			
	    });
		yohntlpayLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				for (String key : keys) {
					payMethods.get(key).setChecked(false);
				}
				payMethods.get("yohntlpayradio").setChecked(true);
				
			}
				
			
	    });
		shoppingpayLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				for (String key : keys) {
					payMethods.get(key).setChecked(false);
				}
				payMethods.get("shoppingpayradio").setChecked(true);
				
			}
				
			
	    });
		jdpayLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				for (String key : keys) {
					payMethods.get(key).setChecked(false);
				}
				payMethods.get("jdpayradio").setChecked(true);
				
			}
				
			
	    });
		qqpayLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				for (String key : keys) {
					payMethods.get(key).setChecked(false);
				}
				payMethods.get("qqpayradio").setChecked(true);
				
			}
				
			
	    });
		otherpayLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				for (String key : keys) {
					payMethods.get(key).setChecked(false);
				}
				payMethods.get("otherpayradio").setChecked(true);
				
			}
				
			
	    });


		

	    roypayAliLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				for (String key : keys) {
					payMethods.get(key).setChecked(false);
				}
				payMethods.get("roypayaliradio").setChecked(true);
				
			}
				
			
	    });
		roypayWxLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				for (String key : keys) {
					payMethods.get(key).setChecked(false);
				}
				payMethods.get("roypaywxradio").setChecked(true);
				
			}
				
			
	    });
		roypayAliSdkLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				for (String key : keys) {
					payMethods.get(key).setChecked(false);
				}
				payMethods.get("roypayalisdkradio").setChecked(true);
				
			}
				
			
	    });

		gppayLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				for (String key : keys) {
					payMethods.get(key).setChecked(false);
				}
				payMethods.get("gppayradio").setChecked(true);
				
			}
				
			
	    });
		
		Button button = window.findViewById(R.id.choosepaydialog_ok);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The first checked radio, in this fixed order, sets msg.what. If none is checked,
				// for example because every method was hidden, what keeps obtainMessage's default
				// of 0 and the message is still sent.
				Message msg = handler.obtainMessage();
				if (alipayRadio.isChecked())
				{
					msg.what = 4;
				}
				else if (wxRadio.isChecked())
				{
					msg.what = 5;
				}
				else if (paypalRadio.isChecked())
				{
					msg.what = 6;
				}
				else if (unionpayRadio.isChecked())
				{
					msg.what = 7;
				}
				else if (yohntlpayRadio.isChecked())
				{
					msg.what = 8;
				}
				else if (shoppingpayRadio.isChecked())
				{
					msg.what = 9;
				}
				else if (jdpayRadio.isChecked())
				{
					msg.what = 18;
				}
				else if (qqpayRadio.isChecked())
				{
					msg.what = 19;
				}
				else if (otherpayRadio.isChecked())
				{
					msg.what = 20;
				}
				
				
				else if (roypayAliRadio.isChecked())
				{
					msg.what = 21;
				}
				else if (roypayWxRadio.isChecked())
				{
					msg.what = 22;
				}
				else if (roypayAliSdkRadio.isChecked())
				{
					msg.what = 23;
				}
				else if (gppayRadio.isChecked())
				{
					msg.what = 24;
				}
				// The message is sent before the dialog is dismissed. The handler must be
				// non-null.
				handler.sendMessage(msg);
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * Unlike showHtmlDialog, the title string goes into the layout's own title view rather than
	 * the dialog's title, and the button only closes the dialog.
	 */
	public static Dialog showTitledDialog(Context context, String title, String html)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.Dialog));
		final AlertDialog dialog = alert.create();
		if (!AppConfig.canShowDialog(context))
			return dialog;
		
		if (AppConfig.isDialogSuppressed())
			return dialog;
		
		dialog.show();
		Window window = dialog.getWindow();
		dialog.setCanceledOnTouchOutside(false);
		window.setContentView(R.layout.customdialog);
		TextView titleView = window.findViewById(R.id.customdialog_title);
		titleView.setText(title);
		TextView contentText = window.findViewById(R.id.customdialog_content);
		contentText.setText(Html.fromHtml(html));
		contentText.setMovementMethod(LinkMovementMethod.getInstance());
		View button = window.findViewById(R.id.customdialog_btn);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (dialog != null)
					dialog.dismiss();
			}
		});
		return dialog;
	}
	
	/**
	 * Same HTML dialog as showHtmlDialog. Tapping OK dismisses the dialog and, if a handler was
	 * given, sends it msgId as the message code.
	 */
	public static Dialog showMessageDialog(Context context, String title, String html, final Handler handler, final int msgId)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.Dialog));
		final AlertDialog dialog = alert.create();
		if (!AppConfig.canShowDialog(context))
			return dialog;
		
		if (AppConfig.isDialogSuppressed())
			return dialog;
		
		dialog.show();
		Window window = dialog.getWindow();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle(title);
		window.setContentView(R.layout.customdialog);
		TextView contentText = window.findViewById(R.id.customdialog_content);
		contentText.setText(Html.fromHtml(html));
		contentText.setMovementMethod(LinkMovementMethod.getInstance());
		View button = window.findViewById(R.id.customdialog_btn);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (dialog != null)
				{
					dialog.dismiss();
				}
				if (handler != null)
				{
					Message msg = handler.obtainMessage();
					msg.what = msgId;
					handler.sendMessage(msg);
				}
			}
		});
		return dialog;
	}
	
	/**
	 * Carries out one server-defined button action, then dismisses the dialog when one is given.
	 * Preconditions: ConnectFragment.instance must be set, because the pager is looked up through
	 * it. context must be an Activity, because it is cast before the switch, whatever the action.
	 */
	private void handleAlertAction(final Context context, Dialog dialog, int dialogAction, final String buttonUrl, 
			final String leftButtonUrl, final String rightButtonUrl, final Handler handler, final int msgId)
	{
		final MainViewPager vpPager = ConnectFragment.instance.getActivity().findViewById(R.id.maintab_viewpager);
		AppConfig.getSettings(context);
		Activity activity = ((Activity)context);
		switch (dialogAction)
		{
			// When a handler is present, it gets code 2 (not msgId) and decides what to do; the
			// pager is left alone. Without a handler, the same web-first recharge choice as in
			// showHtmlDialog applies.
			case 2:	// 充值
				if (handler != null)
				{
					Message msg = handler.obtainMessage();
					msg.what = 2;
					handler.sendMessage(msg);
				}
				else 
				{
					if (AccountState.isWebRechargeEnabled())
					{
						if (RechargeWebFragment.instance != null)
							RechargeWebFragment.instance.reloadRecharge();
						vpPager.setCurrentItem(1, false);
					}
					else if (AccountState.isNativeRechargeEnabled())
					{
						if (Maintab_recharge.instance != null)
							Maintab_recharge.instance.setNeedsReload(true);
						vpPager.setCurrentItem(1, false);
					}
				}
				break;
			// Jumps the main pager straight to page index 2 with no animation.
			case 3:
				vpPager.setCurrentItem(2, false);
				break;	
			case 4: // 启动浏览器
				// "no" serves as the empty marker for a URL. Each slot that is non-null and not
				// "no" opens its own ACTION_VIEW intent. Callers fill only one slot per button, so
				// normally one page opens.
				if (buttonUrl != null && !"no".equals(buttonUrl))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(buttonUrl));
					context.startActivity(intent);
				}
				if (leftButtonUrl != null && !"no".equals(leftButtonUrl))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(leftButtonUrl));
					context.startActivity(intent);
				}
				if (rightButtonUrl != null && !"no".equals(rightButtonUrl))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(rightButtonUrl));
					context.startActivity(intent);
				}
				break;
			case 5: // 启动会员信息
				// Request code 1 lets the calling Activity identify this result in
				// onActivityResult.
				Intent vipIntent = new Intent(activity,VipInfoActivity.class);
				activity.startActivityForResult(vipIntent, 1);
				break;
			case 6:
				Intent connectIntent = new Intent(context, ConnectActivity.class);
				// The page extra is set, and the activity started, only when AppConfig allows the
				// connect page; otherwise this action does nothing.
				if (AppConfig.canOpenConnectPage(context))
				{
					connectIntent.putExtra("page",1);
					activity.startActivity(connectIntent);
				}

				break;
			case 7: // 跳转到活动页
				context.startActivity(new Intent(context, RechargeActivitiesActivity.class));
				break;
			case 8:
				if (handler != null)
				{
					Message msg = handler.obtainMessage();
					msg.what = msgId;
					handler.sendMessage(msg);
				}
				break;
			case 9:
				// Picks the first non-null URL in the order button, left, right. For example, the
				// left button of a two-button dialog calls with (null, url, null), so its left URL
				// is used.
				String marketUrl = null;
				if (buttonUrl != null)
				{
					marketUrl = buttonUrl;
				}
				else if (leftButtonUrl != null)
				{
					marketUrl = leftButtonUrl;
				}
				else if (rightButtonUrl != null)
				{
					marketUrl = rightButtonUrl;
				}
				if (marketUrl != null)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
					// setPackage restricts the intent to the Play Store app. If that app is
					// missing, startActivity throws, the exception is swallowed, and the dialog is
					// still dismissed.
					intent.setPackage("com.android.vending");
					try
					{
						context.startActivity(intent);
					}
					catch (Exception e)
					{
					
					}
				}
				break;
			case 10: //进入VPN小助手页面
				context.startActivity(new Intent(context, VpnHelpActivity.class));
				break;
			case 11:
				// The SKU is read from the "account" preferences, and an empty default means none
				// is stored. The billing flow starts only when both the billing object and a
				// non-empty SKU exist.
				if (Maintab_recharge.googleBilling != null)
				{
					String recommend_google_sku = context.getSharedPreferences("account", Context.MODE_PRIVATE).getString("recommend_google_sku", "");
					Log.i("VpnDialog", "recommend_google_sku:" + recommend_google_sku);
					if (recommend_google_sku.length() > 0)
						Maintab_recharge.googleBilling.launchBillingFlow(recommend_google_sku);
				}
				else 
				{
					Log.i("VpnDialog", "Maintab_recharge.googleBilling is null");
				}
				break;
			// Unknown action codes do nothing, but still fall through to the dismiss below.
			default:
				break;
		}
		// dialog is null when this is called from handleDialogButton, where there is no UI to
		// close.
		if (dialog != null)
			dialog.dismiss();
	}
	
	
	/**
	 * Two-button dialog for notification permission. The left button opens notification settings;
	 * the right button cancels and tells PermissionHelper about the refusal. Only canShowDialog
	 * gates it.
	 */
	public static Dialog showNotificationPermissionDialog(final Context context)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.Dialog));
		final AlertDialog dialog = alert.create();
		if (!AppConfig.canShowDialog(context))
			return dialog;
		
		dialog.show();
		Window window = dialog.getWindow();
		dialog.setCanceledOnTouchOutside(false);
		window.setContentView(R.layout.updatedialog_two);
		TextView content = window.findViewById(R.id.updatedialog_two_content);
		TextView title = window.findViewById(R.id.updatedialog_two_title);
		ImageView image = window.findViewById(R.id.updatedialog_two_image);
		image.setImageResource(R.drawable.dialog_nomore_icon);
		title.setText(R.string.vpn_dialog_permissions_title);
		content.setMovementMethod(ScrollingMovementMethod.getInstance());
		content.setText(R.string.vpn_dialog_permissions_notification);
		content.setMovementMethod(LinkMovementMethod.getInstance());
		final TextView leftButton = window.findViewById(R.id.updatedialog_two_left_btn);
		leftButton.setText(R.string.vpn_dialog_permissions_setting);
		TextView rightButton = window.findViewById(R.id.updatedialog_two_right_btn);
		rightButton.setText(R.string.vpn_cancel);
		leftButton.setText(R.string.vpn_dialog_permissions_setting);
		leftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (dialog != null)
				{
					dialog.dismiss();
					// The static reference is cleared only inside the null check, while the
					// settings screen opens regardless.
					PermissionHelper.notificationDialog = null;
				}
				PermissionHelper.openNotificationSettings(context);
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancelling always clears PermissionHelper's reference before notifying it, so
				// the helper's cancel handler sees no open dialog.
				dialog.dismiss();
				PermissionHelper.notificationDialog = null;
				PermissionHelper.onNotificationDialogCanceled();
			}
		});
		return dialog;
	}

	/**
	 * Progress dialog handed to DownloadTask together with the download URL. If canShowDialog
	 * refuses, an unshown dialog is still returned and passed on.
	 */
	private static Dialog showDownloadingDialog(final Context context)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.Dialog));
		final AlertDialog dialog = alert.create();
		if (!AppConfig.canShowDialog(context))
			return dialog;
		
		dialog.show();
		Window window = dialog.getWindow();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle(R.string.update_downloading);
		window.setContentView(R.layout.progressdialog);
		return dialog;
	}

	/**
	 * type selects one of seven update layouts and button wirings. A null type becomes 0, so the
	 * dialog is shown with only its title and no custom layout. A non-numeric type makes parseInt
	 * throw after the dialog is already visible. handler must be non-null for types 3, 4 and 7.
	 */
	public Dialog showUpdateDialog(final Context context, final String title, String html, 
			String type, final String downloadUrl, final Handler handler, final String action)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.Dialog));
		final AlertDialog dialog = alert.create();
		if (!AppConfig.canShowDialog(context))
			return dialog;
		
		dialog.show();
		Window window = dialog.getWindow();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle(title);
		int updateType = 0;
		if (type != null)
			updateType = Integer.parseInt(type);
		switch (updateType)
		{
			case 1: // 1.升级提示 1按钮(关闭,按type=1)
				window.setContentView(R.layout.updatedialog_one);
				TextView content = window.findViewById(R.id.updatedialog_one_content);
				TextView titleView = window.findViewById(R.id.updatedialog_one_title);
				ImageView image = window.findViewById(R.id.updatedialog_one_image);
				// The icon loads from a bundled resource with both caches skipped and a fallback
				// icon on error. Types 6 and 7 below set no error image.
				Glide.with(context)
						.load(Integer.valueOf(R.drawable.dialog_update_icon))
						.diskCacheStrategy(DiskCacheStrategy.NONE)
						.placeholder(R.color.transparent)
						.error(R.drawable.dialog_newer_icon)
						.dontAnimate()
						.skipMemoryCache(true)
						.into(image);
				titleView.setText(title);
				content.setMovementMethod(ScrollingMovementMethod.getInstance());
				content.setText(Html.fromHtml(html));
				content.setMovementMethod(LinkMovementMethod.getInstance());
				TextView button = window.findViewById(R.id.updatedialog_one_btn);
				button.setText(R.string.vpn_update_iknow);
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
				break;
			case 2: // 2.升级提示 1按钮(下载,按type=2)
				window.setContentView(R.layout.updatedialog_one);
				TextView type2Content = window.findViewById(R.id.updatedialog_one_content);
				TextView type2TitleView = window.findViewById(R.id.updatedialog_one_title);
				ImageView type2Image = window.findViewById(R.id.updatedialog_one_image);
				Glide.with(context).load(Integer.valueOf(R.drawable.dialog_update_icon)).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent)
						.error(R.drawable.dialog_newer_icon).dontAnimate().skipMemoryCache(true).into(type2Image);
				type2TitleView.setText(title);
				type2Content.setMovementMethod(ScrollingMovementMethod.getInstance());
				type2Content.setText(Html.fromHtml(html));
				type2Content.setMovementMethod(LinkMovementMethod.getInstance());
				// This type's button keeps the layout's default text. Tapping it starts the
				// download behind a progress dialog, then closes this dialog.
				View type2Button = window.findViewById(R.id.updatedialog_one_btn);
				type2Button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Dialog d = showDownloadingDialog(context);
						new DownloadTask(d, downloadUrl, context);
						dialog.dismiss();
					}
				});
				break;
			case 3: // 3.升级提示 1按钮(业务,按type=3)
				window.setContentView(R.layout.updatedialog_one);
				TextView type3Content = window.findViewById(R.id.updatedialog_one_content);
				TextView type3TitleView = window.findViewById(R.id.updatedialog_one_title);
				ImageView type3Image = window.findViewById(R.id.updatedialog_one_image);
				Glide.with(context).load(Integer.valueOf(R.drawable.dialog_update_icon)).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent)
						.error(R.drawable.dialog_newer_icon).dontAnimate().skipMemoryCache(true).into(type3Image);
				type3TitleView.setText(title);
				type3Content.setMovementMethod(ScrollingMovementMethod.getInstance());
				type3Content.setText(Html.fromHtml(html));
				type3Content.setMovementMethod(LinkMovementMethod.getInstance());
				TextView type3Button = window.findViewById(R.id.updatedialog_one_btn);
				type3Button.setText(R.string.vpn_update_iknow);
				type3Button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Message.obtain() has no target yet; sendMessage attaches the handler.
						// Code 9 with action as obj is the same message that types 4 and 7 send
						// from their left button.
						Message msg = Message.obtain();
						msg.what = 9;
						msg.obj = action;
						handler.sendMessage(msg);
						dialog.dismiss();
					}
				});
				break;
			case 4: // 4.升级提示 2按钮(业务,按type=4)
				window.setContentView(R.layout.updatedialog_two);
				TextView type4Content = window.findViewById(R.id.updatedialog_two_content);
				TextView type4TitleView = window.findViewById(R.id.updatedialog_two_title);
				ImageView type4Image = window.findViewById(R.id.updatedialog_two_image);
				Glide.with(context).load(Integer.valueOf(R.drawable.dialog_update_icon)).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent)
						.error(R.drawable.dialog_newer_icon).dontAnimate().skipMemoryCache(true).into(type4Image);
				type4TitleView.setText(title);
				type4Content.setMovementMethod(ScrollingMovementMethod.getInstance());
				type4Content.setText(Html.fromHtml(html));
				type4Content.setMovementMethod(LinkMovementMethod.getInstance());
				View rightButton = window.findViewById(R.id.updatedialog_two_right_btn);
				View leftButton = window.findViewById(R.id.updatedialog_two_left_btn);
				// In this two-button layout, the right button downloads through DownloadTask and
				// the left button sends the action message.
				rightButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Dialog d = showDownloadingDialog(context);
						new DownloadTask(d, downloadUrl, context);
						dialog.dismiss();
					}
				});
				leftButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Message msg = Message.obtain();
						msg.what = 9;
						msg.obj = action;
						handler.sendMessage(msg);
						dialog.dismiss();
					}
				});
				break;
			case 5: // 5.升级提示 2按钮(升级,按type=5)
				window.setContentView(R.layout.updatedialog_two);
				TextView type5Content = window.findViewById(R.id.updatedialog_two_content);
				TextView type5TitleView = window.findViewById(R.id.updatedialog_two_title);
				ImageView type5Image = window.findViewById(R.id.updatedialog_two_image);
				Glide.with(context).load(Integer.valueOf(R.drawable.dialog_update_icon)).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent)
						.error(R.drawable.dialog_newer_icon).dontAnimate().skipMemoryCache(true).into(type5Image);
				type5TitleView.setText(title);
				type5Content.setMovementMethod(ScrollingMovementMethod.getInstance());
				type5Content.setText(Html.fromHtml(html));
				type5Content.setMovementMethod(LinkMovementMethod.getInstance());
				View type5RightButton = window.findViewById(R.id.updatedialog_two_right_btn);
				View type5LeftButton = window.findViewById(R.id.updatedialog_two_left_btn);
				type5RightButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// "http" also matches "https" URLs, which download inside the app. A
						// "market" URL opens in the Play Store, with failures swallowed. Any other
						// value, or null, just closes the dialog.
						if (downloadUrl != null && downloadUrl.startsWith("http"))
						{
							Dialog d = showDownloadingDialog(context);
							new DownloadTask(d, downloadUrl, context);
						}
						else if (downloadUrl != null && downloadUrl.startsWith("market"))
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
							intent.setPackage("com.android.vending");
							try
							{
								context.startActivity(intent);
							}
							catch (Exception e)
							{
							
							}
						}
						dialog.dismiss();
					}
				});
				type5LeftButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
				break;
			case 6: // 6.升级提示 1按钮(直接跳转到下载链接)(type=6)
				window.setContentView(R.layout.updatedialog_one);
				TextView type6Content = window.findViewById(R.id.updatedialog_one_content);
				TextView type6TitleView = window.findViewById(R.id.updatedialog_one_title);
				ImageView type6Image = window.findViewById(R.id.updatedialog_one_image);
				Glide.with(context).load(Integer.valueOf(R.drawable.dialog_update_icon)).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent)
						.dontAnimate().skipMemoryCache(true).into(type6Image);
				type6TitleView.setText(title);
				type6Content.setMovementMethod(ScrollingMovementMethod.getInstance());
				type6Content.setText(Html.fromHtml(html));
				type6Content.setMovementMethod(LinkMovementMethod.getInstance());
				View type6Button = window.findViewById(R.id.updatedialog_one_btn);
				type6Button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Opens downloadUrl in whatever app handles ACTION_VIEW instead of
						// downloading inside the app. A null URL only closes the dialog.
						if (downloadUrl != null)
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
							context.startActivity(intent);
						}
						dialog.dismiss();
					}
				});
				break;
			case 7: // 7.升级提示 2按钮(直接跳转到下载链接或业务,按type=7)
				window.setContentView(R.layout.updatedialog_two);
				TextView type7Content = window.findViewById(R.id.updatedialog_two_content);
				TextView type7TitleView = window.findViewById(R.id.updatedialog_two_title);
				ImageView type7Image = window.findViewById(R.id.updatedialog_two_image);
				Glide.with(context).load(Integer.valueOf(R.drawable.dialog_update_icon)).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent)
						.dontAnimate().skipMemoryCache(true).into(type7Image);
				type7TitleView.setText(title);
				type7Content.setMovementMethod(ScrollingMovementMethod.getInstance());
				type7Content.setText(Html.fromHtml(html));
				type7Content.setMovementMethod(LinkMovementMethod.getInstance());
				// rightButton and leftButton were declared in case 4. A switch shares one scope
				// across its cases, so they are reused here, and assigned fresh before use because
				// case 4's assignments never run on this path.
				rightButton = window.findViewById(R.id.updatedialog_two_right_btn);
				leftButton = window.findViewById(R.id.updatedialog_two_left_btn);
				rightButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (downloadUrl != null)
						{
							Uri uri = Uri.parse(downloadUrl);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							context.startActivity(intent);
						}
						dialog.dismiss();
					}
				});
				leftButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Message msg = Message.obtain();
						msg.what = 9;
						msg.obj = action;
						handler.sendMessage(msg);
						dialog.dismiss();
					}
				});
				break;
			default:
				break;
		}
		return dialog;
	}

	/**
	 * Builds a dialog from server JSON. Every key read below is required, and the dialog is shown
	 * before they are read; it is dismissed again when one is missing.
	 */
	public Dialog showAlertRichDialog(final Context context, JSONObject dialogJsonobj, 
			final Handler handler, final int msgId)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.AlertRichDialog));
		final AlertDialog dialog = alert.create();
		// A null object returns an unshown dialog before either gate is consulted.
		if (dialogJsonobj == null)
			return dialog;
		
		if (!AppConfig.canShowDialog(context))
			return dialog;
		
		if (AppConfig.isDialogSuppressed())
			return dialog;
		
		dialog.show();
		final Window window = dialog.getWindow();
		dialog.setCanceledOnTouchOutside(false);
		window.setContentView(R.layout.alertrichdialog);
		TextView title = window.findViewById(R.id.alertrichdialog_title);
		ImageView picView = window.findViewById(R.id.alertrichdialog_image);
		TextView content = window.findViewById(R.id.alertrichdialog_content);
		TextView oneButton = window.findViewById(R.id.alertrichdialog_one_btn);
		LinearLayout twoButton = window.findViewById(R.id.alertrichdialog_two_btn);
		TextView leftButton = window.findViewById(R.id.alertrichdialog_left_btn);
		TextView rightButton = window.findViewById(R.id.alertrichdialog_right_btn);
		
		ImageView closeButton = window.findViewById(R.id.alertrichdialog_close);
		
		// The close icon is wired before any JSON is read, so it closes the dialog whichever
		// button layout follows.
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (dialog != null)
					dialog.dismiss();
			}
		});
		
		try
		{
			// A missing or mistyped key throws JSONException before anything is filled in, and the
			// empty dialog is dismissed.
			try
			{
				String dialog_title = dialogJsonobj.getString("dialog_title");
				String dialog_pic_url = dialogJsonobj.getString("dialog_pic_url");
				String dialog_pic_name = dialogJsonobj.getString("dialog_pic_name");
				String dialog_content = dialogJsonobj.getString("dialog_content");
				int dialog_button_type = dialogJsonobj.getInt("dialog_button_type");
				String dialog_button_text = dialogJsonobj.getString("dialog_button_text");
				String dialog_left_button_text = dialogJsonobj.getString("dialog_left_button_text");
				String dialog_right_button_text = dialogJsonobj.getString("dialog_right_button_text");
				final String dialog_button_url = dialogJsonobj.getString("dialog_button_url");
				final String dialog_left_button_url = dialogJsonobj.getString("dialog_left_button_url");
				final String dialog_right_button_url = dialogJsonobj.getString("dialog_right_button_url");
				final int dialog_button_action = dialogJsonobj.getInt("dialog_button_action");
				final int dialog_left_button_action = dialogJsonobj.getInt("dialog_left_button_action");
				final int dialog_right_button_action = dialogJsonobj.getInt("dialog_right_button_action");
				// The value is discarded; reading it still makes a missing key throw, so it acts
				// as a required-key check.
				dialogJsonobj.getInt("dialog_backgroud_type");
				
				title.setText(dialog_title);
				String picFile = context.getFilesDir() + "/" + dialog_pic_name;
				// isInsideDir resolves the joined path, so a picture name that climbs out of the
				// files directory (for example "../x.png") gives a null URI and no local file is
				// loaded.
				Uri localPicUri = isInsideDir(context.getFilesDir(), new File(picFile)) ? Uri.fromFile(new File(picFile)) : null;
				// "no" means there is no remote picture. In that case the image comes from a
				// bundled drawable or from the local file.
				if (!"no".equals(dialog_pic_url))
				{
					Glide.with(context).load(dialog_pic_url).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent)
							.error(R.drawable.dialog_newer_icon).dontAnimate().skipMemoryCache(true).into(picView);
				}
				else if (dialog_pic_name != null && dialog_pic_name.contains("."))
				{
					// a bundled drawable named like the picture wins over the downloaded file
					String drawableName = dialog_pic_name.substring(0, dialog_pic_name.indexOf("."));
					// The drawable name is the text before the first dot: "banner.png" looks up
					// "banner". getIdentifier returns 0 when no such drawable exists, which falls
					// back to the local file.
					int imageRes = context.getResources().getIdentifier(drawableName, "drawable",
							context.getPackageName());
					if (imageRes != 0)
					{
						Glide.with(context).load(Integer.valueOf(imageRes)).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent)
								.error(R.drawable.dialog_newer_icon).dontAnimate().skipMemoryCache(true).into(picView);
					}
					else
					{
						Glide.with(context).load(localPicUri).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent)
								.error(R.drawable.dialog_newer_icon).dontAnimate().skipMemoryCache(true).into(picView);
					}
				}
				else
				{
					Glide.with(context).load(localPicUri).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent).error(R.drawable.dialog_newer_icon).dontAnimate().skipMemoryCache(true).into(picView);
				}
				
				// "no" hides the content view entirely, leaving no empty gap. Any other text is
				// rendered as HTML with tappable links.
				if (!"no".equals(dialog_content))
				{
					content.setText(Html.fromHtml(dialog_content));
					content.setMovementMethod(LinkMovementMethod.getInstance());
				}
				else
				{
					content.setVisibility(View.GONE);
				}
				// Button type 1 shows the single button and type 2 shows the pair. Any other value
				// leaves both areas as the layout defines them, with no listeners attached.
				if (dialog_button_type == 1)
				{
					oneButton.setVisibility(View.VISIBLE);
					twoButton.setVisibility(View.GONE);
					oneButton.setText(dialog_button_text);
					oneButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Each button passes its URL in its own slot: the single button in the
							// first, left in the second, right in the third. handleAlertAction's
							// URL actions read them in that slot order.
							handleAlertAction(context, dialog, dialog_button_action, dialog_button_url, null, null, handler, msgId);
                        }
                    });
                }
                else if (dialog_button_type == 2)
				{
					oneButton.setVisibility(View.GONE);
					twoButton.setVisibility(View.VISIBLE);
					leftButton.setText(dialog_left_button_text);
					rightButton.setText(dialog_right_button_text);
					leftButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							handleAlertAction(context, dialog, dialog_left_button_action, null, dialog_left_button_url, null, handler, msgId);
                        }
                    });
                    rightButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							handleAlertAction(context, dialog, dialog_right_button_action, null, null, dialog_right_button_url, handler, msgId);
                        }
                    });
                }
                dialog.show();
            }
            catch (JSONException e)
			{
				// Only JSON errors reach here; the dialog is dismissed so a half-filled dialog
				// never stays on screen.
				dialog.dismiss();
            }
        }
		catch (Exception e)
		{
			// Any other failure, such as a missing view in the layout, is logged, and the dialog
			// is left in whatever state it had reached.
			Log.e("VpnDialog", "showAlertRichDialog Exception.", e);
        }
		return dialog;
    }
	
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. Appending the separator
	 * stops a sibling such as "/data/files2/a" from matching base "/data/files". An IOException
	 * counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file)
	{
		try
		{
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Runs a single-button dialog's action with no dialog shown, and only when dialog_button_type
	 * is 1. Missing keys throw JSONException, which is ignored, so nothing happens. The same
	 * Activity and ConnectFragment preconditions as handleAlertAction apply.
	 */
	public void handleDialogButton(Context context, JSONObject dialogJsonobj,
			final Handler handler, final int msgId)
	{
        try
		{
            int dialog_button_type = dialogJsonobj.getInt("dialog_button_type");
            String dialog_button_url = dialogJsonobj.getString("dialog_button_url");
            final int dialog_button_action = dialogJsonobj.getInt("dialog_button_action");
            if (dialog_button_type == 1)
			{
            	handleAlertAction(context, null, dialog_button_action, dialog_button_url, null, null, handler, msgId);
            }
		}
		catch (JSONException e) {
		}
	}
}

/*
 * Drives MainActivity's recharge tab and the pay screens it starts under Robolectric, against a
 * BackendServer started fresh for each test, and checks both what the app shows and which orders
 * the server records. start() seeds a registered account and a stored session, and resets the
 * static config the app reads. A test then opens the tab, picks a method in the chooser dialog and
 * follows the hand-off: a started Intent, a WebView address, a toast, dialog text or an activity
 * result. Helpers share main, mainScreen and server, and open() must run before buy(). Web-tab
 * tests call the app through the JSON prompt bridge in page(), with PostingWebView recording
 * posted loads.
 */
package cc.rocket.kylin.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import cc.rocket.kylin.Backend;
import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AccountState;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.access.SessionHelper;
import cc.rocket.kylin.activities.JDPayActivity;
import cc.rocket.kylin.activities.MainActivity;
import cc.rocket.kylin.activities.OtherPayActivity;
import cc.rocket.kylin.activities.QQPayActivity;
import cc.rocket.kylin.activities.RechargeActivitiesActivity;
import cc.rocket.kylin.activities.RoyalAliPayActivity;
import cc.rocket.kylin.activities.ShoppingPayActivity;
import cc.rocket.kylin.activities.UnionPayActivity;
import cc.rocket.kylin.activities.VipInfoActivity;
import cc.rocket.kylin.activities.YohntlPayActivity;
import cc.rocket.kylin.activities.adapter.MainPagerAdapter;
import server.BackendServer;

/**
 * The recharge tab (MainActivity page 1) against the backend stand-in. buy() pays the first card,
 * plan 4 "VIP year offer" at 199.00 (Google SKU vip.year).
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeTabTest {

	/**
	 * PAID and UNPAID are the exact toast texts toasted() waits for after a settled or a failed
	 * payment; ALIPAY is the package name install() registers before the Alipay routes are tried.
	 */
	static final String PAID = "Payment received, thank you", UNPAID = "Payment failed", ALIPAY = "com.eg.android.AlipayGphone";
	/**
	 * The single Robolectric application; the tests seed its "account" preferences and its package
	 * manager.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private BackendServer server;
	private MainActivity main;
	/**
	 * Kept so stop() can take down the activity that startMain() built; it stays null in tests
	 * that never start MainActivity, since JUnit makes a new instance for each test.
	 */
	private ActivityController<MainActivity> mainScreen;

	@Before
	public void start() throws Exception {
		server = Backend.start();
		// Registers the account on this test's server so that later session and account calls for
		// the same username find it.
		Backend.post(server.baseUrl(), "register", "", "username", "fay", "password", "pw");
		// Writes the login the app reads when it starts: the registered flag, the username
		// registered above, a session id and firstfocuswebnavi false; commit() writes
		// synchronously, so the values are in place before any activity is built.
		app.getSharedPreferences("account", 0).edit().putBoolean("user_registered", true).putString("username", "fay")
				.putString("session_id", "s").putBoolean("firstfocuswebnavi", false).commit();
		// a new process
		AccountState.rechargeMode = "native";
		AppConfig.rechargeHidden = false;
		AppConfig.payMethodAvailable = true;
		// These statics live on across tests in one JVM, so each is reset to native mode, tab
		// shown, pay methods available and no billing client left in googleBilling.
		Maintab_recharge.googleBilling = null;
	}

	@After
	public void stop() {
		// Only an activity that startMain() built is taken down, in lifecycle order pause, stop,
		// destroy.
		if (mainScreen != null) {
			mainScreen.pause().stop().destroy(); // its tabs leave no listeners on the app's static state
		}
		server.stop();
	}

	private MainActivity startMain() {
		// setup() carries the activity through create, start and resume, so its tabs exist when
		// the helpers look them up.
		mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
		return mainScreen.get();
	}

	private void open() throws Exception {
		main = startMain();
		// The plan list comes from the server asynchronously, so the wait polls until the first
		// card's buy button exists; buy() depends on that button.
		main.findViewById(R.id.maintab_recharge).performClick();
		assertTrue(Backend.waitFor(() -> main.findViewById(R.id.rechargecard_button) != null));
	}

	/**
	 * chooserRow is the view id of a pay-method row in the chooser dialog; open() must have run
	 * first.
	 */
	private void buy(int chooserRow) {
		main.findViewById(R.id.rechargecard_button).performClick();
		// Assumes the buy click opened the chooser; with a single allowed method no chooser
		// appears (see onlyAlipayAllowedSkipsTheChooser), so that test clicks the button itself
		// instead of calling buy().
		Dialog chooser = ShadowDialog.getLatestDialog();
		chooser.findViewById(chooserRow).performClick();
		chooser.findViewById(R.id.choosepaydialog_ok).performClick();
		// Runs the main-looper tasks the confirm click posted, so the order request has started
		// before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The last entry in server.orders' iteration order, which these tests take as the order just
	 * placed; null when the server recorded none, which googlePlayWithoutAPurchaseFails asserts.
	 */
	private BackendServer.Order lastOrder() {
		BackendServer.Order last = null;
		for (BackendServer.Order o : server.orders.values()) {
			last = o;
		}
		return last;
	}

	private static boolean toasted(String text) throws Exception {
		// Polls until the newest toast has exactly this text; calling equals on the expected text
		// keeps the check false, rather than throwing, while no toast has been shown yet.
		return Backend.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String dialogText() {
		// findViewById returns null when the latest dialog has no customdialog_content view, and
		// this then returns null in place of text.
		TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.customdialog_content);
		return content == null ? null : content.getText().toString();
	}

	/**
	 * Registers a bare package so the app finds it installed; the PackageInfo is returned so
	 * installWeChat can add a signature and metadata to it.
	 */
	private PackageInfo install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
		return info;
	}

	/** WeChat as the open SDK checks it: its signing certificate, a pay-capable SDK level, its pay screen. */
	private void installWeChat() throws Exception {
		// The certificate value is read through reflection from the SDK's own class, so the
		// installed package carries exactly the signature that SDK holds.
		Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		cert.setAccessible(true);
		PackageInfo wx = install("com.tencent.mm");
		wx.signatures = new Signature[] { new Signature((String) cert.get(null)) };
		wx.applicationInfo.metaData = new Bundle();
		wx.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x27000D00);
		wx.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
		// Installs the package a second time, after the signature and the metadata have been set
		// on it.
		shadowOf(app.getPackageManager()).installPackage(wx);
	}

	/** Runs the screen the tab started until its WebView loads a page; that page's address. */
	private String pageOf(Class<? extends Activity> screen, int webView) throws Exception {
		// peekNextStartedActivity only looks and getNextStartedActivity takes the Intent off the
		// queue, so the wait peeks and the next line takes it.
		assertTrue(Backend.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// Robolectric records a started Intent but does not run it, so the test builds that screen
		// from the same Intent, extras included, and looks up its WebView.
		ShadowWebView web = shadowOf((WebView) Robolectric.buildActivity(screen, next).setup().get().findViewById(webView));
		assertTrue(Backend.waitFor(() -> web.getLastLoadedUrl() != null));
		return web.getLastLoadedUrl();
	}

	private void handedToWeChat(String method) throws Exception {
		assertTrue(Backend.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
		// Checks that the Intent goes to the WeChat package and carries a prepay id of "wx" plus
		// the order number, so order number 12 gives "wx12".
		Intent toWeChat = shadowOf(main).getNextStartedActivity();
		assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
		assertEquals(method, lastOrder().method);
		assertEquals("wx" + lastOrder().no, toWeChat.getStringExtra("_wxapi_payreq_prepayid"));
	}

	/** PayPal's screen, started for the last order, answers with a proof of payment in the given state. */
	private void payPal(String state) throws Exception {
		// PayPal's screen is started for a result, so this reads the for-result queue instead of
		// the plain started-activity queue.
		assertTrue(Backend.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
		Intent toPayPal = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(PaymentActivity.class.getName(), toPayPal.getComponent().getClassName());
		assertEquals("PayPal", lastOrder().method);
		// ProofOfPayment and PaymentConfirmation are built through their declared constructors
		// with setAccessible; the confirmation wraps the same PayPalPayment the app put in the
		// Intent, along with the given state and the payment id "PAY-1" that tests add to
		// settledPayments.
		Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
		Constructor<PaymentConfirmation> confirm = PaymentConfirmation.class.getDeclaredConstructor(String.class, PayPalPayment.class, ProofOfPayment.class);
		proof.setAccessible(true);
		confirm.setAccessible(true);
		PayPalPayment payment = toPayPal.getParcelableExtra("com.paypal.android.sdk.payment");
		// receiveResult hands RESULT_OK and the confirmation to MainActivity's result handling, as
		// the PayPal screen would when it closes.
		shadowOf(main).receiveResult(toPayPal, Activity.RESULT_OK, new Intent().putExtra("com.paypal.android.sdk.paymentConfirmation",
				confirm.newInstance("mock", payment, proof.newInstance(state, "PAY-1", "2024-01-01T00:00:00Z", "sale", "T-1"))));
	}

	/** A call the page makes through window.HostApp, as the injected script hands it to the app. */
	private static void page(WebView web, String method, Object... args) throws Exception {
		// The call goes as a JSON object with bridge, method and args, sent as the prompt message;
		// the varargs become the args array, so page(web, "toast", "Hello") sends args ["Hello"].
		String call = new JSONObject().put("bridge", "HostApp").put("method", method).put("args", new JSONArray(args)).toString();
		// assertTrue requires the chrome client to claim the prompt; the JsPromptResult's callback
		// does nothing, and the looper is idled next so that the work the call posts runs first.
		assertTrue(shadowOf(web).getWebChromeClient().onJsPrompt(web, "", call, "", new JsPromptResult(r -> { })));
		ShadowLooper.idleMainLooper();
	}

	/** Robolectric's WebView records loadUrl only; this records postUrl's address the same way. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		@Implementation
		protected void postUrl(String url, byte[] postData) {
			// Posted data is dropped and only the address is recorded, so getLastLoadedUrl returns
			// the address of a postUrl call.
			loadUrl(url);
		}
	}

	@Test
	public void planListLoadsAndTheErrorHintRetries() throws Exception {
		// The "down/" path makes the plan-list request fail, so the error hint appears; the server
		// address is restored before the hint is clicked, so the retry succeeds.
		AppConfig.serverUrl = server.baseUrl() + "down/";
		main = startMain();
		TextView hint = main.findViewById(R.id.vpnrecharge_error_hint);
		assertTrue(Backend.waitFor(() -> main.getString(R.string.vpn_rechargelist_failed).equals(hint.getText().toString())));
		AppConfig.serverUrl = server.baseUrl();
		hint.performClick();
		assertTrue(Backend.waitFor(() -> main.findViewById(R.id.rechargecard_button) != null));
		assertEquals(View.VISIBLE, main.findViewById(R.id.rechargecard_layout).getVisibility());
		// The loaded list gives four cards, and the plan title shown is that of the first card.
		assertEquals(4, ((ViewPager) main.findViewById(R.id.rechargecard_viewpager)).getAdapter().getCount());
		assertEquals("Offer", ((TextView) main.findViewById(R.id.rechargecard_plan_title_tv)).getText().toString());
	}

	@Test
	public void planCardsShowNamePriceAndHotMark() throws Exception {
		open();
		// Card 0 is the VIP year offer and card 2 is the plan priced 80.00; only the first has its
		// hot mark visible.
		View offer = Maintab_recharge.instance.planFragments.get(0).getView(), quarter = Maintab_recharge.instance.planFragments.get(2).getView();
		assertEquals("VIP year offer", ((TextView) offer.findViewById(R.id.rechargecard_maintitle)).getText().toString());
		assertEquals("VIP year offer", ((TextView) offer.findViewById(R.id.rechargecard_subtitle)).getText().toString());
		assertEquals("\uffe5199.00", ((TextView) offer.findViewById(R.id.rechargecard_button)).getText().toString());
		assertEquals(View.VISIBLE, offer.findViewById(R.id.rechargecard_hot).getVisibility());
		assertEquals("\uffe580.00", ((TextView) quarter.findViewById(R.id.rechargecard_button)).getText().toString());
		assertTrue(quarter.findViewById(R.id.rechargecard_hot).getVisibility() != View.VISIBLE);
	}

	@Test
	public void chooserShowsOnlyTheMethodsTheServerAllows() throws Exception {
		// A setting of "0" turns a method off; those rows become GONE, while rows whose setting
		// was left alone stay VISIBLE.
		server.paySettings.put("supportpaypal", "0");
		server.paySettings.put("supportqqpay", "0");
		open();
		main.findViewById(R.id.rechargecard_button).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		assertEquals("199.00\u5143", ((TextView) chooser.findViewById(R.id.choosepaydialog_price)).getText().toString());
		assertEquals(View.GONE, chooser.findViewById(R.id.paymethod_paypal).getVisibility());
		assertEquals(View.GONE, chooser.findViewById(R.id.paymethod_qqpay).getVisibility());
		assertEquals(View.VISIBLE, chooser.findViewById(R.id.paymethod_alipay).getVisibility());
		assertEquals(View.VISIBLE, chooser.findViewById(R.id.paymethod_gppay).getVisibility());
	}

	@Test
	public void alipayOrdersAndTheUnpaidSdkAnswerFails() throws Exception {
		// Installing the Alipay package lets this route be taken; the order is on the server with
		// method "Alipay" even though the answer is UNPAID.
		install(ALIPAY);
		open();
		buy(R.id.paymethod_alipay);
		assertTrue(toasted(UNPAID));
		assertEquals("Alipay", lastOrder().method);
	}

	@Test
	public void weChatOrdersAndHandsThePrepayIdToWeChat() throws Exception {
		installWeChat();
		open();
		buy(R.id.paymethod_wx);
		handedToWeChat("WeChat Pay");
	}

	@Test
	public void payPalOrdersAndItsVerifiedPaymentPays() throws Exception {
		open();
		// PAY-1 is marked settled before buying, so the server's check of the proof's payment id
		// succeeds and the order is marked paid.
		server.settledPayments.add("PAY-1");
		buy(R.id.paymethod_paypal);
		payPal("approved");
		assertTrue(toasted(PAID));
		assertTrue(lastOrder().paid);
	}

	@Test
	public void unionPayOpensTheTransferPageWithPriceAndDiscount() throws Exception {
		open();
		buy(R.id.paymethod_unionpay);
		// Peeks without taking the Intent, so that pageOf can still take it from the queue and
		// build the screen.
		Intent next = shadowOf(main).peekNextStartedActivity();
		assertEquals("199.00", next.getStringExtra("price"));
		// No order is checked here; the transfer page gets the price and a discount of 0.95 as
		// string extras.
		assertEquals("0.95", next.getStringExtra("discount"));
		assertEquals(server.baseUrl() + "page", pageOf(UnionPayActivity.class, R.id.vpn_unionpay_webview));
	}

	@Test
	public void yohntlOrdersAndLoadsItsPayUrl() throws Exception {
		// This route is tried with only the WeChat package installed; its page address carries the
		// order number.
		install("com.tencent.mm");
		open();
		buy(R.id.paymethod_yohntlpay);
		String url = pageOf(YohntlPayActivity.class, R.id.vpn_yohntlpay_webview);
		assertEquals("Yohntl", lastOrder().method);
		assertEquals(server.baseUrl() + "page?order=" + lastOrder().no, url);
	}

	@Test
	public void shoppingOrdersAndShowsItsPayCode() throws Exception {
		open();
		buy(R.id.paymethod_shoppingpay);
		String url = pageOf(ShoppingPayActivity.class, R.id.vpn_shoppingpay_webview);
		assertEquals("Shopping", lastOrder().method);
		// Only the prefix up to "&size=" is pinned, so the size value may vary.
		assertTrue(url.startsWith(server.baseUrl() + "page?order=" + lastOrder().no + "&size="));
	}

	@Test
	public void jdOrdersAndLoadsItsPayUrl() throws Exception {
		open();
		buy(R.id.paymethod_jdpay);
		String url = pageOf(JDPayActivity.class, R.id.vpn_jdpay_webview);
		assertEquals("JD Pay", lastOrder().method);
		assertEquals(server.baseUrl() + "page?order=" + lastOrder().no, url);
	}

	@Test
	public void qqOrdersAndLoadsItsPayUrl() throws Exception {
		install("com.tencent.mobileqq");
		open();
		buy(R.id.paymethod_qqpay);
		String url = pageOf(QQPayActivity.class, R.id.vpn_qqpay_webview);
		assertEquals("QQ Wallet", lastOrder().method);
		assertEquals(server.baseUrl() + "page?order=" + lastOrder().no, url);
	}

	/** The loaded pay page hands off to an app the phone does not have: the page stays, without a crash. */
	private void handOffToAMissingApp(Class<? extends Activity> screen, int webView) throws Exception {
		// Builds the pay screen directly with the offer's plan extras (id 4, price 199.00); the
		// extra key "plantpe" is used as the screen reads it.
		Intent plan = new Intent(app, screen).putExtra("plantpe", 1).putExtra("id", 4).putExtra("name", "VIP year offer").putExtra("price", "199.00");
		Activity pay = Robolectric.buildActivity(screen, plan).setup().get();
		WebView web = pay.findViewById(webView);
		assertTrue(Backend.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null));
		// A true return means the client handled the mqqwallet address itself; with
		// checkActivities(true), starting an Intent that no installed activity resolves throws, so
		// the page stays open only if that case is caught.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mqqwallet://pay?order=1"));
		assertFalse(pay.isFinishing());
	}

	@Test
	public void qqAndJdPagesHandingOffToAMissingAppStay() throws Exception {
		// Makes Robolectric throw ActivityNotFoundException for Intents that no installed activity
		// can resolve.
		shadowOf(app).checkActivities(true);
		handOffToAMissingApp(QQPayActivity.class, R.id.vpn_qqpay_webview);
		handOffToAMissingApp(JDPayActivity.class, R.id.vpn_jdpay_webview);
	}

	@Test
	public void otherPayOpensTheBrowserAtTheServersPayPage() throws Exception {
		open();
		buy(R.id.paymethod_otherpay);
		// OtherPayActivity is built from the started Intent; it must send the browser to the
		// server's pay page, with the plan type, the plan id and the username in the query, and
		// then finish.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(OtherPayActivity.class.getName(), next.getComponent().getClassName());
		Activity other = Robolectric.buildActivity(OtherPayActivity.class, next).setup().get();
		Intent browser = shadowOf(other).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString(), browser.getDataString().startsWith(server.baseUrl() + "page?plantype=1&id=4&"));
		assertTrue(browser.getDataString().contains("username=fay"));
		assertTrue(other.isFinishing());
	}

	@Test
	public void royalAlipayScreenOrdersAndClosesOnTheUnpaidAnswer() throws Exception {
		install(ALIPAY);
		open();
		buy(R.id.roypay_paymethod_alipay);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(RoyalAliPayActivity.class.getName(), next.getComponent().getClassName());
		// The royal Alipay route first starts its own screen, and building it places the order;
		// the screen finishes once the UNPAID answer has been toasted.
		Activity royal = Robolectric.buildActivity(RoyalAliPayActivity.class, next).setup().get();
		assertTrue(toasted(UNPAID));
		assertEquals("Alipay (Royal)", lastOrder().method);
		assertTrue(royal.isFinishing());
	}

	@Test
	public void royalWeChatOrdersAndHandsThePayParamsToWeChat() throws Exception {
		installWeChat();
		open();
		buy(R.id.roypay_paymethod_wx);
		handedToWeChat("WeChat Pay (Royal)");
	}

	@Test
	public void royalAlipaySdkOrdersAndTheUnpaidSdkAnswerFails() throws Exception {
		install(ALIPAY);
		open();
		buy(R.id.roypay_paymethod_alipaysdk);
		assertTrue(toasted(UNPAID));
		assertEquals("Alipay (Royal)", lastOrder().method);
	}

	@Test
	public void googlePlayPurchaseIsVerifiedAndPays() throws Exception {
		open();
		// Queues a purchase of the vip.year product with token tok-1, and tok-1 is marked settled
		// so the server's verification succeeds.
		BillingClient.addTestPurchase(new Purchase("{\"productId\":\"vip.year\",\"purchaseToken\":\"tok-1\",\"orderId\":\"GPA.1\"}", ""));
		server.settledPayments.add("tok-1");
		buy(R.id.paymethod_gppay);
		assertTrue(toasted(PAID));
		assertEquals("Google Play", lastOrder().method);
		assertTrue(lastOrder().paid);
	}

	@Test
	public void googlePlayWithoutAPurchaseFails() throws Exception {
		open();
		// With no purchase queued the payment fails, and no order is recorded at all.
		buy(R.id.paymethod_gppay);
		assertTrue(toasted(UNPAID));
		assertNull(lastOrder());
	}

	@Test
	public void payPalVerificationOfAnUnapprovedPaymentFailsWithTheServersMessage() throws Exception {
		open();
		buy(R.id.paymethod_paypal);
		// The "created" state is not approved; the server's rejection text is shown in the dialog
		// and the order stays unpaid.
		payPal("created");
		assertTrue(Backend.waitFor(() -> "The payment was not approved".equals(dialogText())));
		assertFalse(lastOrder().paid);
	}

	@Test
	public void onlyAlipayAllowedSkipsTheChooser() throws Exception {
		// Every support* key except supportalipay is set to "0", so Alipay is the only allowed
		// method.
		server.paySettings.replaceAll((k, v) -> k.startsWith("support") && !k.equals("supportalipay") ? "0" : v);
		install(ALIPAY);
		open();
		main.findViewById(R.id.rechargecard_button).performClick();
		assertTrue(toasted(UNPAID));
		// The latest dialog has no confirm button, which shows that the chooser never opened.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.choosepaydialog_ok));
		assertEquals("Alipay", lastOrder().method);
	}

	@Test
	public void withNoPayMethodTheTabAndTheBuyButtonSaySo() throws Exception {
		server.paySettings.replaceAll((k, v) -> k.startsWith("support") ? "0" : v);
		main = startMain();
		// Waits for the app itself to clear payMethodAvailable after reading the settings, and for
		// the card to be shown.
		assertTrue(Backend.waitFor(() -> !AppConfig.payMethodAvailable && main.findViewById(R.id.rechargecard_button) != null));
		main.findViewById(R.id.maintab_recharge).performClick();
		assertEquals(main.getString(R.string.vpn_nopaymethod_title), dialogText());
		main.findViewById(R.id.rechargecard_button).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("No payment method is available right now", dialogText());
	}

	@Test
	public void badgeShowsANewHintUntilTheTabIsSeen() throws Exception {
		app.getSharedPreferences("account", 0).edit().putString("rechargehintid", "3").commit();
		new SessionHelper(app).refreshSession();
		// The stored hint id is "3" and the session answer is "4,1"; its first field, "4", differs
		// from the stored id, so the badge shows.
		assertTrue(Backend.waitFor(() -> "4,1".equals(AppConfig.rechargeHint)));
		main = startMain();
		View tab = main.findViewById(R.id.maintab_recharge);
		// badgeVisible is a field of the tab view that is read through ReflectionHelpers; seeing
		// the tab clears it and stores "4" as the last hint seen.
		assertTrue(Backend.waitFor(() -> ReflectionHelpers.<Boolean>getField(tab, "badgeVisible")));
		tab.performClick();
		assertFalse(ReflectionHelpers.<Boolean>getField(tab, "badgeVisible"));
		assertEquals("4", app.getSharedPreferences("account", 0).getString("rechargehintid", ""));
	}

	@Test
	public void sessionAnswerChoosesAndHidesTheRechargeTab() throws Exception {
		server.rechargeMode = "web";
		new SessionHelper(app).refreshSession();
		assertTrue(Backend.waitFor(() -> AccountState.isWebRechargeEnabled()));
		// MainPagerAdapter is built with null, and only getItem(1) is called on it; that call
		// picks the fragment class from the current recharge mode.
		assertTrue(new MainPagerAdapter(null).getItem(1) instanceof RechargeWebFragment);
		server.rechargeMode = "native";
		server.rechargeHidden = true;
		new SessionHelper(app).refreshSession();
		assertTrue(Backend.waitFor(() -> AccountState.isNativeRechargeEnabled()));
		assertTrue(new MainPagerAdapter(null).getItem(1) instanceof Maintab_recharge);
		main = startMain();
		// Hidden mode still keeps the native fragment in the pager, but the tab button is GONE.
		assertEquals(View.GONE, main.findViewById(R.id.maintab_recharge).getVisibility());
	}

	/** The session answer asks for the web recharge tab, which the next start shows. */
	private void askForTheWebTab() throws Exception {
		server.rechargeMode = "web";
		new SessionHelper(app).refreshSession();
		// The session answer has been stored before the static mode is reset in the line below.
		assertTrue(Backend.waitFor(() -> AccountState.isWebRechargeEnabled()));
		AccountState.rechargeMode = "native"; // the next start is a new process: the stored answer decides
	}

	private WebView openWebTab() {
		main = startMain();
		main.findViewById(R.id.maintab_recharge).performClick();
		// Returns null when the tab shown is not the web one, so askForTheWebTab must run first.
		return main.findViewById(R.id.recharge_webview);
	}

	@Test
	@Config(shadows = PostingWebView.class)
	public void webTabPostsForThePageAndThePageReachesTheApp() throws Exception {
		askForTheWebTab();
		install(ALIPAY);
		WebView web = openWebTab();
		// The tab's first load is a POST to getRechargeList, which PostingWebView records as a
		// loaded address.
		assertEquals(server.baseUrl() + "getRechargeList", shadowOf(web).getLastLoadedUrl());
		page(web, "getPayConfig", "Not paid&Paid&&&&wx1&Bank,0.95&&pp&&&6.5&&&&&&0");
		page(web, "alert", "VIP month: 25.00");
		assertEquals("VIP month: 25.00", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		page(web, "toast", "Hello");
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
		// The toast expected next is "Not paid", the first &-separated field sent in getPayConfig,
		// in place of UNPAID; a first argument of 4 ends in an Alipay order here, and 6 ends in a
		// PayPal one in the next test.
		page(web, "pay", 4, 0, 1, "VIP month", "30.00", 1, "25.00");
		assertTrue(toasted("Not paid"));
		assertEquals("Alipay", lastOrder().method);
	}

	@Test
	@Config(shadows = PostingWebView.class)
	public void webTabPayPalIsVerifiedOrFailsAndTheVipGuideStillReturnsToTheTab() throws Exception {
		askForTheWebTab();
		WebView web = openWebTab();
		// The account's expiry is read before paying, so the paid order can be shown to have
		// changed it.
		String expiry = Backend.post(server.baseUrl(), "getAccountInfo", "fay").getString("timeplanstoptime");
		server.settledPayments.add("PAY-1");
		page(web, "pay", 6, 0, 1, "VIP month", "30.00", 1, "25.00");
		payPal("approved");
		assertTrue(toasted(PAID));
		assertTrue(lastOrder().paid);
		assertNotEquals(expiry, Backend.post(server.baseUrl(), "getAccountInfo", "fay").getString("timeplanstoptime"));
		page(web, "pay", 6, 0, 1, "VIP month", "30.00", 1, "25.00");
		assertTrue(Backend.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
		// A cancelled PayPal result with no data is a failed payment, which is toasted as UNPAID.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(toasted(UNPAID));
		int toasts = ShadowToast.shownToastCount();
		// The pager is moved off the recharge page so that the guide's result can be seen bringing
		// it back to page 1.
		main.findViewById(R.id.maintab_connect).performClick();
		Intent guide = new Intent(main, VipInfoActivity.class);
		main.startActivityForResult(guide, 1);
		// The VIP guide returns RESULT_OK with a MainActivity Intent; the pager must be back at
		// page 1, with no further toast shown.
		shadowOf(main).receiveResult(guide, Activity.RESULT_OK, new Intent(main, MainActivity.class));
		assertEquals(1, ((ViewPager) main.findViewById(R.id.maintab_viewpager)).getCurrentItem());
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	/** How the page's WebView answers a certificate error on url that the stand-in serves. */
	private static String sslAnswer(WebView web, String url) throws Exception {
		// A one-slot array gives the anonymous handler a slot it can write, since local variables
		// it captures must be effectively final.
		String[] given = new String[1];
		SslErrorHandler answer = new SslErrorHandler() {
			@Override
			public void proceed() {
				given[0] = "proceed";
			}

			@Override
			public void cancel() {
				given[0] = "cancel";
			}
		};
		// Calls the page's WebViewClient with an untrusted-certificate error on the given address,
		// and waits until the client has either proceeded or cancelled.
		shadowOf(web).getWebViewClient().onReceivedSslError(web, answer, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "a", "", ""), url));
		assertTrue(Backend.waitFor(() -> given[0] != null));
		return given[0];
	}

	@Test
	@Config(shadows = PostingWebView.class)
	public void unionPayAndWebTabPagesCancelACertificateError() throws Exception {
		// The UnionPay screen is built directly with the extras it reads, so no order is placed.
		Activity union = Robolectric.buildActivity(UnionPayActivity.class, new Intent().putExtra("price", "199.00").putExtra("discount", "0.95")).setup().get();
		assertEquals("cancel", sslAnswer(union.findViewById(R.id.vpn_unionpay_webview), server.baseUrl() + "page"));
		askForTheWebTab();
		assertEquals("cancel", sslAnswer(openWebTab(), server.baseUrl() + "getRechargeList"));
	}

	@Test
	@Config(shadows = PostingWebView.class)
	public void webTabWithoutASessionShowsTheRetryHint() throws Exception {
		askForTheWebTab();
		// Removing session_id leaves the web tab without a session, so it shows its failure hint
		// in place of the page.
		app.getSharedPreferences("account", 0).edit().remove("session_id").commit();
		WebView web = openWebTab();
		TextView hint = main.findViewById(R.id.vpnrecharge_web_error_hint);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals(main.getString(R.string.vpn_rechargeweb_failed), hint.getText().toString());
		// The test never refreshes the session itself, so this wait shows the app storing a new
		// session id, and the retry below needs that id.
		assertTrue(Backend.waitFor(() -> !app.getSharedPreferences("account", 0).getString("session_id", "").isEmpty()));
		hint.performClick();
		assertEquals(View.GONE, hint.getVisibility());
		// The retry hides the hint and posts for the plan list again.
		assertEquals(server.baseUrl() + "getRechargeList", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void activitiesPageLoadsTheServersListAndThePageClosesIt() throws Exception {
		Activity page = Robolectric.buildActivity(RechargeActivitiesActivity.class).setup().get();
		WebView web = page.findViewById(R.id.vpn_recharge_webview);
		assertEquals(server.baseUrl() + "getRechargeList", shadowOf(web).getLastLoadedUrl());
		// The page's goBack bridge call finishes the activity.
		page(web, "goBack");
		assertTrue(page.isFinishing());
	}
}

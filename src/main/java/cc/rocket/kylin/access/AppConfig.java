/*
 * Mostly static fields that the whole app reads and writes, so every value here is shared across
 * the process and lasts only as long as it. prepare must run at start-up to restore the stored
 * recharge mode and a usable executor. getUserDeviceInfo builds the device object, and
 * buildRequestParams wraps it into every request body. The check methods answer yes or no without
 * throwing.
 */
package cc.rocket.kylin.access;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import cc.rocket.kylin.R;
import cc.rocket.kylin.core.VpnStatus;
import cc.rocket.kylin.views.DialogFactory;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings and shared state: the backend address and key, the switches and texts the
 * server's answers set, and the checks and request bodies every screen uses.
 */
public class AppConfig {

	public static final String PACKAGE_NAME = "cc.rocket.kylin";
	public static final String DOWNLOAD_URL = "https://play.google.com/store/apps/details?id=" + PACKAGE_NAME;
	private static final String DEFAULT_SERVER_URL = "http://127.0.0.1:18080/";
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
	private static final int CONNECT_TIMEOUT = 3000;

	// Base URL of the backend, ending in "/"; the register answer's session_url replaces it.
	public static String serverUrl = System.getProperty("kylin.server.url", DEFAULT_SERVER_URL);
	// Key of the CryptoHelper values exchanged with the backend.
	public static String key = System.getProperty("kylin.key", "kylin-dev-key");

	/**
	 * A cached pool grows with demand and reuses idle threads; prepare replaces it once it has
	 * been shut down, because a shut-down pool refuses new tasks.
	 */
	public static ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * The shared loading dialog that isLoadingVisible checks, so screens do not stack a second one
	 * on top of it.
	 */
	public static Dialog loadingDialog;

	// Tunnel state shared with the connect screen.
	public static int ssServerPort = 443;
	public static boolean stoppedByUser;
	public static String obfsMethodMd5;
	public static String shareText = DOWNLOAD_URL;
	public static String contentHintDisplay;

	// Recharge switches, set from the session answer (SessionHelper); until then a usable tab.
	public static boolean payMethodAvailable = true;
	public static boolean rechargeEnabled = true;
	public static boolean rechargeHidden = false;
	// "<id>,<state>" of the recharge badge.
	public static String rechargeHint = "0,0";

	// Written from the plan list (Maintab_recharge.parsePlans): "0" hides a method.
	public static String supportAliPay, supportWeixinPay, supportPayPal, supportUnionPay, supportYohntlPay,
			supportShoppingPay, supportJdPay, supportQqPay, supportOtherPay, supportRoyalPayAliPay,
			supportRoyalPayWechat, supportRoyalPayAliSdkPay, supportGooglePay;
	public static String paySuccessText = "支付成功";
	public static String payFailedText = "支付失败";
	public static String payTimeoutMessage = "支付超时，请重试";
	// "shown text,discount"
	public static String unionPayTitle;
	public static String unionPayUrl, otherPayUrl, payPalClientId, gpWeixinAppId, noGpWeixinAppId, noPayMethodAlert;
	public static String payPalEnvironment = "sandbox";

	// Written from the web page's pay configuration (WebPayBridge.getPayConfig).
	public static String privateKey, publicKey, md5Key, appId, discountConfig, prepayId, paypalSecret,
			paypalExtra, paypalRate, unionPayNumber, unionPayExtraNumber, unionPayLastNumber,
			unionPayPassword, unionPayExtraPassword, payTestType;

	/**
	 * A null URL falls back to the same property or default as the initial value, so this method
	 * never sets serverUrl to null.
	 */
	public static void setServerUrl(String url, Context context) {
		serverUrl = url != null ? url : System.getProperty("kylin.server.url", DEFAULT_SERVER_URL);
	}

	// The register request to the alternative URL carries that URL itself: no state to hold.
	public static void beginSession(Context context) {
	}

	public static void endSession(Context context) {
	}

	/**
	 * The same "account" file that prepare and SessionHelper open by name; renaming it only here
	 * would split the stored values.
	 */
	public static SharedPreferences getSettings(Context context) {
		return context.getSharedPreferences("account", Context.MODE_PRIVATE);
	}

	// The start-up checks all ask the server.
	public static boolean isReady(Context context) {
		return isNetworkAvailable(context);
	}

	public static void prepare(Context context) {
		// Reports made later without a context then name this screen.
		ErrorReporter.currentContext = context;
		// the recharge tab the last session answer asked for, before the pager builds it
		String rechargeMode = context.getSharedPreferences("account", Context.MODE_PRIVATE).getString("rechargemode", "");
		// An empty value means no session answer was stored yet, or it had no mode, so the current
		// mode stays.
		if (!rechargeMode.isEmpty()) {
			AccountState.rechargeMode = rechargeMode;
		}
		if (executor.isShutdown()) {
			executor = Executors.newCachedThreadPool();
		}
	}

	// First-run registration: the server creates the account; the handler gets 8 or 2.
	public static void initAccount(Activity activity, boolean showDialog, Handler handler) {
		new AccountManager(activity).register("", "", showDialog, handler);
	}

	public static void handleRequestFailure(Context context) {
		if (context == null) {
			return;
		}
		// With a working network the message points the user at the server; without one, at the
		// connection.
		DialogFactory.showCustomDialog(context, R.string.vpn_hint,
				isNetworkAvailable(context) ? R.string.vpn_server_error : R.string.vpn_check_network);
	}

	// No custom scheme is configured: the HTTP clients use their default registry.
	public static boolean hasCustomScheme() {
		return false;
	}

	public static SchemeRegistry getSchemeRegistry(Context context) {
		SchemeRegistry registry = new SchemeRegistry();
		// Plain sockets for http on port 80, and the default SSL factory for https on port 443.
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return registry;
	}

	// The "userdeviceinfo" object every request carries.
	public static JSONObject getUserDeviceInfo(Context context) {
		JSONObject info = new JSONObject();
		try {
			// With a null context the username is empty, deviceid and appversion are left out, and
			// getChannel catches its own exception and yields "official".
			info.put("username", context == null ? "" : getSettings(context).getString("username", ""));
			info.put("channel", getChannel(context));
			info.put("model", Build.MODEL);
			info.put("osversion", Build.VERSION.RELEASE);
			info.put("language", Locale.getDefault().toString());
			info.put("packagename", PACKAGE_NAME);
			if (context != null) {
				info.put("deviceid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
				info.put("appversion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			}
		} catch (JSONException | PackageManager.NameNotFoundException e) {
			ErrorReporter.report(context, 153);
		}
		return info;
	}

	// The request body: {"userdeviceinfo": {...}}, to which callers add their fields.
	public static JSONObject buildRequestParams(Context context) {
		JSONObject params = new JSONObject();
		try {
			params.put("userdeviceinfo", getUserDeviceInfo(context));
		} catch (JSONException e) {
			ErrorReporter.report(context, 153);
		}
		return params;
	}

	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and a missing active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isValidEmail(String text) {
		return text != null && EMAIL.matcher(text).matches();
	}

	// A live Activity: dialogs may be shown on it and dismissed from it.
	public static boolean isContextAlive(Context context) {
		// Application and service contexts are not Activities, so they always count as not alive
		// for dialogs.
		if (!(context instanceof Activity)) {
			return false;
		}
		Activity activity = (Activity) context;
		return !activity.isFinishing() && !activity.isDestroyed();
	}

	public static boolean canShowDialog(Context context) {
		return isContextAlive(context);
	}

	public static boolean isDialogSuppressed() {
		return false;
	}

	// The server list needs the network.
	public static boolean canOpenConnectPage(Context context) {
		return isNetworkAvailable(context);
	}

	public static boolean isLoadingVisible() {
		// Only the dialog stored in loadingDialog counts; a dialog a screen keeps in its own field
		// is not seen.
		return loadingDialog != null && loadingDialog.isShowing();
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isVpnConnected() {
		// Only a full connection counts; any connecting or waiting level reads as false.
		return VpnStatus.getConnectionLevel() == VpnStatus.ConnectionLevel.LEVEL_CONNECTED;
	}

	// A TCP connection to host:port opens within the timeout.
	public static boolean isReachable(String host, String port) {
		// try-with-resources closes the socket whether or not the connect succeeds. The call
		// blocks its thread for up to the timeout, and longer if the host name must first be
		// resolved.
		try (Socket socket = new Socket()) {
			// The port is trimmed first, so " 443 " works. A null or non-numeric port throws
			// inside the try and gives false, just like a refused connection.
			socket.connect(new InetSocketAddress(host, Integer.parseInt(port.trim())), CONNECT_TIMEOUT);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// Both are "yyyy-MM-dd HH:mm:ss"; true when candidate is later than base.
	public static boolean isNewer(String base, String candidate) {
		// A new format is made per call because SimpleDateFormat keeps parse state and cannot be
		// shared between threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		try {
			// after is strict, so equal times give false; a null or unparseable string also gives
			// false.
			return format.parse(candidate).after(format.parse(base));
		} catch (ParseException | NullPointerException e) {
			return false;
		}
	}

	// From the manifest's <meta-data android:name="channel">.
	public static String getChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Missing meta-data, a missing key or any exception all fall through to the default
			// channel.
			if (info.metaData != null && info.metaData.getString("channel") != null) {
				return info.metaData.getString("channel");
			}
		} catch (Exception e) {
		}
		return "official";
	}

	// Rating is offered in the store the app came from.
	public static boolean isScoreEnabled(Context context) {
		// A case-sensitive substring test: any channel name that contains the word in lower case
		// qualifies.
		return getChannel(context).contains("google");
	}

	// A new version shows the guide again.
	public static String getFirstInKeySuffix(Context context) {
		try {
			// The version code makes the key differ per build: code 12 gives "_12", so a key
			// stored under an older version no longer reads as seen.
			return "_" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return "_0";
		}
	}
}

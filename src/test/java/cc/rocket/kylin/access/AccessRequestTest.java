package cc.rocket.kylin.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cc.rocket.kylin.Backend;
import cc.rocket.kylin.core.CryptoHelper;
import server.BackendServer;

/** AccessRequest against the backend stand-in, as the record and account screens call it. */
@RunWith(RobolectricTestRunner.class)
public class AccessRequestTest {

	private final List<Message> messages = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(Message.obtain(msg));
		}
	};
	private BackendServer server;
	private Context context;

	@Before
	public void start() throws Exception {
		server = new BackendServer();
		AppConfig.serverUrl = "http://127.0.0.1:" + server.start(0) + "/";
		Backend.post(AppConfig.serverUrl, "register", "", "username", "fay", "password", "pw");
		context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("account", Context.MODE_PRIVATE).edit()
				.putBoolean("user_registered", true).putString("username", "fay").commit();
	}

	@After
	public void stop() {
		server.stop();
	}

	private Message next() throws InterruptedException {
		for (int i = 0; i < 1000 && messages.isEmpty(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		return messages.remove(0);
	}

	@Test
	public void recordsListAnOrderOnlyOnceItsPaymentIsVerified() throws Exception {
		new AccessRequest(context).fetchRecords(handler, true);
		Message empty = next();
		assertEquals(1, empty.what);
		assertEquals(0, ((JSONArray) empty.obj).length());

		Backend.payPal(AppConfig.serverUrl, "fay", "approved");
		new AccessRequest(context).fetchRecords(handler, true);
		Message loaded = next();
		assertEquals(1, loaded.what);
		assertEquals("VIP month", ((JSONArray) loaded.obj).getJSONObject(0).getString("planname"));
	}

	@Test
	public void accountInfoReachesEitherListenerMethod() throws Exception {
		final List<JSONObject> shown = new ArrayList<>();
		new AccessRequest(context).fetchAccountInfo(new AccessRequest.AccountListener() {
			@Override
			public void showAccountInfo(JSONObject info) {
				shown.add(info);
			}
		});
		new AccessRequest(context).queryAccount(new AccessRequest.AccountListener() {
			@Override
			public void onAccountInfo(JSONObject info) {
				shown.add(info);
			}
		});
		for (int i = 0; i < 1000 && shown.size() < 2; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals("1024MB", shown.get(0).getString("remainedtraffic"));
		assertEquals("1024MB", shown.get(1).getString("remainedtraffic"));
	}

	@Test
	public void sessionRefreshKeepsTheEncryptedUrlAndTheSettings() throws Exception {
		String base = AppConfig.serverUrl;
		AppConfig.serverUrl = base.replace("127.0.0.1", "localhost");
		new SessionHelper(context).refreshSession();
		SharedPreferences prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
		for (int i = 0; i < 1000 && !prefs.contains("session_id"); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals(base, CryptoHelper.decrypt(AppConfig.key, prefs.getString("session_id", "")));
		assertEquals(base, AppConfig.serverUrl);
		assertEquals("native", prefs.getString("rechargemode", ""));
		assertTrue(prefs.getBoolean("paymethodavailable", false));
	}

	@Test
	public void anUnknownAccountGetsTheFailureCodeWhilePlansNeedNone() throws Exception {
		context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("username", "nobody").commit();
		new AccessRequest(context).fetchRecords(handler, true);
		assertEquals(2, next().what);
		new AccessRequest(context).requestRechargePlans(handler);
		Message plans = next();
		assertEquals(17, plans.what);
		assertEquals(4, ((JSONObject) plans.obj).getJSONArray("planarray").length() + ((JSONObject) plans.obj).getJSONArray("planarraydiscount").length());
	}
}

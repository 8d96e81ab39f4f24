package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cc.rocket.kylin.core.CryptoHelper;

/** The stand-in's own rules, over HTTP. */
public class BackendServerTest {

	private BackendServer server;
	private String base;

	/** Posts {"userdeviceinfo": {"username": user}, key: value...} to base + name. */
	public static JSONObject post(String base, String name, String user, Object... fields) throws Exception {
		JSONObject body = new JSONObject().put("userdeviceinfo", new JSONObject().put("username", user));
		for (int i = 0; i < fields.length; i += 2) {
			body.put((String) fields[i], fields[i + 1]);
		}
		HttpURLConnection c = (HttpURLConnection) new URL(base + name).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Creates a PayPal order for plan 1 and verifies it with the given payment state. */
	public static JSONObject payPal(String base, String user, String state) throws Exception {
		String no = post(base, "createPayPalOrder", user, "total_fee", "25.00", "order", new JSONObject().put("id", 1))
				.getString("outtradeno");
		return post(base, "payPalVerify", user, "outtradeno", no, "response", new JSONObject().put("id", "PAY-" + no).put("state", state));
	}

	private JSONObject call(String name, String user, Object... fields) throws Exception {
		return post(base, name, user, fields);
	}

	@Before
	public void start() throws Exception {
		server = new BackendServer();
		base = "http://127.0.0.1:" + server.start(0) + "/";
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void registerCreatesOrLogsInAndRefusesAWrongPassword() throws Exception {
		JSONObject created = call("register", "", "username", "ann", "password", "pw1");
		assertTrue(created.getBoolean("result"));
		assertEquals(base, CryptoHelper.decrypt("kylin-dev-key", created.getString("session_url")));
		assertTrue(call("register", "", "username", "ann", "password", "pw1").getBoolean("result"));
		JSONObject wrong = call("register", "", "username", "ann", "password", "pw2");
		assertFalse(wrong.getBoolean("result"));
		assertEquals("failed", wrong.getString("error_message"));

		assertTrue(call("updatepassword", null, "username", "ann", "password", "pw2").getBoolean("result"));
		assertFalse(call("register", "", "username", "ann", "password", "pw1").getBoolean("result"));
		assertFalse(call("bindemail", null, "username", "ann", "email", "not-an-address").getBoolean("result"));
		assertTrue(call("bindemail", null, "username", "ann", "email", "ann@example.com").getBoolean("result"));
		JSONObject general = call("getGeneral", "ann");
		assertEquals("1", general.getString("emailvalidate"));
		assertEquals("ann@example.com", general.getString("emailusername"));
		assertEquals("ann", call("register", "", "username", "ann@example.com", "password", "pw2").getString("username"));

		JSONObject first = call("register", "unknown");
		assertTrue(first.getString("username").startsWith("user"));
		assertTrue(call("register", "", "username", first.getString("username"), "password", first.getString("password"))
				.getBoolean("result"));
	}

	@Test
	public void anOrderIsPaidOnlyWhenItsPaymentIsVerified() throws Exception {
		call("register", "", "username", "bob", "password", "pw");
		assertFalse(call("createPayPalOrder", "bob", "total_fee", "30.00", "order", new JSONObject().put("id", 1)).getBoolean("result"));
		assertFalse(payPal(base, "bob", "created").getBoolean("result"));
		assertEquals(0, call("getRechargeRecords", "bob").getJSONArray("records").length());
		assertEquals("1024MB", call("getAccountInfo", "bob").getString("remainedtraffic"));

		assertTrue(payPal(base, "bob", "approved").getBoolean("result"));
		JSONObject record = call("getRechargeRecords", "bob").getJSONArray("records").getJSONObject(0);
		assertEquals("VIP month", record.getString("planname"));
		assertEquals("PayPal", record.getString("rechargetype"));
		JSONObject info = call("getAccountInfo", "bob");
		assertEquals(BackendServer.UNLIMITED, info.getString("remainedtraffic"));
		assertEquals("30", info.getString("daydifference"));

		String no = call("createQQOrder", "bob", "order", new JSONObject().put("id", 3)).getString("outtradeno");
		JSONObject again = new JSONObject().put("id", "PAY-1").put("state", "approved");
		assertFalse(call("payPalVerify", "bob", "outtradeno", no, "response", again).getBoolean("result"));
		assertEquals(1, call("getRechargeRecords", "bob").getJSONArray("records").length());

		assertTrue(call("verifyGooglePayOrder", "bob", "gpPaytoken", "t1", "gpPayproductId", "traffic.10g").getBoolean("verifyResult"));
		assertFalse(call("verifyGooglePayOrder", "bob", "gpPaytoken", "t1", "gpPayproductId", "traffic.10g").getBoolean("verifyResult"));
	}

	@Test
	public void preauthHandsOutTheChosenGroupWhoseRemoteAnswers() throws Exception {
		call("register", "", "username", "cid", "password", "pw");
		JSONObject config = call("preauth3", "cid", "openvpninfo", new JSONObject().put("dispatch_id", 2))
				.getJSONObject("vpnconfigdispatch");
		assertEquals(2, config.getInt("groupid"));
		assertEquals("127.0.0.1", config.getString("vpn_server_address"));
		try (Socket s = new Socket("127.0.0.1", Integer.parseInt(config.getString("vpn_server_port")))) {
			s.getOutputStream().write("hello\n".getBytes(StandardCharsets.UTF_8));
			assertEquals('h', s.getInputStream().read());
		}

		JSONObject vip = call("preauth3", "cid", "openvpninfo", new JSONObject().put("dispatch_id", 4));
		assertEquals("ERROR_INVALIDE", vip.getString("message_code"));
		assertFalse(vip.has("vpnconfigdispatch"));
		assertEquals("ERROR_USER", call("preauth3", "nobody").getString("message_code"));
	}

	@Test
	public void feedbackRepliesAreUnreadUntilTheCaseIsOpened() throws Exception {
		call("register", "", "username", "dee", "password", "pw");
		call("register", "", "username", "eve", "password", "pw");
		int caseId = call("submitFeedback2", "dee", "message", "cannot connect").getInt("caseid");
		assertEquals(String.valueOf(caseId), call("getUserFeedbackUnReaded", "dee").getString("unreaded_caseids"));
		assertEquals(2, call("getUserFeedbackDetail", "dee", "caseid", caseId).getJSONArray("feedbackdetail").length());
		assertEquals("", call("getUserFeedbackUnReaded", "dee").getString("unreaded_caseids"));
		assertFalse(call("deleteFeedback", "eve", "caseid", caseId).getBoolean("result"));
		assertTrue(call("deleteFeedback", "dee", "caseid", caseId).getBoolean("result"));
		assertEquals(0, call("getUserFeedback", "dee").getJSONArray("feedback").length());
	}
}

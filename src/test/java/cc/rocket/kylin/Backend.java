/*
 * Gives tests a running BackendServer on a free loopback port with AppConfig.serverUrl pointing at
 * it, a bounded wait loop that pumps the Robolectric main looper, and a helper that posts JSON to
 * the server directly. Tests call start first, drive the app, and use waitFor while the app's
 * callbacks arrive on the looper. post and payPal set up server state without going through the
 * app.
 */
package cc.rocket.kylin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import cc.rocket.kylin.access.AppConfig;
import server.BackendServer;

/**
 * Test support: the backend stand-in on a free loopback port with AppConfig pointed at it, and a
 * bounded wait that runs the main looper while the stand-in answers.
 */
public final class Backend {

	private Backend() {
	}

	public static BackendServer start() throws Exception {
		BackendServer server = new BackendServer();
		// Port 0 lets the server pick a free port, whose number the call returns; the app's
		// requests then go there.
		AppConfig.serverUrl = "http://127.0.0.1:" + server.start(0) + "/";
		return server;
	}

	/** Idles the main looper until done holds or ten seconds pass; returns done's last answer. */
	public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about ten seconds, idling the looper so that posted
		// callbacks run.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// One last idle runs callbacks queued during the final sleep before done is checked again.
		ShadowLooper.idleMainLooper();
		return done.getAsBoolean();
	}

	/** Sets up the stand-in's state: posts {"userdeviceinfo": {"username": user}, key: value...} to base + name. */
	public static JSONObject post(String base, String name, String user, Object... fields) throws Exception {
		JSONObject body = new JSONObject().put("userdeviceinfo", new JSONObject().put("username", user));
		// Fields are read as key and value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2) {
			body.put((String) fields[i], fields[i + 1]);
		}
		HttpURLConnection c = (HttpURLConnection) new URL(base + name).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Error statuses are read from the error stream, so a JSON error body is still returned to
		// the caller.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Pays plan 1 by PayPal: creates the order, settles its payment on the stand-in and verifies it. */
	public static JSONObject payPal(BackendServer server, String user) throws Exception {
		// The outtradeno in the create answer ties the later verify call to this order.
		String no = post(server.baseUrl(), "createPayPalOrder", user, "total_fee", "25.00", "order", new JSONObject().put("id", 1))
				.getString("outtradeno");
		// The payment id is marked settled before the verify call so that the server finds it
		// there.
		server.settledPayments.add("PAY-" + no);
		return post(server.baseUrl(), "payPalVerify", user, "outtradeno", no, "response",
				new JSONObject().put("id", "PAY-" + no).put("state", "approved"));
	}
}

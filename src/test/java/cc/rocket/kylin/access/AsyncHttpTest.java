/*
 * Runs a JSON POST through android-async-http against a local com.sun HttpServer that echoes the
 * posted username. The test pumps the main looper until the handler's onSuccess runs, then checks
 * the echo, that the callback ran on the main looper, and the Content-Type the server received.
 * The atomic references carry values between the server thread, the client's threads and the test.
 */
package cc.rocket.kylin.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The app's HTTP path: a JSON POST through android-async-http, answered on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class AsyncHttpTest {

	@Test
	public void jsonPostReachesServerAndAnswersOnMainLooper() throws Exception {
		final AtomicReference<String> contentType = new AtomicReference<>();
		// Port 0 picks a free port; the URL is built from the bound address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/getGeneral", exchange -> {
			contentType.set(exchange.getRequestHeaders().getFirst("Content-Type"));
			byte[] answer;
			try {
				// The request body must be JSON with a username, or the getString call fails.
				JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				answer = new JSONObject().put("result", true).put("echo", body.getString("username"))
						.toString().getBytes(StandardCharsets.UTF_8);
			} catch (org.json.JSONException e) {
				// The exchange handler may only throw IOException, so the checked JSONException is
				// wrapped.
				throw new java.io.IOException(e);
			}
			// The exact length is sent because the answer is fully built beforehand.
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		try {
			final AtomicReference<JSONObject> response = new AtomicReference<>();
			final AtomicReference<Boolean> onMain = new AtomicReference<>();
			AsyncHttpClient client = new AsyncHttpClient();
			// A 5 s client timeout stays under the 10 s wait below.
			client.setTimeout(5000);
			client.post(RuntimeEnvironment.getApplication(),
					"http://127.0.0.1:" + server.getAddress().getPort() + "/getGeneral",
					new StringEntity(new JSONObject().put("username", "alice").toString()), "application/json",
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
							// Records whether the callback ran on the main looper, the thread the
							// app's UI handlers rely on.
							onMain.set(Looper.myLooper() == Looper.getMainLooper());
							response.set(json);
						}
					});
			long deadline = System.currentTimeMillis() + 10000;
			while (response.get() == null && System.currentTimeMillis() < deadline) {
				// The response is delivered through the main looper, so it must be idled or
				// onSuccess never runs.
				ShadowLooper.idleMainLooper();
				Thread.sleep(10);
			}
			// If the deadline passed, response is null and this line throws, failing the test.
			assertEquals("alice", response.get().getString("echo"));
			assertTrue(onMain.get());
			// startsWith allows a charset suffix after the media type.
			assertTrue(contentType.get().startsWith("application/json"));
		} finally {
			// Stopping with no delay frees the port even when an assertion failed.
			server.stop(0);
		}
	}
}

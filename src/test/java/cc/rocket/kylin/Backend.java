package cc.rocket.kylin;

import java.util.function.BooleanSupplier;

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
		AppConfig.serverUrl = "http://127.0.0.1:" + server.start(0) + "/";
		return server;
	}

	/** Idles the main looper until done holds or ten seconds pass; returns done's last answer. */
	public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
		return done.getAsBoolean();
	}
}

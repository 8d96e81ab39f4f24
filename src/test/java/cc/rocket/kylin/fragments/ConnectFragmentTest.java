/*
 * Exercises MainActivity's Connect tab end to end under Robolectric, against a BackendServer
 * started fresh for each test. Taps are followed into LaunchVPN, OpenVPNService, the server list
 * in ConnectActivity, the help screen and the update download. A test seeds the "account"
 * preferences, opens the activity and waits for a session id. It then clicks views while polling
 * label text, started intents and VpnStatus through Backend.waitFor. Started intents are read from
 * Robolectric's shadow queues, so the helpers drain those queues to find the one of a wanted
 * class. tearDown destroys the service and activity, resets VpnUtils and stops the server, so no
 * tunnel or server outlives its test.
 */
package cc.rocket.kylin.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import cc.rocket.kylin.Backend;
import cc.rocket.kylin.LaunchVPN;
import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.activities.ConnectActivity;
import cc.rocket.kylin.activities.MainActivity;
import cc.rocket.kylin.activities.VpnHelpActivity;
import cc.rocket.kylin.core.OpenVPNService;
import cc.rocket.kylin.core.VpnManager;
import cc.rocket.kylin.core.VpnStatus;
import cc.rocket.kylin.database.PingStore;
import cc.rocket.kylin.core.VpnUtils;
import cc.rocket.kylin.ping.PingTarget;
import server.BackendServer;

/** The Connect tab in MainActivity against the backend stand-in, followed into the VPN core. */
@RunWith(RobolectricTestRunner.class)
public class ConnectFragmentTest {
	/**
	 * Shared by all helpers; the application context is the one the app's services and preferences
	 * use.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The preferences the app reads for the user name, password, registration flag and session id.
	 * Tests write them directly to start as a registered or unregistered user.
	 */
	private final SharedPreferences account = app.getSharedPreferences("account", Context.MODE_PRIVATE);
	private BackendServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private ServiceController<OpenVPNService> vpn;
	/**
	 * The tab's state and action labels. They are looked up again whenever the tab's view is
	 * rebuilt.
	 */
	private TextView status, action;
	/**
	 * Written from inside started's polling lambda, which cannot assign a local variable.
	 */
	private Intent next;
	private ActivityController<ConnectActivity> list;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
		// A returning user: the first start would open the news tab.
		account.edit().putBoolean("firstfocuswebnavi", false).commit();
	}

	@After
	public void tearDown() {
		// vpn and controller stay null in tests that never opened the activity or launched the
		// service.
		if (vpn != null) {
			vpn.destroy();
		}
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		VpnUtils.reset();
		server.stop();
	}

	private void register(String user) throws Exception {
		// The backend learns the user first. The preference flags then make the app start as that
		// registered user with the same password.
		Backend.post(AppConfig.serverUrl, "register", "", "username", user, "password", "pw");
		account.edit().putBoolean("user_registered", true).putString("username", user).putString("password", "pw").commit();
	}

	/** Starts the app on the Connect tab and waits for its session. */
	private void open() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		status = main.findViewById(R.id.connect_state_textview);
		action = main.findViewById(R.id.connect_action_textview);
		// open returns only after the app has stored session_id, so every later tap runs with a
		// session.
		assertTrue(Backend.waitFor(() -> account.contains("session_id")));
	}

	/** Waits for the next activity (started from main) or service (from the app) of class cls. */
	private Intent started(boolean service, Class<?> cls) throws Exception {
		// Each poll drains the shadow queue of services started from app, or of activities started
		// from main, until an intent's component class matches cls. Non-matching intents ahead of
		// it are consumed and lost. If none arrives before waitFor gives up, next stays null and
		// null is returned.
		next = null;
		Backend.waitFor(() -> {
			// next == null is tested first, so draining stops at the first match and later intents
			// stay queued.
			for (Intent i; next == null && (i = service ? shadowOf(app).getNextStartedService() : shadowOf(main).getNextStartedActivity()) != null;) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					next = i;
				}
			}
			return next != null;
		});
		return next;
	}

	/**
	 * Taps connect; the user gives the VPN consent when it is asked for. The server list's earlier
	 * request is dropped first, so only the consent request, which comes from another thread, is
	 * answered.
	 */
	private void tapConnect() throws Exception {
		// VpnService.prepare returns an intent while consent is still pending. asked records
		// whether this tap will trigger a consent request.
		boolean asked = VpnService.prepare(app) != null;
		// Empties the earlier for-result starts, so the one awaited below can only be the consent
		// request.
		while (shadowOf(main).getNextStartedActivityForResult() != null) {
			// not the consent
		}
		main.findViewById(R.id.connect_state_success).performClick();
		if (asked) {
			assertTrue(Backend.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
			// With the prepare result set to null, later prepare calls report consent as already
			// given, which matches the RESULT_OK delivered next.
			ShadowVpnService.setPrepareResult(null);
			shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		}
	}

	/** Follows the app from LaunchVPN into the VPN service. */
	private void launch() throws Exception {
		// LaunchVPN is built from the intent that main started. Service starts are then read until
		// one whose action is not STOP_SERVICE, because a stop request can be queued ahead of the
		// real start.
		Robolectric.buildActivity(LaunchVPN.class, started(false, LaunchVPN.class)).create();
		Intent start;
		do {
			start = started(true, OpenVPNService.class);
		} while ("STOP_SERVICE".equals(start.getAction()));
		// Creates the service from that intent and runs its start command with start id 1. Later
		// stop intents reuse this controller with id 2.
		vpn = Robolectric.buildService(OpenVPNService.class, start).create().startCommand(0, 1);
	}

	private boolean shows(int text) throws Exception {
		// True once the state label reads the given string resource. False if it never does within
		// waitFor.
		return Backend.waitFor(() -> status.getText().toString().equals(main.getString(text)));
	}

	private boolean connectedTo(String name) throws Exception {
		// All three must hold together: the label shows the server name, the action label is gone,
		// and VpnStatus reports the VPN active.
		return Backend.waitFor(() -> status.getText().toString().equals(name) && action.getVisibility() == View.GONE && VpnStatus.isVPNActive());
	}

	private void connect(String name) throws Exception {
		tapConnect();
		launch();
		assertTrue(connectedTo(name));
	}

	@Test
	public void tapConnectAsksConsentRegistersAndConnects() throws Exception {
		open();
		// Before any registration, the action label invites the user to register.
		assertEquals(main.getString(R.string.vpn_action_click_register), action.getText().toString());
		// No register call precedes this. The test expects the tap itself to register a user,
		// store the flags, connect, and make the server count one connection for that user.
		connect("Tokyo");
		String user = account.getString("username", "");
		assertTrue(account.getBoolean("user_registered", false));
		assertTrue(Backend.waitFor(() -> server.connections(user) == 1));
	}

	@Test
	public void tapWhileConnectedDisconnects() throws Exception {
		register("ada");
		open();
		connect("Tokyo");
		// A second tap on the same view while connected starts a disconnect. The stop intent it
		// queues is delivered to the running service with start id 2.
		main.findViewById(R.id.connect_state_success).performClick();
		assertEquals(main.getString(R.string.vpn_state_disconnecting), action.getText().toString());
		vpn.withIntent(started(true, OpenVPNService.class)).startCommand(0, 2);
		assertTrue(shows(R.string.vpn_state_disconnected));
		assertEquals(main.getString(R.string.vpn_action_click_connect), action.getText().toString());
		assertFalse(VpnStatus.isVPNActive());
	}

	@Test
	public void offlineTapShowsTheNetworkHint() throws Exception {
		register("ada");
		open();
		// With no active network info the app sees no network, so the tap must show the
		// check-network dialog and never start the consent activity.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.findViewById(R.id.connect_state_success).performClick();
		TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.customdialog_content);
		assertEquals(main.getString(R.string.vpn_check_network), content.getText().toString());
		assertEquals(null, shadowOf(main).peekNextStartedActivityForResult());
	}

	@Test
	public void aFailingOrUnreachableServerEndsNotConnected() throws Exception {
		register("ada");
		open();
		String base = AppConfig.serverUrl;
		// Appending gone/ sends requests to a path the backend does not serve. The tap must show
		// the server-error dialog and leave the connect button visible.
		AppConfig.serverUrl = base + "gone/";
		tapConnect();
		assertTrue(Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null));
		TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.customdialog_content);
		assertEquals(main.getString(R.string.vpn_server_error), content.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.connect_state_success).getVisibility());

		AppConfig.serverUrl = base;
		// Second attempt with the URL restored. The server is stopped after LaunchVPN is requested
		// but before it runs, so the service start is expected to end disconnected and not active.
		tapConnect();
		Intent launch = started(false, LaunchVPN.class);
		server.stop();
		Robolectric.buildActivity(LaunchVPN.class, launch).create();
		vpn = Robolectric.buildService(OpenVPNService.class, started(true, OpenVPNService.class)).create().startCommand(0, 1);
		assertTrue(shows(R.string.vpn_state_disconnected));
		assertFalse(VpnStatus.isVPNActive());
	}

	/** Taps the server row and opens the server list the tab asks for. */
	private ListView openServerList() throws Exception {
		// Tapping the server row makes main start ConnectActivity, which is built here from that
		// intent. The waitFor result is ignored because callers assert the row count themselves.
		main.findViewById(R.id.connect_server).performClick();
		list = Robolectric.buildActivity(ConnectActivity.class, started(false, ConnectActivity.class)).setup();
		ListView view = list.get().findViewById(R.id.vpnserver_listview);
		Backend.waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() > 0);
		return view;
	}

	private View row(ListView view, int position) {
		// Builds a fresh row with no convertView, so every call reflects the adapter's data for
		// that position.
		return view.getAdapter().getView(position, null, view);
	}

	private int drawn(View row, int image) {
		// The resource id the ImageView's drawable was created from, as the drawable shadow
		// records it.
		return shadowOf(((ImageView) row.findViewById(image)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theServerListShowsBothSectionsAndThePickIsUsedByTheNextConnect() throws Exception {
		register("ada");
		open();
		ListView view = openServerList();
		// Eight rows in total: the free group's name sits on row 0 and the VIP group's name on row
		// 4.
		assertEquals(8, view.getAdapter().getCount());
		assertEquals(main.getString(R.string.vpn_select_server_free), ((TextView) row(view, 0).findViewById(R.id.vpnserver_list_groupname)).getText().toString());
		assertEquals(main.getString(R.string.vpn_select_server_vip), ((TextView) row(view, 4).findViewById(R.id.vpnserver_list_groupname)).getText().toString());
		View singapore = row(view, 2);
		assertEquals("Singapore", ((TextView) singapore.findViewById(R.id.vpnserver_list_servername)).getText().toString());
		assertEquals(R.drawable.img_flag_5, drawn(singapore, R.id.vpnserver_list_flag));
		assertEquals(R.drawable.signal3, drawn(singapore, R.id.vpnserver_signal));
		// Picking Singapore at position 2 must finish the list. The next connect is then expected
		// to reach Singapore, not the default Tokyo.
		view.performItemClick(singapore, 2, 2);
		assertTrue(list.get().isFinishing());
		connect("Singapore");
	}

	@Test
	public void leavingTheListBeforeItLoadsAndOpeningItAgain() throws Exception {
		register("ada");
		open();
		// The first list activity is destroyed while the server's answer is held back. Once it is
		// released, a freshly opened list must still fill all eight rows.
		synchronized (server) {
			// the stand-in answers once the list is left
			main.findViewById(R.id.connect_server).performClick();
			Robolectric.buildActivity(ConnectActivity.class, started(false, ConnectActivity.class)).setup().pause().stop().destroy();
		}
		assertEquals(8, openServerList().getAdapter().getCount());
	}

	@Test
	public void aFailedListShowsTheRetryHint() throws Exception {
		register("ada");
		open();
		String base = AppConfig.serverUrl;
		// With the broken URL the list shows the failed hint. After the URL is restored, tapping
		// the hint retries, and the list must turn visible with eight rows.
		AppConfig.serverUrl = base + "gone/";
		main.findViewById(R.id.connect_server).performClick();
		list = Robolectric.buildActivity(ConnectActivity.class, started(false, ConnectActivity.class)).setup();
		TextView hint = list.get().findViewById(R.id.vpnserver_error_hint);
		assertTrue(Backend.waitFor(() -> hint.getText().toString().equals(main.getString(R.string.vpn_serverlist_failed))));
		AppConfig.serverUrl = base;
		hint.performClick();
		ListView view = list.get().findViewById(R.id.vpnserver_listview);
		assertTrue(Backend.waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() == 8));
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	@Test
	public void aVipRowWithoutAPlanOffersRechargeAndTheMainScreenTurnsToIt() throws Exception {
		register("ada");
		open();
		ListView view = openServerList();
		// Row 5 is a VIP server and this user has no plan. The dialog's single button must finish
		// the list with result code 1. Main, given result 1, must switch the pager to page 1.
		view.performItemClick(row(view, 5), 5, 5);
		ShadowDialog.getLatestDialog().findViewById(R.id.alertrichdialog_one_btn).performClick();
		assertTrue(Backend.waitFor(() -> list.get().isFinishing()));
		assertEquals(1, shadowOf(list.get()).getResultCode());
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 1, null);
		assertEquals(1, ((ViewPager) main.findViewById(R.id.maintab_viewpager)).getCurrentItem());
	}

	@Test
	public void leavingTheListWithoutAPickKeepsTheServer() throws Exception {
		register("ada");
		open();
		ListView view = openServerList();
		// Every row is built once before going back, so all eight positions are rendered. Leaving
		// without a pick must keep Tokyo as the target.
		for (int i = 0; i < 8; i++) {
			row(view, i);
		}
		list.get().onBackPressed();
		connect("Tokyo");
	}

	@Test
	public void theSpeedTestMeasuresTheListedServersAndGoesWithTheNextPreauth() throws Exception {
		register("ada");
		ShadowVpnService.setPrepareResult(null);
		open();
		assertTrue(Backend.waitFor(() -> new PingStore(app).loadPings().size() == 6));
		connect("Tokyo");
		JSONArray pings = server.pings("ada");
		assertEquals(6, pings.length());
		assertEquals("127.0.0.1", pings.getJSONObject(0).getString("ip"));
		assertEquals(1, pings.getJSONObject(0).getInt("dialup"));
	}

	@Test
	public void aServerWhoseNameDoesNotResolveLosesOnlyItsOwnUdpPings() throws Exception {
		register("ada");
		// Tokyo is mapped to a host that cannot resolve, and client UDP pings are turned on with a
		// 2000 timeout. Every other target's UDP ping can then be answered by the echo below.
		server.hosts.put("Tokyo", "nowhere.invalid");
		server.pingSettings.put("clientudpon", 1);
		server.pingSettings.put("udptimeout", 2000);
		// Loopback port 2524 bounces every datagram back. The thread ends through IOException when
		// try-with-resources closes the socket, after the pings are stored.
		try (DatagramSocket echo = new DatagramSocket(2524, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				DatagramPacket p = new DatagramPacket(new byte[64], 64);
				try {
					while (true) {
						echo.receive(p);
						echo.send(p);
					}
				} catch (IOException e) {
					// closed
				}
			}).start();
			ShadowVpnService.setPrepareResult(null);
			open();
			assertTrue(Backend.waitFor(() -> new PingStore(app).loadPings().size() == 6));
		}
		for (PingTarget ping : new PingStore(app).loadPings()) {
			assertEquals(ping.getIp(), ping.getIp().equals("127.0.0.1") ? "0%" : "100%", ping.getLoss());
		}
	}

	@Test
	public void theTabShowsRemainingTrafficThenRemainingDays() throws Exception {
		register("ada");
		open();
		TextView label = main.findViewById(R.id.tv_connect_remainder_text), value = main.findViewById(R.id.tv_connect_remainder);
		// A user without a plan sees remaining traffic, 1024MB. After the payment helper runs, a
		// pause and resume must switch the tab to remaining days, 30.
		assertTrue(Backend.waitFor(() -> value.getText().toString().equals("1024MB")));
		assertEquals(main.getString(R.string.vpn_account_remained_traffic), label.getText().toString());
		Backend.payPal(server, "ada");
		controller.pause().resume();
		assertTrue(Backend.waitFor(() -> value.getText().toString().equals("30")));
		assertEquals(main.getString(R.string.vpn_account_remained_date), label.getText().toString());
	}

	@Test
	public void helpOpensTheHelpScreenWhichFollowsTheVpnStateAndShareOffersTheShareText() throws Exception {
		register("ada");
		open();
		main.findViewById(R.id.ll_connect_help).performClick();
		// The help activity is only created at first, so its inflated toolbar background can be
		// captured. The test expects start and resume to replace it.
		ActivityController<VpnHelpActivity> help = Robolectric.buildActivity(VpnHelpActivity.class, started(false, VpnHelpActivity.class)).create();
		View toolbar = help.get().findViewById(R.id.toolbar_layout);
		Drawable inflated = toolbar.getBackground();
		help.start().resume();
		assertTrue(Backend.waitFor(() -> toolbar.getBackground() != inflated));
		main.findViewById(R.id.ll_connect_share).performClick();
		// Share starts the chooser straight from main, so it is the next started activity, and the
		// intent it wraps carries AppConfig.shareText.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(AppConfig.shareText, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theUpdateTheServerAsksForComesAfterConnectingOrBeforeIt() throws Exception {
		register("ada");
		// With latestVersion set, the update prompt is expected only after the connection is up.
		server.latestVersion = "2.0";
		open();
		connect("Tokyo");
		assertEquals("Update", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.updatedialog_two_title)).getText().toString());
		main.findViewById(R.id.connect_state_success).performClick();
		vpn.withIntent(started(true, OpenVPNService.class)).startCommand(0, 2);
		assertTrue(shows(R.string.vpn_state_disconnected));
		// With updateAction set to 4, a new update dialog must appear while the VPN is still
		// inactive. Tapping "later" must let the launch go on to connect.
		server.updateAction = "4";
		tapConnect();
		Dialog before = ShadowDialog.getLatestDialog();
		assertTrue(Backend.waitFor(() -> ShadowDialog.getLatestDialog() != before));
		assertFalse(VpnStatus.isVPNActive());
		TextView later = ShadowDialog.getLatestDialog().findViewById(R.id.updatedialog_two_left_btn);
		assertEquals(main.getString(R.string.vpn_update_later), later.getText().toString());
		later.performClick();
		launch();
		assertTrue(connectedTo("Tokyo"));
	}

	/** Connects while the server asks for an update; the prompt shows once connected. */
	private void connectToAnUpdate() throws Exception {
		register("ada");
		server.latestVersion = "2.0";
		open();
		connect("Tokyo");
	}

	/** Taps the update prompt's download button; returns the progress dialog, which shows. */
	private Dialog tapDownload() {
		TextView update = ShadowDialog.getLatestDialog().findViewById(R.id.updatedialog_two_right_btn);
		assertEquals(main.getString(R.string.vpn_update_now), update.getText().toString());
		update.performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		return progress;
	}

	@Test
	public void theUpdateDownloadsWithProgressIntoTheAppsFilesAndOpensTheInstaller() throws Exception {
		connectToAnUpdate();
		Dialog progress = tapDownload();
		// The progress bar is found by position: the second child of the first child of the
		// dialog's content view.
		ProgressBar bar = (ProgressBar) ((ViewGroup) ((ViewGroup) progress.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		next = null;
		// Reading the application's queue directly. The assignment inside the condition keeps the
		// first intent found for the checks below.
		assertTrue(Backend.waitFor(() -> next != null || (next = shadowOf(app).getNextStartedActivity()) != null));
		assertFalse(progress.isShowing());
		assertEquals(100, bar.getProgress());
		// The package must land in files/update/update.apk with the server's bytes. The installer
		// intent must point at it through a content URI with read permission granted, and reading
		// that URI must return the same bytes.
		File apk = new File(app.getFilesDir(), "update/update.apk");
		assertArrayEquals(server.updatePackage(), Files.readAllBytes(apk.toPath()));
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("content://cc.rocket.kylin.fileprovider/update/update.apk", next.getData().toString());
		assertEquals("application/vnd.android.package-archive", next.getType());
		assertTrue((next.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertArrayEquals(server.updatePackage(), app.getContentResolver().openInputStream(next.getData()).readAllBytes());
	}

	@Test
	public void aFailedDownloadClosesTheProgressAndStartsNoInstaller() throws Exception {
		connectToAnUpdate();
		// With the server stopped before the tap the download fails. The progress must close, no
		// activity may start, and no update.apk may remain.
		server.stop();
		Dialog progress = tapDownload();
		assertTrue(Backend.waitFor(() -> !progress.isShowing()));
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		assertFalse(new File(app.getFilesDir(), "update/update.apk").exists());
	}

	@Test
	public void aRefusedPreauthShowsTheServerMessageAndStaysNotConnected() throws Exception {
		// This user is marked registered only locally, without a password or a server account, so
		// the server refuses the preauth and its message must appear in the dialog.
		account.edit().putBoolean("user_registered", true).putString("username", "ghost").commit();
		open();
		tapConnect();
		assertTrue(Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null));
		assertEquals("Register first.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.customdialog_content)).getText().toString());
		assertTrue(Backend.waitFor(() -> main.findViewById(R.id.connect_state_success).getVisibility() == View.VISIBLE));
		// Any activity started after the refusal must carry no component, so neither LaunchVPN nor
		// another app screen was opened.
		for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null;) {
			assertEquals(null, i.getComponent());
		}
	}

	@Test
	public void aRevokedVpnOrALostNetworkShowsDisconnectedAndStopsTheTunnel() throws Exception {
		register("ada");
		open();
		connect("Tokyo");
		// Pulls the local socks port out of the multi-line customConfig. (?s) lets . cross
		// newlines, and $1 keeps only the digits after the socks-proxy host.
		String port = VpnManager.getInstance(app).getCurrentProfile().customConfig.replaceAll("(?s).*socks-proxy 127.0.0.1 (\\d+).*", "$1");
		assertTrue(AppConfig.isReachable("127.0.0.1", port));
		// Revoking the VPN must close that port and show disconnected. The second half checks that
		// losing the network, announced by a connectivity broadcast, ends the same way.
		vpn.get().onRevoke();
		assertTrue(Backend.waitFor(() -> !AppConfig.isReachable("127.0.0.1", port)));
		assertTrue(shows(R.string.vpn_state_disconnected));

		connect("Tokyo");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(shows(R.string.vpn_state_disconnected));
		assertEquals(main.getString(R.string.vpn_action_click_connect), action.getText().toString());
	}

	@Test
	public void refusingTheConsentGivesTheButtonBack() throws Exception {
		register("ada");
		open();
		main.findViewById(R.id.connect_state_success).performClick();
		assertTrue(Backend.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
		// Cancelling the consent must bring back the connect button and the disconnected label.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(Backend.waitFor(() -> main.findViewById(R.id.connect_state_success).getVisibility() == View.VISIBLE));
		assertEquals(main.getString(R.string.vpn_state_disconnected), status.getText().toString());
	}

	@Test
	public void theTabStillConnectsAfterItsViewIsBuiltAgain() throws Exception {
		register("ada");
		open();
		// Detaching and re-attaching the tab rebuilds its view. The labels are looked up again
		// because the old references point at discarded views.
		Fragment tab = ConnectFragment.instance;
		main.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
		main.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
		status = main.findViewById(R.id.connect_state_textview);
		action = main.findViewById(R.id.connect_action_textview);
		connect("Tokyo");
	}

	@Test
	public void withNoBridgeListedTheBackupConfigConnectsThroughTheTunnel() throws Exception {
		register("ada");
		// With no bridges listed but a backup config present, the connect must still reach Tokyo.
		server.bridges = 0;
		server.backupConfig = true;
		open();
		connect("Tokyo");
	}
}

package server;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cc.rocket.kylin.core.CryptoHelper;

/*
 * Stand-in for the app's own backend, which can't be had: one loopback HTTP server (the JDK's
 * com.sun.net.httpserver on 127.0.0.1) that answers every endpoint the app calls, computing each
 * answer from the request and its in-memory state (accounts, plans, orders, server groups,
 * feedback cases, news), plus a TCP echo port that the handed-out VPN config names as its remote.
 * Run it with main (port 18080 unless given), or in-process with start(port) / stop().
 *
 * Every call is a POST of JSON {"userdeviceinfo": {"username", ...}, ...fields} to
 * http://127.0.0.1:<port>/<endpoint>; every answer is JSON with "result" (true|false). "The user"
 * is userdeviceinfo.username, else the top-level "username". (*) = encrypted with CryptoHelper
 * under the system property kylin.key (default "kylin-dev-key"). dialog{} = a rich dialog as
 * DialogFactory.showAlertRichDialog reads it (dialog_title, dialog_content, dialog_button_*, ...).
 * order{} = {plantype, id, name, price, adjustedprice, adjust}.
 *
 * Accounts
 *  register        username, password (empty username: a new account with a generated name and
 *                  password) -> session_url* (this server's base URL), fileserver_port*, username,
 *                  password, message (new accounts) | error_message "failed", error_message_detail
 *  getGeneral      -> emailvalidate "1"|"0", emailusername (bound email, else username, "unknown")
 *  bindemail       username, email -> result | errormessage (HTML)
 *  updatepassword  username, password -> result
 *  getPassword     emailaddress -> result (an account has that address)
 *  saveRegisterFailedMail  emailaddress -> result
 *  getSession      -> session_url*, fileserver_port*, servicemail, score_store_address, scrolltext,
 *                  sharetext, rechargemode "native"|"web", paymethodavailable, rechargeenabled,
 *                  hiderecharge (booleans), rechargehint "<newest plan id>,<1 if a hot plan>"
 *  getAccountInfo  -> username, emailaddress, remainedtraffic ("不限流量" while a time plan runs, else
 *                  "<n>MB"), timeplanstoptime "yyyy-MM-dd HH:mm:ss"|"", daydifference, recommend_google_sku
 * Servers and VPN
 *  getServerList   -> servers [{id, name, type 0 free|1 VIP, level 1-4, defaultserver, ip, port,
 *                  countryname, country 1-12}]; item 0 also dispatchmd5, traffic_usedupdialog
 *                  {trafficusedup_dialogshow, dialog{}}, udpnumber, udptimeout, udplength, clientudpon,
 *                  pinginterval, pingcount, pingtimeout
 *  preauth3        openvpninfo {dispatch_id, ...} (absent: the default group), pingarray (kept: pings(user)) -> ssserver_port,
 *                  nginx0, nginx0_2, needupdate ("1" when userdeviceinfo.appversion is older than
 *                  latestVersion), updateurl (GET download), description, updatetitle, updateaction (updateAction),
 *                  username, reply_message "ok"|"refused", message_code, message_title, message_content,
 *                  invalidate_dialog{} (message_code ERROR_INVALIDE), vpnconfigdispatch {cfg_name,
 *                  proxy_socks_server_address, proxy_socks_server_port, vpn_server_address 127.0.0.1,
 *                  vpn_server_port (the echo port), ca_file, cert_file, key_file, routes, bypass,
 *                  servertype, disallowedapp, method, obfs, customJsonStr, isdirect, isselectopenvpn,
 *                  groupid, grouptype, groupname, type, switchgrouphint, bridge_use_obfs,
 *                  multigroup {multigroup [{s_ip, o_port, o_ip, s_priority}] (bridges of them)},
 *                  backupconfig {the same fields} (only when backupConfig)}
 *  postauth        -> connections (count of connects reported by the user, read by connections(user))
 * Recharge
 *  getRechargePlans   -> support<method> "1"|"0" for alipay weixinpay paypal unionpay yohntlpay
 *                  shoppingpay jdpay qqpay otherpay royalpayalipay royalpaywechat royalpayalisdkpay
 *                  googlepay; paysuccesstext, payfailedtext, unionpayurl, unionpaytitle "text,rate",
 *                  paypalclientid, nogpweixinappid, gpweixinappid, nopaymethodalert, otherpayurl;
 *                  planarray / planarraydiscount [{id, plantype 0|1, name, des, price, adjustedprice,
 *                  adjust, time (days), traffic (MB), plangroupname, payshowname, type (1 hot), googlesku}]
 *  getRechargeRecords -> records [{date, time, price, rechargetype, planname}] (paid orders)
 *  getRechargeList    (body as JSON text) -> HTML page calling window.HostApp (getPayConfig, alert, pay, goBack)
 *  order endpoints: order{}, total_fee (when sent it must match the plan's price) -> outtradeno and
 *   getAliSign sign, sign_type, content | createRoyalAliSDKOrder payparam (string)
 *   createWxPreOrder appid, partnerid, prepayid, noncestr, timestamp, package, sign
 *   createRoyalWechatOrder payparam {the same seven}  | createPayPalOrder currency, paypal_rate
 *   createShoppingOrder (width, height) codeurl | createQQOrder, createYohntlOrder, createJdOrder payurl
 *   (error: result false, error_message). Orders start unpaid; a paid order credits its plan.
 *  payPalVerify    outtradeno, response {id, state "approved"} -> result | error_message (unknown,
 *                  not PayPal, already paid, or not approved: state and a settled payment id)
 *  verifyGooglePayOrder  gpPaytoken (a settled token, each once), gpPayproductId (a plan's googlesku),
 *                  gpPaypackageName, orderId -> verifyResult (true: a paid order)
 *  No payment provider can be asked here: a payment counts as settled only when a test's own call
 *  has put its PayPal payment id or Google Play token into settledPayments.
 * Feedback (failures: use_server_info true, reply_message_title, reply_message)
 *  getUserFeedback          -> feedback [{title, caseid, createtime}]
 *  getUserFeedbackUnReaded  -> unreaded_caseids "4,9" (cases with an unread reply)
 *  getUserFeedbackDetail    caseid -> feedbackdetail [{owner 0 user|1 service, content, caseid,
 *                           createtime}]; marks the case read
 *  submitFeedback2          message -> caseid, createtime, reply_message_title, reply_message (the
 *                           service acknowledges each new case with an unread reply)
 *  submitFeedbackDetail     caseid, message -> reply_message_title, reply_message
 *  deleteFeedback           caseid -> reply_message_title, reply_message
 * News
 *  getNewsList         page (from 1), pagesize -> contents [{id, title, summary, picurl, weburl,
 *                      creationdate, publishtime, type, up, down, playtimes, source, contenthintdisplay}],
 *                      page 1 led by the search row {type 0}; type 2 items: picurl, no weburl
 *  recordNewsClick     id -> result (counts a play)
 *  getHotKeyWordInfo   -> googletodayhot (most played title), hotkey_dialog{}
 * GET page?order=<outtradeno> | page?news=<id> | page (the recharge page): the pages the URLs above name;
 *  pic?news=<id>: a news item's picture (PNG, one colour per item); download: updatePackage().
 */
public class BackendServer {

	static final String UNLIMITED = "不限流量";
	static final long DAY = 86400000L;
	static final int FREE_TRAFFIC_MB = 1024;
	static final String[] METHODS = { "alipay", "weixinpay", "paypal", "unionpay", "yohntlpay", "shoppingpay",
			"jdpay", "qqpay", "otherpay", "royalpayalipay", "royalpaywechat", "royalpayalisdkpay", "googlepay" };

	static class Account {
		String name, password, email;
		long stop;
		int trafficMb = FREE_TRAFFIC_MB, connections;
		JSONArray pings = new JSONArray();
	}

	static class Plan {
		int id, planType, days, trafficMb;
		String name, price, adjusted, group, sku;
		boolean hot;

		Plan(int id, int planType, String name, String price, String adjusted, int days, int trafficMb, String group,
				boolean hot, String sku) {
			this.id = id; this.planType = planType; this.name = name; this.price = price; this.adjusted = adjusted;
			this.days = days; this.trafficMb = trafficMb; this.group = group; this.hot = hot; this.sku = sku;
		}

		String amount() {
			return adjusted != null ? adjusted : price;
		}
	}

	static class Group {
		int id, type, level, def, country;
		String name, countryName;

		Group(int id, String name, int type, int level, int def, int country, String countryName) {
			this.id = id; this.name = name; this.type = type; this.level = level; this.def = def;
			this.country = country; this.countryName = countryName;
		}
	}

	public static class Order {
		public String no, method, amount;
		Account account;
		Plan plan;
		public boolean paid;
		long paidAt;
	}

	static class Case {
		int id;
		String user, title;
		long created;
		boolean unread;
		List<String[]> messages = new ArrayList<>(); // owner, content, time
	}

	static class News {
		int id, type, up, down, plays;
		String title, summary, source;
		long created;

		News(int id, int type, String title, String summary, String source, long created) {
			this.id = id; this.type = type; this.title = title; this.summary = summary; this.source = source;
			this.created = created;
		}
	}

	final String key = System.getProperty("kylin.key", "kylin-dev-key");
	/** Which recharge tab the app uses: "native" (plan list) or "web" (the getRechargeList page). */
	public String rechargeMode = "native";
	public boolean rechargeHidden = false;
	/** The newest app version and the update prompt's type; preauth3 asks an older app to update. */
	public String latestVersion = "1.0", updateAction = "5";
	/** What a test may change: how many bridges multigroup lists (each the echo port), whether
	 * preauth3 adds a backupconfig, a group's ip (by name; else 127.0.0.1) and the ping settings. */
	public int bridges = 1;
	public boolean backupConfig;
	public final Map<String, String> hosts = new HashMap<>();
	public final Map<String, Object> pingSettings = new HashMap<>();
	public final Map<String, String> paySettings = new LinkedHashMap<>();
	final Map<String, Account> accounts = new LinkedHashMap<>();
	final List<Plan> plans = new ArrayList<>();
	final List<Group> groups = new ArrayList<>();
	public final Map<String, Order> orders = new LinkedHashMap<>();
	final Map<Integer, Case> cases = new LinkedHashMap<>();
	final List<News> news = new ArrayList<>();
	public final Set<String> settledPayments = new HashSet<>();
	final Set<String> failedMails = new HashSet<>();
	final Random random = new Random();
	int seq;
	HttpServer http;
	ServerSocket vpn;
	String base;

	public BackendServer() {
		for (String m : METHODS) {
			paySettings.put("support" + m, "1");
		}
		paySettings.put("paysuccesstext", "Payment received, thank you");
		paySettings.put("payfailedtext", "Payment failed");
		paySettings.put("unionpaytitle", "Bank transfer 5% off,0.95");
		paySettings.put("paypalclientid", "sandbox-client");
		paySettings.put("nogpweixinappid", "wx0000000000000001");
		paySettings.put("gpweixinappid", "wx0000000000000002");
		paySettings.put("nopaymethodalert", "No payment method is available right now");
		plans.add(new Plan(1, 0, "VIP month", "30.00", "25.00", 30, 0, "VIP", true, "vip.month"));
		plans.add(new Plan(2, 0, "VIP quarter", "80.00", null, 90, 0, "VIP", false, "vip.quarter"));
		plans.add(new Plan(3, 0, "Traffic 10 GB", "10.00", null, 0, 10240, "Traffic", false, "traffic.10g"));
		plans.add(new Plan(4, 1, "VIP year offer", "199.00", null, 365, 0, "Offer", true, "vip.year"));
		groups.add(new Group(1, "Tokyo", 0, 4, 1, 3, "Japan"));
		groups.add(new Group(2, "Singapore", 0, 3, 0, 5, "Singapore"));
		groups.add(new Group(3, "Hong Kong", 0, 2, 0, 2, "Hong Kong"));
		groups.add(new Group(4, "Los Angeles", 1, 4, 1, 1, "United States"));
		groups.add(new Group(5, "Frankfurt", 1, 3, 0, 7, "Germany"));
		groups.add(new Group(6, "London", 1, 3, 0, 9, "United Kingdom"));
		long now = System.currentTimeMillis();
		news.add(new News(6, 1, "Faster routes to Tokyo", "The Tokyo group now has more capacity.", "官方", now - DAY / 24));
		news.add(new News(5, 2, "Frankfurt joins the VIP list", "A new VIP group in Germany.", "官方", now - DAY));
		news.add(new News(4, 3, "How to pick a server", "Lower ping is usually the better choice.", "Help", now - 2 * DAY));
		news.add(new News(3, 1, "Bind your email", "A bound email lets you log in on another phone.", "Help", now - 3 * DAY));
		news.add(new News(2, 2, "Yearly offer", "One year of VIP for the price of seven months.", "官方", now - 5 * DAY));
		news.add(new News(1, 1, "Welcome", "Thanks for using the app.", "官方", now - 8 * DAY));
		for (int i = 1; i <= 8; i++) {
			news.add(new News(100 + i, 3, "Tip " + i, "An older tip from the help pages.", "Help", now - (8 + i) * DAY));
		}
	}

	public static void main(String[] args) throws Exception {
		BackendServer server = new BackendServer();
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("Backend stand-in at " + server.baseUrl() + ", VPN echo port " + server.vpnPort());
		Thread.currentThread().join();
	}

	/** Starts on 127.0.0.1 (port 0: a free one) and returns the HTTP port. */
	public int start(int port) throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		vpn = new ServerSocket(0, 50, loopback);
		Thread acceptor = new Thread(() -> {
			while (!vpn.isClosed()) {
				try {
					Socket socket = vpn.accept();
					Thread echo = new Thread(() -> {
						try (Socket s = socket) {
							s.getInputStream().transferTo(s.getOutputStream());
						} catch (IOException e) {
						}
					});
					echo.setDaemon(true);
					echo.start();
				} catch (IOException e) {
				}
			}
		}, "vpn-echo");
		acceptor.setDaemon(true);
		acceptor.start();
		http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
		http.createContext("/", this::handle);
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		try {
			vpn.close();
		} catch (IOException e) {
		}
	}

	/** How many connects the user reported (postauth). */
	public synchronized int connections(String user) {
		return accounts.get(user).connections;
	}

	/** The pingarray of the user's last preauth3. */
	public synchronized JSONArray pings(String user) {
		return accounts.get(user).pings;
	}

	/** The file the update URL serves: a stand-in package naming latestVersion. */
	public synchronized byte[] updatePackage() {
		return ("stand-in update package, version " + latestVersion + "\n").repeat(1000).getBytes(StandardCharsets.UTF_8);
	}

	public String baseUrl() {
		return base;
	}

	public int vpnPort() {
		return vpn.getLocalPort();
	}

	void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int code = 200;
		String type = "application/json; charset=utf-8", out;
		byte[] picture = null;
		synchronized (this) {
			try {
				JSONObject request = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
				if (name.equals("getRechargeList") || name.equals("page")) {
					type = "text/html; charset=utf-8";
					out = page(query(exchange.getRequestURI().getRawQuery()), account(request));
				} else if (name.equals("pic")) {
					type = "image/png";
					out = "";
					picture = picture(Integer.parseInt(query(exchange.getRequestURI().getRawQuery()).get("news")));
				} else if (name.equals("download")) {
					type = "application/vnd.android.package-archive";
					out = "";
					picture = updatePackage();
				} else {
					JSONObject answer = answer(name, request);
					if (answer == null) {
						code = 404;
						answer = fail("Unknown endpoint " + name);
					}
					out = answer.toString();
				}
			} catch (Exception e) {
				code = 500;
				out = "{\"result\":false,\"error_message\":" + JSONObject.quote(String.valueOf(e)) + "}";
			}
		}
		byte[] bytes = picture != null ? picture : out.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	JSONObject answer(String name, JSONObject b) throws Exception {
		JSONObject r = new JSONObject().put("result", true);
		Account a = account(b);
		switch (name) {
		case "register":
			return register(b, r);
		case "getGeneral":
			r.put("emailvalidate", a != null && a.email != null ? "1" : "0");
			return r.put("emailusername", a == null ? "unknown" : a.email != null ? a.email : a.name);
		case "bindemail": {
			String mail = b.optString("email");
			Account owner = find(mail);
			String error = a == null ? "Unknown account" : !isMail(mail) ? "Not a valid email address"
					: owner != null && owner != a ? "This address belongs to another account" : null;
			if (error != null) {
				return r.put("result", false).put("errormessage", "<p>" + error + "</p>");
			}
			a.email = mail;
			return r;
		}
		case "updatepassword":
			if (a == null || b.optString("password").isEmpty()) {
				return fail(a == null ? "Unknown account" : "A password is required");
			}
			a.password = b.optString("password");
			return r;
		case "getPassword": {
			Account owner = find(b.optString("emailaddress"));
			return owner != null && b.optString("emailaddress").equals(owner.email) ? r : fail("No account has this address");
		}
		case "saveRegisterFailedMail":
			return isMail(b.optString("emailaddress")) && failedMails.add(b.optString("emailaddress")) ? r
					: fail("Not a valid or a new email address");
		case "getSession":
			return session(r);
		case "getAccountInfo":
			return a == null ? fail("Unknown account") : accountInfo(a, r);
		case "getServerList":
			return serverList(a, r);
		case "preauth3":
			return preauth(a, b, r);
		case "postauth":
			if (a == null) {
				return fail("Unknown account");
			}
			return r.put("connections", ++a.connections);
		case "getRechargePlans":
			return rechargePlans(r);
		case "getRechargeRecords": {
			if (a == null) {
				return fail("Unknown account");
			}
			JSONArray records = new JSONArray();
			for (Order o : orders.values()) {
				if (o.paid && o.account == a) {
					String at = format(o.paidAt);
					records.put(new JSONObject().put("date", at.substring(0, 10)).put("time", at.substring(11))
							.put("price", o.amount).put("rechargetype", o.method).put("planname", o.plan.name));
				}
			}
			return r.put("records", records);
		}
		case "getAliSign": case "createRoyalAliSDKOrder": case "createWxPreOrder": case "createRoyalWechatOrder":
		case "createPayPalOrder": case "createShoppingOrder": case "createQQOrder": case "createYohntlOrder":
		case "createJdOrder":
			return createOrder(name, a, b, r);
		case "payPalVerify": {
			Order o = orders.get(b.optString("outtradeno"));
			JSONObject response = b.optJSONObject("response");
			String error = o == null ? "Unknown order" : !o.method.equals("PayPal") ? "Not a PayPal order"
					: o.paid ? "The order is already paid"
					: response == null || !"approved".equals(response.optString("state"))
							|| !settledPayments.contains(response.optString("id")) ? "The payment was not approved" : null;
			if (error != null) {
				return fail(error);
			}
			paid(o);
			return r;
		}
		case "verifyGooglePayOrder": {
			Plan plan = null;
			for (Plan p : plans) {
				if (p.sku.equals(b.optString("gpPayproductId"))) {
					plan = p;
				}
			}
			String token = b.optString("gpPaytoken");
			boolean ok = a != null && plan != null && settledPayments.remove(token);
			if (ok) {
				paid(newOrder(a, plan, "Google Play"));
			}
			return r.put("result", ok).put("verifyResult", ok);
		}
		case "getUserFeedback": {
			JSONArray list = new JSONArray();
			for (Case c : cases.values()) {
				if (mine(c, a)) {
					list.put(new JSONObject().put("title", c.title).put("caseid", c.id).put("createtime", format(c.created)));
				}
			}
			return r.put("feedback", list);
		}
		case "getUserFeedbackUnReaded": {
			StringBuilder ids = new StringBuilder();
			for (Case c : cases.values()) {
				if (mine(c, a) && c.unread) {
					ids.append(ids.length() > 0 ? "," : "").append(c.id);
				}
			}
			return r.put("unreaded_caseids", ids.toString());
		}
		case "getUserFeedbackDetail": {
			Case c = cases.get(b.optInt("caseid"));
			if (!mine(c, a)) {
				return feedbackFailure(r, "No such case");
			}
			c.unread = false;
			JSONArray detail = new JSONArray();
			for (String[] m : c.messages) {
				detail.put(new JSONObject().put("owner", Integer.parseInt(m[0])).put("content", m[1]).put("caseid", c.id)
						.put("createtime", m[2]));
			}
			return r.put("feedbackdetail", detail);
		}
		case "submitFeedback2": {
			String message = b.optString("message").trim();
			if (a == null || message.isEmpty()) {
				return feedbackFailure(r, a == null ? "Register first" : "The message is empty");
			}
			Case c = new Case();
			c.id = ++seq;
			c.user = a.name;
			c.created = System.currentTimeMillis();
			c.title = message.length() > 20 ? message.substring(0, 20) + "…" : message;
			c.messages.add(new String[] { "0", message, format(c.created) });
			c.messages.add(new String[] { "1", "Case " + c.id + " is open; our reply will appear here.", format(c.created) });
			c.unread = true;
			cases.put(c.id, c);
			return r.put("caseid", c.id).put("createtime", format(c.created)).put("reply_message_title", "Feedback sent")
					.put("reply_message", "Case " + c.id + " was opened.");
		}
		case "submitFeedbackDetail": {
			Case c = cases.get(b.optInt("caseid"));
			String message = b.optString("message").trim();
			if (!mine(c, a) || message.isEmpty()) {
				return feedbackFailure(r, message.isEmpty() ? "The message is empty" : "No such case");
			}
			c.messages.add(new String[] { "0", message, format(System.currentTimeMillis()) });
			return r.put("reply_message_title", "Reply sent").put("reply_message", "Your reply was added to case " + c.id + ".");
		}
		case "deleteFeedback": {
			Case c = cases.get(b.optInt("caseid"));
			if (!mine(c, a)) {
				return feedbackFailure(r, "No such case");
			}
			cases.remove(c.id);
			return r.put("reply_message_title", "Feedback deleted").put("reply_message", "Case " + c.id + " was deleted.");
		}
		case "getNewsList": {
			int size = Math.max(1, b.optInt("pagesize", 10)), from = (Math.max(1, b.optInt("page", 1)) - 1) * size;
			JSONArray contents = new JSONArray(from == 0 ? "[{\"type\":0}]" : "[]");
			String hint = news.isEmpty() || news.get(0).plays > 0 ? "0" : "1";
			for (int i = from; i < Math.min(news.size(), from + size); i++) {
				News n = news.get(i);
				contents.put(new JSONObject().put("id", n.id).put("title", n.title).put("summary", n.summary).put("picurl", n.type == 2 ? base + "pic?news=" + n.id : "")
						.put("weburl", n.type == 2 ? "" : base + "page?news=" + n.id).put("creationdate", format(n.created))
						.put("publishtime", format(n.created)).put("type", n.type).put("up", n.up).put("down", n.down)
						.put("playtimes", n.plays).put("source", n.source).put("contenthintdisplay", hint));
			}
			return r.put("contents", contents);
		}
		case "recordNewsClick": {
			News n = news(b.optInt("id"));
			if (n == null) {
				return fail("No such item");
			}
			n.plays++;
			return r;
		}
		case "getHotKeyWordInfo": {
			News top = news.get(0);
			for (News n : news) {
				top = n.plays > top.plays ? n : top;
			}
			return r.put("googletodayhot", top.title).put("hotkey_dialog", dialog("Today's hot", top.title, "Read", 3));
		}
		default:
			return null;
		}
	}

	JSONObject register(JSONObject b, JSONObject r) throws Exception {
		r.put("session_url", CryptoHelper.encrypt(key, base))
				.put("fileserver_port", CryptoHelper.encrypt(key, String.valueOf(http.getAddress().getPort())));
		String name = b.optString("username").trim(), password = b.optString("password");
		Account a = find(name);
		String message;
		if (name.isEmpty() || name.equals("unknown")) {
			do {
				name = "user" + (++seq);
			} while (find(name) != null);
			password = String.format("%06d", random.nextInt(1000000));
			message = "Your account is <b>" + name + "</b>, password <b>" + password + "</b>";
		} else if (a != null) {
			if (!a.password.equals(password)) {
				return r.put("result", false).put("error_message", "failed").put("error_message_detail", "Wrong password");
			}
			return r.put("username", a.name).put("password", a.password);
		} else if (password.isEmpty()) {
			return r.put("result", false).put("error_message", "failed").put("error_message_detail", "A password is required");
		} else {
			message = "Account <b>" + escape(name) + "</b> created";
		}
		a = new Account();
		a.name = name;
		a.password = password;
		accounts.put(name, a);
		return r.put("username", name).put("password", password).put("message", message);
	}

	JSONObject session(JSONObject r) throws Exception {
		boolean anyMethod = false;
		int newest = 0;
		boolean hot = false;
		for (String m : METHODS) {
			anyMethod |= "1".equals(paySettings.get("support" + m));
		}
		for (Plan p : plans) {
			newest = Math.max(newest, p.id);
			hot |= p.hot;
		}
		return r.put("session_url", CryptoHelper.encrypt(key, base))
				.put("fileserver_port", CryptoHelper.encrypt(key, String.valueOf(http.getAddress().getPort())))
				.put("servicemail", "service@example.com").put("score_store_address", "market://details?id=cc.rocket.kylin")
				.put("scrolltext", news.isEmpty() ? "" : news.get(0).title)
				.put("sharetext", "VPN: servers in " + groups.size() + " cities, " + base + "page")
				.put("rechargemode", rechargeMode).put("paymethodavailable", anyMethod)
				.put("rechargeenabled", anyMethod && !rechargeHidden).put("hiderecharge", rechargeHidden)
				.put("rechargehint", newest + "," + (hot ? "1" : "0"));
	}

	JSONObject accountInfo(Account a, JSONObject r) throws Exception {
		long left = a.stop - System.currentTimeMillis();
		return r.put("username", a.name).put("emailaddress", a.email == null ? "" : a.email)
				.put("remainedtraffic", left > 0 ? UNLIMITED : a.trafficMb + "MB")
				.put("timeplanstoptime", a.stop == 0 ? "" : format(a.stop))
				.put("daydifference", String.valueOf(left > 0 ? (left + DAY - 1) / DAY : 0))
				.put("recommend_google_sku", left > 0 ? "" : plans.get(0).sku);
	}

	JSONObject serverList(Account a, JSONObject r) throws Exception {
		JSONArray list = new JSONArray();
		for (Group g : groups) {
			list.put(new JSONObject().put("id", g.id).put("name", g.name).put("type", g.type).put("level", g.level)
					.put("defaultserver", g.def).put("ip", hosts.getOrDefault(g.name, "127.0.0.1")).put("port", String.valueOf(vpnPort()))
					.put("countryname", g.countryName).put("country", g.country));
		}
		JSONObject dialog = dialog("VIP servers", "VIP servers need a running time plan.", "Recharge", 2);
		list.getJSONObject(0).put("dispatchmd5", md5(list.toString()))
				.put("traffic_usedupdialog", new JSONObject().put("trafficusedup_dialogshow", !vip(a)).put("dialog", dialog))
				.put("udpnumber", 10).put("udptimeout", 5000).put("udplength", 64).put("clientudpon", 0)
				.put("pinginterval", "0.2").put("pingcount", "5").put("pingtimeout", "2");
		for (Map.Entry<String, Object> e : pingSettings.entrySet()) {
			list.getJSONObject(0).put(e.getKey(), e.getValue());
		}
		return r.put("servers", list);
	}

	JSONObject preauth(Account a, JSONObject b, JSONObject r) throws Exception {
		JSONObject info = b.optJSONObject("openvpninfo");
		int wanted = info == null ? -1 : info.optInt("dispatch_id", -1);
		Group g = null;
		for (Group x : groups) {
			if (wanted == -1 ? x.def == 1 && x.type == (vip(a) ? 1 : 0) : x.id == wanted) {
				g = x;
			}
		}
		if (g == null) {
			g = groups.get(0);
		}
		String port = String.valueOf(vpnPort());
		JSONObject device = b.optJSONObject("userdeviceinfo");
		boolean old = device != null && device.optString("appversion").compareTo(latestVersion) < 0;
		r.put("ssserver_port", vpnPort()).put("nginx0", base).put("nginx0_2", "127.0.0.1:" + port).put("needupdate", old ? "1" : "0")
				.put("updateurl", base + "download").put("description", old ? "Version " + latestVersion + " is out" : "")
				.put("updatetitle", old ? "Update" : "").put("updateaction", old ? updateAction : "0");
		if (a != null) {
			a.pings = b.optJSONArray("pingarray");
		}
		String refusal = a == null ? "Register first." : g.type == 1 && !vip(a) ? g.name + " is a VIP server; recharge a time plan first."
				: !vip(a) && a.trafficMb <= 0 ? "Your traffic is used up." : null;
		if (refusal != null) {
			return r.put("reply_message", "refused").put("message_code", a == null ? "ERROR_USER" : "ERROR_INVALIDE")
					.put("message_title", "Cannot connect").put("message_content", refusal)
					.put("invalidate_dialog", dialog("Cannot connect", refusal, "Recharge", 2));
		}
		JSONObject bridge = new JSONObject().put("s_ip", "127.0.0.1").put("o_port", port).put("o_ip", "127.0.0.1").put("s_priority", 1);
		JSONArray bridgeList = new JSONArray();
		for (int i = 0; i < bridges; i++) {
			bridgeList.put(bridge);
		}
		JSONObject config = new JSONObject().put("cfg_name", g.name).put("proxy_socks_server_address", "127.0.0.1")
				.put("proxy_socks_server_port", "1080").put("vpn_server_address", "127.0.0.1").put("vpn_server_port", port)
				.put("ca_file", "<ca>\nstand-in CA, group " + g.id + "\n</ca>\n")
				.put("cert_file", "<cert>\nstand-in certificate for " + a.name + "\n</cert>\n")
				.put("key_file", "<key>\nstand-in key for " + a.name + "\n</key>\n").put("routes", "redirect-gateway def1\n")
				.put("bypass", "0").put("servertype", String.valueOf(g.type)).put("disallowedapp", "").put("method", "aes-256-cfb")
				.put("obfs", "").put("customJsonStr", "").put("isdirect", false).put("isselectopenvpn", true).put("groupid", g.id)
				.put("grouptype", g.type).put("groupname", g.name).put("type", g.type).put("switchgrouphint", "")
				.put("bridge_use_obfs", false).put("multigroup", new JSONObject().put("multigroup", bridgeList));
		if (backupConfig) {
			config.put("backupconfig", new JSONObject(config.toString()));
		}
		return r.put("username", a.name).put("reply_message", "ok").put("message_code", "OK").put("message_title", "")
				.put("message_content", "").put("vpnconfigdispatch", config);
	}

	JSONObject rechargePlans(JSONObject r) throws Exception {
		for (Map.Entry<String, String> e : paySettings.entrySet()) {
			r.put(e.getKey(), e.getValue());
		}
		JSONArray normal = new JSONArray(), discount = new JSONArray();
		for (Plan p : plans) {
			String des = p.days > 0 ? "Unlimited traffic&" + p.days + " days" : p.trafficMb + " MB of traffic&No time limit";
			(p.planType == 1 ? discount : normal).put(new JSONObject().put("id", p.id).put("plantype", p.planType)
					.put("name", p.name).put("des", des).put("price", p.price).put("adjustedprice", p.adjusted == null ? "" : p.adjusted)
					.put("adjust", p.adjusted == null ? 0 : 1).put("time", p.days).put("traffic", p.trafficMb)
					.put("plangroupname", p.group).put("payshowname", p.name).put("type", p.hot ? 1 : 0).put("googlesku", p.sku));
		}
		return r.put("unionpayurl", base + "page").put("otherpayurl", base + "page").put("planarray", normal)
				.put("planarraydiscount", discount);
	}

	JSONObject createOrder(String name, Account a, JSONObject b, JSONObject r) throws Exception {
		JSONObject wanted = b.optJSONObject("order");
		Plan plan = null;
		for (Plan p : plans) {
			if (wanted != null && p.id == wanted.optInt("id", -1)) {
				plan = p;
			}
		}
		String fee = b.optString("total_fee", null);
		String error = a == null ? "Register first" : plan == null ? "Unknown plan"
				: fee != null && !samePrice(fee, plan.amount()) ? "The price has changed, reload the plans" : null;
		if (error != null) {
			return fail(error);
		}
		String method = switch (name) {
		case "getAliSign" -> "Alipay";
		case "createRoyalAliSDKOrder" -> "Alipay (Royal)";
		case "createWxPreOrder" -> "WeChat Pay";
		case "createRoyalWechatOrder" -> "WeChat Pay (Royal)";
		case "createPayPalOrder" -> "PayPal";
		case "createShoppingOrder" -> "Shopping";
		case "createQQOrder" -> "QQ Wallet";
		case "createYohntlOrder" -> "Yohntl";
		default -> "JD Pay";
		};
		Order o = newOrder(a, plan, method);
		String page = base + "page?order=" + o.no;
		switch (name) {
		case "getAliSign", "createRoyalAliSDKOrder" -> {
			String content = "partner=\"2088000000000000\"&seller_id=\"pay@example.com\"&out_trade_no=\"" + o.no
					+ "\"&subject=\"" + plan.name + "\"&body=\"" + plan.name + "\"&total_fee=\"" + o.amount + "\"&notify_url=\""
					+ page + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
			if (name.equals("getAliSign")) {
				r.put("sign", sign(content)).put("sign_type", "MD5").put("content", content);
			} else {
				r.put("payparam", content + "&sign=\"" + sign(content) + "\"&sign_type=\"MD5\"");
			}
		}
		case "createWxPreOrder", "createRoyalWechatOrder" -> {
			JSONObject info = b.optJSONObject("userdeviceinfo");
			boolean gp = info != null && "googleplay".equals(info.optString("channel"));
			String time = String.valueOf(System.currentTimeMillis() / 1000), nonce = md5(o.no + time).substring(0, 16);
			JSONObject req = new JSONObject().put("appid", paySettings.get(gp ? "gpweixinappid" : "nogpweixinappid"))
					.put("partnerid", "1900000109").put("prepayid", "wx" + o.no).put("noncestr", nonce).put("timestamp", time)
					.put("package", "Sign=WXPay");
			req.put("sign", sign("appid=" + req.get("appid") + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=1900000109"
					+ "&prepayid=wx" + o.no + "&timestamp=" + time));
			if (name.equals("createRoyalWechatOrder")) {
				r.put("payparam", req);
			} else {
				for (String k : new String[] { "appid", "partnerid", "prepayid", "noncestr", "timestamp", "package", "sign" }) {
					r.put(k, req.get(k));
				}
			}
		}
		case "createPayPalOrder" -> r.put("currency", "USD").put("paypal_rate", "6.5");
		case "createShoppingOrder" -> r.put("codeurl", page + "&size=" + b.optInt("width") + "x" + b.optInt("height"));
		default -> r.put("payurl", page);
		}
		return r.put("outtradeno", o.no);
	}

	Order newOrder(Account a, Plan plan, String method) {
		Order o = new Order();
		o.no = "K" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (++seq);
		o.account = a;
		o.plan = plan;
		o.method = method;
		o.amount = plan.amount();
		orders.put(o.no, o);
		return o;
	}

	/** Marks a verified order paid and credits its plan to the account. */
	void paid(Order o) {
		long now = System.currentTimeMillis();
		o.paid = true;
		o.paidAt = now;
		if (o.plan.days > 0) {
			o.account.stop = Math.max(now, o.account.stop) + o.plan.days * DAY;
		}
		o.account.trafficMb += o.plan.trafficMb;
	}

	String page(Map<String, String> query, Account a) {
		Order o = orders.get(query.get("order"));
		News n = query.containsKey("news") ? news(Integer.parseInt(query.get("news"))) : null;
		if (o != null) {
			return html("Order " + o.no, "<p>" + escape(o.plan.name) + ": " + o.amount + " by " + o.method + "</p><p>"
					+ (o.paid ? "Paid" : "Waiting for payment") + "</p>", "");
		}
		if (n != null) {
			return html(escape(n.title), "<p>" + escape(n.summary) + "</p><p>" + escape(n.source) + ", " + format(n.created) + "</p>", "");
		}
		StringBuilder s = new StringBuilder("<p>").append(a == null ? "Not logged in"
				: escape(a.name) + ": " + (vip(a) ? "VIP until " + format(a.stop) : a.trafficMb + " MB left")).append("</p>");
		for (Plan p : plans) {
			String about = p.name + ": " + p.amount() + (p.days > 0 ? ", " + p.days + " days" : ", " + p.trafficMb + " MB");
			s.append("<p>").append(escape(about)).append(" <button onclick=\"HostApp.alert('").append(script(about))
					.append("')\">Details</button> <button onclick=\"HostApp.pay(4, ").append(p.planType).append(", ").append(p.id)
					.append(", '").append(script(p.name)).append("', '").append(p.price).append("', ").append(p.adjusted != null ? 1 : 0)
					.append(", '").append(p.amount()).append("')\">Alipay</button></p>");
		}
		s.append("<button onclick=\"HostApp.goBack()\">Close</button>");
		String[] config = { paySettings.get("payfailedtext"), paySettings.get("paysuccesstext"), "", "", "",
				paySettings.get("nogpweixinappid"), paySettings.get("unionpaytitle"), "", paySettings.get("paypalclientid"), "",
				"", "6.5", "", "", "", "", "", "0" };
		return html("Recharge", s.toString(), "HostApp.getPayConfig('" + script(String.join("&", config)) + "')");
	}

	/** A 64x48 PNG in one colour that the item's id picks. */
	static byte[] picture(int id) throws IOException {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, java.awt.Color.HSBtoRGB(id * 0.13f, 0.6f, 0.9f));
			}
		}
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	static String html(String title, String body, String onload) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ title + "</title></head><body onload=\"" + onload + "\"><h3>" + title + "</h3>" + body + "</body></html>";
	}

	static JSONObject dialog(String title, String content, String button, int action) throws Exception {
		return new JSONObject().put("dialog_title", title).put("dialog_pic_url", "no").put("dialog_pic_name", "no")
				.put("dialog_content", content).put("dialog_button_type", 1).put("dialog_button_text", button)
				.put("dialog_left_button_text", "").put("dialog_right_button_text", "").put("dialog_button_url", "no")
				.put("dialog_left_button_url", "no").put("dialog_right_button_url", "no").put("dialog_button_action", action)
				.put("dialog_left_button_action", 0).put("dialog_right_button_action", 0).put("dialog_backgroud_type", 0);
	}

	static JSONObject fail(String message) throws Exception {
		return new JSONObject().put("result", false).put("error_message", message);
	}

	static JSONObject feedbackFailure(JSONObject r, String message) throws Exception {
		return r.put("result", false).put("use_server_info", true).put("reply_message_title", "Feedback")
				.put("reply_message", message);
	}

	Account account(JSONObject b) {
		JSONObject info = b.optJSONObject("userdeviceinfo");
		String name = info != null ? info.optString("username") : "";
		return find(name.isEmpty() ? b.optString("username") : name);
	}

	/** An account by its name or its bound email. */
	Account find(String name) {
		for (Account a : accounts.values()) {
			if (a.name.equals(name) || name.equals(a.email)) {
				return a;
			}
		}
		return null;
	}

	static boolean vip(Account a) {
		return a != null && a.stop > System.currentTimeMillis();
	}

	static boolean mine(Case c, Account a) {
		return c != null && a != null && c.user.equals(a.name);
	}

	News news(int id) {
		for (News n : news) {
			if (n.id == id) {
				return n;
			}
		}
		return null;
	}

	static boolean isMail(String s) {
		return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	static boolean samePrice(String a, String b) {
		try {
			return new BigDecimal(a).compareTo(new BigDecimal(b)) == 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	String sign(String content) throws Exception {
		return md5(content + "&key=" + key).toUpperCase();
	}

	static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", x));
		}
		return hex.toString();
	}

	static String format(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A single-quoted JavaScript string inside a double-quoted HTML attribute. */
	static String script(String s) {
		return escape(s.replace("\\", "\\\\").replace("'", "\\'"));
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return q;
	}
}

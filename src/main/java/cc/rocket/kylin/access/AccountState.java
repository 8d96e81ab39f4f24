package cc.rocket.kylin.access;

/**
 * Which recharge tab the app shows: the web page (RechargeWebFragment) or the native plan list
 * (Maintab_recharge). No server answer in the tree carries the choice yet, so it defaults to
 * the native list; the code that parses such an answer sets webRecharge.
 */
public class AccountState {

	public static boolean webRecharge = false;

	public static boolean isWebRechargeEnabled() {
		return webRecharge;
	}

	public static boolean isNativeRechargeEnabled() {
		return !webRecharge;
	}
}

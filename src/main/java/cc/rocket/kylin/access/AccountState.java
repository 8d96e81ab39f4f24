package cc.rocket.kylin.access;

/**
 * Which recharge tab the app shows: the web page (RechargeWebFragment) or the native plan list
 * (Maintab_recharge). The session answer's rechargemode sets it (SessionHelper); until then the
 * native list.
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

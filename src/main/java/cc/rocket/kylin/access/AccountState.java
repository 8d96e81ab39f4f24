/*
 * Both checks compare the exact lower-case text, so null, an empty mode or "Web" make both false
 * and hide both kinds of recharge.
 */
package cc.rocket.kylin.access;

/**
 * Which recharge the app offers: the web page (RechargeWebFragment), the native plan list
 * (Maintab_recharge), or, for any other mode the server names, neither. The session answer's
 * rechargemode sets it (SessionHelper, and AppConfig.prepare from the stored answer); until then
 * the native list.
 */
public class AccountState {

	public static String rechargeMode = "native";

	public static boolean isWebRechargeEnabled() {
		return "web".equals(rechargeMode);
	}

	public static boolean isNativeRechargeEnabled() {
		return "native".equals(rechargeMode);
	}
}

/*
 * Both calls go through AccessRequest.post and do nothing when it answers null. On success they
 * write the preferences with apply, so the file is updated in the background while the in-memory
 * switches change at once.
 */
package cc.rocket.kylin.access;

import android.content.Context;
import android.content.SharedPreferences;

import cc.rocket.kylin.core.CryptoHelper;

/**
 * Start-up refreshes (MainActivity): the session with the app settings, and the account. Both
 * store what they get in the "account" preferences, where the screens read it.
 */
public class SessionHelper {

	private final Context context;

	public SessionHelper(Context context) {
		this.context = context;
	}

	/**
	 * getSession: session_id keeps the encrypted session URL (ConnectFragment decrypts it), and
	 * requests go to its decrypted form. The recharge switches are kept under the answer's names
	 * and set where the screens read them (AppConfig, AccountState).
	 */
	public void refreshSession() {
		new AccessRequest(context).post("getSession", answer -> {
			if (answer == null) {
				return;
			}
			SharedPreferences.Editor editor = context.getSharedPreferences("account", Context.MODE_PRIVATE).edit();
			try {
				// A missing session_url throws before anything changes. A fileserver_port that
				// fails afterwards leaves the new server URL and session_id in place, but without
				// session_id2.
				String sessionUrl = answer.getString("session_url");
				AppConfig.serverUrl = CryptoHelper.decrypt(AppConfig.key, sessionUrl);
				editor.putString("session_id", sessionUrl);
				editor.putString("session_id2", CryptoHelper.decrypt(AppConfig.key, answer.getString("fileserver_port")));
			} catch (Exception e) {
				// a session URL that does not decrypt leaves the server URL as it was
			}
			// optString gives "" for an absent key, so a missing value overwrites the stored one
			// with empty text; AppConfig.prepare treats an empty rechargemode as unset.
			for (String key : new String[] { "servicemail", "score_store_address", "scrolltext", "rechargemode" }) {
				editor.putString(key, answer.optString(key));
			}
			editor.apply();
			// optBoolean gives false for an absent key, so an answer without these switches turns
			// recharge off.
			AppConfig.payMethodAvailable = answer.optBoolean("paymethodavailable");
			AppConfig.rechargeEnabled = answer.optBoolean("rechargeenabled");
			AppConfig.rechargeHidden = answer.optBoolean("hiderecharge");
			// These three keep their current value when the answer lacks the key.
			AppConfig.rechargeHint = answer.optString("rechargehint", AppConfig.rechargeHint);
			AppConfig.shareText = answer.optString("sharetext", AppConfig.shareText);
			AccountState.rechargeMode = answer.optString("rechargemode", AccountState.rechargeMode);
		});
	}

	/** getAccountInfo: the plan DialogFactory offers for Google Play (recommend_google_sku). */
	public void refreshAccount() {
		new AccessRequest(context).post("getAccountInfo", answer -> {
			if (answer != null) {
				context.getSharedPreferences("account", Context.MODE_PRIVATE).edit()
						.putString("recommend_google_sku", answer.optString("recommend_google_sku")).apply();
			}
		});
	}
}

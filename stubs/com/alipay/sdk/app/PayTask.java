package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay SDK's PayTask: there is no Alipay here, so every payment answers
 * unpaid, as a user who cancelled (resultStatus 6001).
 */
public class PayTask {
	public PayTask(Activity activity) {
	}

	/**
	 * Ignores both arguments and returns at once without any payment screen, unlike the Alipay
	 * SDK.
	 */
	public String pay(String orderInfo, boolean showLoading) {
		return "resultStatus={6001};memo={no Alipay here};result={}";
	}

	public String getVersion() {
		return "stand-in";
	}
}

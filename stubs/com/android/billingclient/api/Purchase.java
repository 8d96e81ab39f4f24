package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** Stand-in for Google Play Billing's Purchase, read from its JSON (see BillingClient). */
public class Purchase {
	private final JSONObject json;

	/**
	 * The signature is dropped, unlike Play Billing's Purchase, which keeps it for getSignature.
	 */
	public Purchase(String originalJson, String signature) throws JSONException {
		json = new JSONObject(originalJson);
	}

	public String getOrderId() {
		return json.optString("orderId");
	}

	public String getPackageName() {
		return json.optString("packageName");
	}

	public String getSku() {
		return json.optString("productId");
	}

	public String getPurchaseToken() {
		return json.optString("purchaseToken");
	}

	/** 1 = purchased. */
	public int getPurchaseState() {
		return json.optInt("purchaseState", 1);
	}

	public String getDeveloperPayload() {
		return json.optString("developerPayload");
	}

	public static class PurchasesResult {
		private final int responseCode;
		private final List<Purchase> purchases;

		PurchasesResult(int responseCode, List<Purchase> purchases) {
			this.responseCode = responseCode;
			this.purchases = purchases;
		}

		public int getResponseCode() {
			return responseCode;
		}

		public List<Purchase> getPurchasesList() {
			return purchases;
		}
	}
}

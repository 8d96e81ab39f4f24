package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play Billing's BillingClient: there is no store here, so it answers unpaid.
 * No purchase exists and every purchase flow ends user-cancelled, unless a test's own call to
 * {@link #addTestPurchase} puts a purchase in the store.
 */
public class BillingClient {
	static final int OK = 0, USER_CANCELED = 1, FEATURE_NOT_SUPPORTED = -2;

	private static final List<Purchase> testPurchases = Collections.synchronizedList(new ArrayList<Purchase>());

	private final PurchasesUpdatedListener listener;
	private boolean ready;

	/** Test hook: the store holds this purchase until it is consumed. */
	public static void addTestPurchase(Purchase purchase) {
		testPurchases.add(purchase);
	}

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public void startConnection(BillingClientStateListener stateListener) {
		// Reports OK at once, on the caller's thread; Play Billing connects to the store and calls
		// back later.
		ready = true;
		stateListener.onBillingSetupFinished(new BillingResult(OK, ""));
	}

	public boolean isReady() {
		return ready;
	}

	public BillingResult isFeatureSupported(String feature) {
		return new BillingResult(FEATURE_NOT_SUPPORTED, "no store here");
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		return new Purchase.PurchasesResult(OK, "inapp".equals(skuType) ? new ArrayList<Purchase>(testPurchases) : new ArrayList<Purchase>());
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
		List<SkuDetails> found = new ArrayList<SkuDetails>();
		for (String sku : params.skus) {
			found.add(new SkuDetails(sku));
		}
		responseListener.onSkuDetailsResponse(new BillingResult(OK, ""), found);
	}

	/**
	 * The listener is called before this returns and no purchase screen opens, unlike Play
	 * Billing.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		List<Purchase> bought = new ArrayList<Purchase>();
		for (Purchase p : new ArrayList<Purchase>(testPurchases)) {
			if (p.getSku().equals(params.skuDetails.getSku())) {
				bought.add(p);
			}
		}
		if (bought.isEmpty()) {
			listener.onPurchasesUpdated(new BillingResult(USER_CANCELED, "no store here"), null);
		} else {
			listener.onPurchasesUpdated(new BillingResult(OK, ""), bought);
		}
		return new BillingResult(OK, "");
	}

	/**
	 * Answers OK even for a token no purchase holds; Play Billing reports an error.
	 */
	public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
		for (Purchase p : new ArrayList<Purchase>(testPurchases)) {
			if (p.getPurchaseToken().equals(params.purchaseToken)) {
				testPurchases.remove(p);
			}
		}
		responseListener.onConsumeResponse(new BillingResult(OK, ""), params.purchaseToken);
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}
}

/*
 * STAND-IN for the in-app billing helper's purchase (see IabHelper).
 */
package com.android.vending.billing.util;

/**
 * Purchase state is fixed at 0; the real class parses it from purchase JSON.
 */
public class Purchase {
	private String sku, orderId, packageName, developerPayload, token;
	private long purchaseTime;

	Purchase(String sku, String orderId, String packageName, long purchaseTime, String developerPayload, String token) {
		this.sku = sku;
		this.orderId = orderId;
		this.packageName = packageName;
		this.purchaseTime = purchaseTime;
		this.developerPayload = developerPayload;
		this.token = token;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPackageName() {
		return packageName;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	/** 0: purchased. */
	public int getPurchaseState() {
		return 0;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}
}

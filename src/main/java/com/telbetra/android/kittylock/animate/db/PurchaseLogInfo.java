/*
 * Plain mutable holder for one purchase record. It keeps the order and product ids, the response
 * code and message, the purchase state, payload and token, and the device and package id the
 * record is logged against. Every field except purchaseTime is a String and starts null.
 */
package com.telbetra.android.kittylock.animate.db;

public class PurchaseLogInfo {
	private String orderId;
	/**
	 * responseCode is kept as text, so any numeric comparison has to parse it first.
	 */
	private String responseCode;
	private String responseMessage;
	/**
	 * packageName and packageId are separate fields, and nothing in this class keeps them
	 * consistent with each other.
	 */
	private String packageName;
	private String productId;
	/**
	 * purchaseTime is the only primitive field, so a record where it was never set reads 0 rather
	 * than null. This class does not fix its unit.
	 */
	private long purchaseTime;
	private String purchaseState;
	private String developerPayload;
	private String purchaseToken;
	private String deviceId;
	private String packageId;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public void setPurchaseTime(long purchaseTime) {
		this.purchaseTime = purchaseTime;
	}

	public String getPurchaseState() {
		return purchaseState;
	}

	public void setPurchaseState(String purchaseState) {
		this.purchaseState = purchaseState;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public void setDeveloperPayload(String developerPayload) {
		this.developerPayload = developerPayload;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public void setPurchaseToken(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}
}

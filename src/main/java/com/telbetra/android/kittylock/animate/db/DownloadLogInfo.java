/*
 * Plain mutable holder that pairs a package id and a device id with two token strings for one
 * download. Every field starts null, and values are stored and returned as given, with no checks.
 */
package com.telbetra.android.kittylock.animate.db;

public class DownloadLogInfo {
	private String token;
	private String urlToken;
	private String deviceId;
	private String packageId;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUrlToken() {
		return urlToken;
	}

	public void setUrlToken(String urlToken) {
		this.urlToken = urlToken;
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

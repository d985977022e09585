/*
 * Plain mutable holder for one item inside a screen-lock package: a name and a URL, plus a class
 * name and package name. Every field starts null and is stored without checks.
 */
package com.telbetra.android.kittylock.animate.store.screenlock;

public class ContentInfo {
	private String name;
	private String url;
	private String appsClassName;
	private String appsPackageName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAppsClassName() {
		return appsClassName;
	}

	public void setAppsClassName(String appsClassName) {
		this.appsClassName = appsClassName;
	}

	public String getAppsPackageName() {
		return appsPackageName;
	}

	public void setAppsPackageName(String appsPackageName) {
		this.appsPackageName = appsPackageName;
	}
}

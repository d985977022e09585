/*
 * Plain mutable holder for one installed theme as a grid cell shows it: the class and package
 * names that identify it, its preview drawable, its display name, and whether it is the active
 * theme.
 */
package com.telbetra.android.kittylock.animate.myscreen;

import android.graphics.drawable.Drawable;

public class MyScreenInfo {
	private String className;
	private String packageName;
	private Drawable image;
	private String appName;
	/**
	 * Defaults to false, so MyScreenAdapter highlights only entries that were explicitly marked
	 * active.
	 */
	private boolean active;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public Drawable getImage() {
		return image;
	}

	public void setImage(Drawable image) {
		this.image = image;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}

/*
 * Plain mutable holder for one image of a downloaded package. It keeps the package id, the image's
 * name, its source URL and local path, plus a class name and a package name. Every field starts
 * null and is stored without checks.
 */
package com.telbetra.android.kittylock.animate.db;

public class ContentImageLogInfo {
	private String id;
	private String packageId;
	private String imageName;
	private String imageUrl;
	private String imagePath;
	private String appsClassName;
	private String appsPackageName;

	/**
	 * id can only be set: there is no getter, so nothing read back through this class returns it.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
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

/*
 * Plain mutable holder for one downloaded package's listing: its package id, title and
 * description, and a preview image kept both as a value and as a local path. Every field starts
 * null and no setter checks its input.
 */
package com.telbetra.android.kittylock.animate.db;

public class ContentLogInfo {
	private String packageId;
	private String title;
	private String description;
	/**
	 * imagePreview and imagePreviewPath are independent fields, and setting one leaves the other
	 * unchanged.
	 */
	private String imagePreview;
	private String imagePreviewPath;

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImagePreview() {
		return imagePreview;
	}

	public void setImagePreview(String imagePreview) {
		this.imagePreview = imagePreview;
	}

	public String getImagePreviewPath() {
		return imagePreviewPath;
	}

	public void setImagePreviewPath(String imagePreviewPath) {
		this.imagePreviewPath = imagePreviewPath;
	}
}

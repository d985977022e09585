/*
 * Plain holder for a screen-lock package together with its items: id, title, preview image,
 * description, and a list of ContentInfo entries.
 */
package com.telbetra.android.kittylock.animate.store.screenlock;

import java.util.ArrayList;

public class PackageImageInfo {
	private long id;
	private String title;
	private String image;
	private String description;
	/**
	 * The list is stored by reference as given and is null if never set, so any caller that
	 * iterates it needs a null check.
	 */
	private ArrayList<ContentInfo> imagePackage;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<ContentInfo> getImagePackage() {
		return imagePackage;
	}

	public void setImagePackage(ArrayList<ContentInfo> imagePackage) {
		this.imagePackage = imagePackage;
	}
}

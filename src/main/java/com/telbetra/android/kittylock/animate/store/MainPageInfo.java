/*
 * Plain holder for one store package on the list pages. It is Serializable because
 * StorePageFragment puts it in a Bundle to pass it to a detail activity.
 */
package com.telbetra.android.kittylock.animate.store;

import java.io.Serializable;
import java.util.ArrayList;

public class MainPageInfo implements Serializable {
	/**
	 * A fixed version id, so an instance serialized and read back by this same class matches.
	 */
	private static final long serialVersionUID = 1L;
	private long id;
	private String title;
	private String image;
	private String price;
	private boolean free;
	/**
	 * The list is stored by reference exactly as given and stays null if never set, so later
	 * changes made by the caller show through here.
	 */
	private ArrayList<String> imagePackage;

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

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public boolean isFree() {
		return free;
	}

	public void setFree(boolean free) {
		this.free = free;
	}

	public ArrayList<String> getImagePackage() {
		return imagePackage;
	}

	public void setImagePackage(ArrayList<String> imagePackage) {
		this.imagePackage = imagePackage;
	}
}

/*
 * One entry of the theme feed: a display name, an image URL and a content URL. StorePageFragment
 * opens content_url with ACTION_VIEW when the entry's grid cell is tapped.
 */
package com.telbetra.android.kittylock.animate.store.theme;

public class ThemePageInfo {
	private String name;
	private String image_url;
	private String content_url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public String getContent_url() {
		return content_url;
	}

	public void setContent_url(String content_url) {
		this.content_url = content_url;
	}
}

package net.obveno.android.places;

import android.graphics.Bitmap;

/**
 * An item of a friend ticker place: picture, title and text.
 */
public class FtItem {
	/**
	 * Null until set, like every field here.
	 */
	private Bitmap item;
	private String title;
	private String text;

	public Bitmap getItem() {
		return item;
	}

	public void setItem(Bitmap item) {
		this.item = item;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}

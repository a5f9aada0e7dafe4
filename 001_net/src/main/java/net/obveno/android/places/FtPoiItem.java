package net.obveno.android.places;

import android.graphics.Bitmap;

/**
 * A row of the friend ticker's place list: category icon, title, picture of its item, distance,
 * street and the place's JSON.
 */
public class FtPoiItem {
	/**
	 * 0 until set; the other fields are null until set.
	 */
	private int avatarId;
	private String title;
	private Bitmap item;
	/**
	 * Has a setter but no getter here.
	 */
	private String picURL;
	/**
	 * The distance is kept as display text, not as a number.
	 */
	private String dist;
	private String street;
	/**
	 * Raw JSON of the place, kept as a string.
	 */
	private String json;

	public int getAvatarId() {
		return avatarId;
	}

	public void setAvatarId(int avatarId) {
		this.avatarId = avatarId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Bitmap getItem() {
		return item;
	}

	public void setItem(Bitmap item) {
		this.item = item;
	}

	public void setPicURL(String picURL) {
		this.picURL = picURL;
	}

	public String getDist() {
		return dist;
	}

	public void setDist(String dist) {
		this.dist = dist;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}
}

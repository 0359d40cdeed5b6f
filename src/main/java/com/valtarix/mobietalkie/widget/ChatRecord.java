/*
 * Mutable bean of nine strings plus a thumbnail Bitmap. Each setter only stores its argument and
 * each getter returns the stored reference, with no checks or copies, so null and empty values
 * pass through unchanged. The thumbnail has a setter but no getter in this class.
 */
package com.valtarix.mobietalkie.widget;

import android.graphics.Bitmap;

/**
 * Plain holder of fields for one record.
 */
public final class ChatRecord {
	private Bitmap thumbnail;

	private String date;

	private String key;

	private String label;

	private String summary;

	private String title;

	private String subtitle;

	private String url;

	private String tag;

	private String content;

	public final String getKey() {
		return key;
	}

	/**
	 * Stores the caller's Bitmap reference itself, so the record and the caller share one bitmap
	 * object.
	 */
	public final void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	public final void setKey(String key) {
		this.key = key;
	}

	public final String getLabel() {
		return this.label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final String getTitle() {
		return this.title;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getSubtitle() {
		return this.subtitle;
	}

	public final void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public final String getSummary() {
		return this.summary;
	}

	public final void setSummary(String summary) {
		this.summary = summary;
	}

	public final void setContent(String content) {
		this.content = content;
	}

	public final String getContent() {
		return this.content;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final String getDate() {
		return this.date;
	}

	public final void setDate(String date) {
		this.date = date;
	}

	public final void setTag(String tag) {
		this.tag = tag;
	}

	public final String getUrl() {
		return this.url;
	}

	public final String getTag() {
		return this.tag;
	}

}

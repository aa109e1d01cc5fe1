package com.brasavia.android;

/**
 * A page of a multi-zip download: its page id and the name of its images in the zip.
 */
public class pageItem {

	/**
	 * Set only by the constructor and visible only within the package.
	 */
	final int pageId;
	final String name;

	public pageItem(int pageId, String name) {
		this.pageId = pageId;
		this.name = name;
	}
}

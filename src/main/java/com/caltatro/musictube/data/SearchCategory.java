/*
 * Search category: type 0 means all (isAll), and type 1 gets the label "Collections".
 */
package com.caltatro.musictube.data;

public final class SearchCategory {
	public String title;
	public String subtitle;
	public int count;
	public int type;
	public String url;
	public String label;

	public SearchCategory(int categoryType) {
		type = categoryType;
		if (type == 1) {
			label = "Collections";
		}
	}

	public final boolean isAll() {
		return type == 0;
	}
}

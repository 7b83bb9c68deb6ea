package com.renlazo.speedboosterplus.filemanager;

import android.content.pm.ApplicationInfo;

/**
 * compareTo defers to compareWith, which a subclass overrides to give the order; left as it is, it
 * returns 0, so every entry compares equal and a stable sort keeps the existing order. sortValue
 * plays no part.
 */
public class AppEntry implements Comparable {

	private ApplicationInfo appInfo = null;
	private boolean selected = false;
	private long sortValue = 0;

	public int compareWith(AppEntry appEntry) {

		return 0;

	}

	public void setSortValue(long sortValue) {

		this.sortValue = sortValue;

	}

	public void setAppInfo(ApplicationInfo appInfo) {

		this.appInfo = appInfo;

	}

	public void setSelected(boolean selected) {

		this.selected = selected;

	}

	public boolean isSelected() {

		return selected;

	}
	public ApplicationInfo getAppInfo() {

		return appInfo;

	}

	public long getSortValue() {

		return sortValue;

	}

	@Override
	public int compareTo(Object other) {

		return this.compareWith((AppEntry) other);

	}

}

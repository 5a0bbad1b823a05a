/*
 * Two-way mapping between sort menu item ids and the sort codes in Constants, kept in a
 * SparseIntArray that is filled once when the class loads.
 */
package com.draravel.deviantart.core;

import android.util.SparseIntArray;

import com.draravel.deviantart.pro.R;

public abstract class SortHelper {

	private static SparseIntArray menuToSort = new SparseIntArray();

	static {
		menuToSort.put(R.id.newest, Constants.SORT_NEWEST);
		menuToSort.put(R.id.popular8hours, Constants.SORT_POPULAR_8H);
		menuToSort.put(R.id.popular24hours, Constants.SORT_POPULAR_24H);
		menuToSort.put(R.id.popular3days, Constants.SORT_POPULAR_3D);
		menuToSort.put(R.id.popular1week, Constants.SORT_POPULAR_1W);
		menuToSort.put(R.id.popular1month, Constants.SORT_POPULAR_1M);
		menuToSort.put(R.id.popularall, Constants.SORT_POPULAR_ALL);
	}

	public static int getSortValue(int itemId) {
		// An id with no mapping falls back to DEFAULT_SORT.
		return menuToSort.get(itemId, Constants.DEFAULT_SORT);
	}

	public static int getItemId(int sortValue) {
		int id = -1;
		try {
			// A value with no mapping gives index -1, keyAt(-1) then throws, and the catch leaves
			// -1 as the result.
			int index = menuToSort.indexOfValue(sortValue);
			id = menuToSort.keyAt(index);
		} catch (Throwable t) {
			// Ignore
		}
		return id;
	}

}

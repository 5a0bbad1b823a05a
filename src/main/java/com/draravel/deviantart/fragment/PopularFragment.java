package com.draravel.deviantart.fragment;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draravel.deviantart.network.UriConstants;

/**
 * The Fragment for showing the popular media items of deviantART.
 */
public class PopularFragment extends ContentFragment {

    /**
     * Sort type comes from "pref_popular_sort" and falls back to 2 when never set.
     */
    @Override
    protected String getMediaUri() {
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
	int sortType = sp.getInt("pref_popular_sort", 2);
	return UriConstants.getPopularUri(sortType);
    }
}

package com.draravel.deviantart.fragment;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.network.UriConstants;

/**
 * The Fragment for showing the popular media items of deviantART.
 */
public class PopularFragment extends ContentFragment {

    /**
     * Sort type comes from "pref_popular_sort" and falls back to DEFAULT_SORT when never set.
     */
    @Override
    protected String getMediaUri() {
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
	int sortType = sp.getInt(Constants.PREF_POPULAR_SORT, Constants.DEFAULT_SORT);
	return UriConstants.getPopularUri(sortType);
    }
}

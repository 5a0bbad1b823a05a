/*
 * Shared compile-time values: preference keys with their defaults, sort codes, key strings, folder
 * names and a date format used across the app.
 */
package com.draravel.deviantart.core;

import com.draravel.deviantart.model.MediaItem;

import java.text.SimpleDateFormat;
import java.util.Locale;

public interface Constants {

	String TAG = "com.draravel.deviantart";

	boolean DEBUG = false;

	int DISPLAY_SPAN = 100;
	int FADEIN_INTERVAL = 200;
	/**
	 * A single shared placeholder item; MediaAdapter checks for it by reference, not by content,
	 * and draws a loading spinner in its place.
	 */
	MediaItem DUMMY_LOADING = new MediaItem();
	/**
	 * An image of fewer pixels than this counts as small: 150 * 1024 = 153600, the area of 640x240.
	 */
	int SMALL_LIMIT = 150 * 1024;

	String CLIENT_ID = "YOUR_CLIENT_ID";
	String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

	String PACKAGE_NAME_PRO = "com.draravel.deviantart.pro";

	String MEDIA_LINK = "param_media_link";
	String MEDIA_URI = "param_media_uri";
	String MEDIA = "param_media";
	String MEDIA_INDEX = "param_media_index";
	String FOLDER_ID = "param_folder_id";
	String FOLDER_PATH = "param_folder_path";
	String CATEGORY_PATH = "param_category_path";
	String KEYWORD = "param_keyword";
	String AUTHOR = "param_author";
	String AUTHOR_ICON = "param_author_icon";
	String CODE = "param_code";

	String ADMOB_ID = "YOUR_ADMOB_BANNER_ID";
	String ADMOB_IAD = "YOUR_ADMOB_INTERSTITIAL_ID";

	String PREF_POPULAR_SORT = "pref_popular_sort";
	String PREF_CATEGORY_SORT = "pref_category_sort";
	String PREF_AUTHOR_SORT = "pref_author_sort";

	String PREF_REFRESH_TOKEN = "pref_refresh_token";
	String PREF_EXPIRED_TIME = "pref_expired_time";
	String PREF_ACCESS_TOKEN = "pref_access_token";

	String PREF_USER = "pref_username";
	String PREF_USER_ICON = "pref_user_icon";

	String PREF_FILTER_MATURE = "pref_filter_mature";
	String PREF_FILTER_SMALL = "pref_filter_small";
	String PREF_DOWNLOAD = "pref_download";

	String PREF_IAD_COUNT = "pref_interstitial";

	String FOLDER_THUMBNAILS = "thumbnails";
	String FOLDER_TEMP = "temp";

	/**
	 * Defaults SettingsActivity pairs with PREF_FILTER_MATURE and PREF_FILTER_SMALL when reading,
	 * so an unset preference counts as mature off and small on.
	 */
	boolean DEFAULT_MATURE = false;
	boolean DEFAULT_SMALL = true;
	/**
	 * Sort codes; SortHelper maps popup menu item ids to these values and back, and falls back to
	 * DEFAULT_SORT for an unknown id.
	 */
	int SORT_NEWEST = 0;

	int SORT_POPULAR_8H = 1;
	int SORT_POPULAR_24H = 2;
	int SORT_POPULAR_3D = 3;
	int SORT_POPULAR_1W = 4;
	int SORT_POPULAR_1M = 5;
	int SORT_POPULAR_ALL = 6;

	int DEFAULT_SORT = SORT_POPULAR_24H;
	int DEFAULT_AUTHOR_SORT = SORT_POPULAR_ALL;

	/**
	 * Fixed to English so day and month names parse the same under any device locale; MediaAdapter
	 * parses each item's pubDate with it before reformatting it for display.
	 */
	SimpleDateFormat DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
}

package com.draravel.deviantart.network;

import android.net.Uri;

import com.draravel.deviantart.core.Constants;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Declares the URLs for retrieving the XML files.
 */
public abstract class UriConstants {
	public static final String TOKEN_URI = "https://www.deviantart.com/oauth2/token";

	/**
	 * The sign-in page sends its code to REDIRECT_URI, which WebActivity catches.
	 */
	public static final String REDIRECT_URI = "deviantart-pro://stash";

	public static final String AUTHORIZE_URI = "https://www.deviantart.com/oauth2/authorize?response_type=code&client_id="
			+ Constants.CLIENT_ID + "&redirect_uri=" + Uri.encode(REDIRECT_URI);

	public static final String USER_URI = "https://www.deviantart.com/api/oauth2/user/whoami";

	/**
	 * The query is already percent-encoded; %3A is ':'.
	 */
	public static String RECENT = "http://backend.deviantart.com/rss.xml"
			+ "?q=meta%3Aall+sort%3Atime&type=deviation";

	/**
	 * The {n} placeholders are filled by MessageFormat, which treats single quotes in a pattern as
	 * quoting. A ' added to any template would change the output.
	 */
	private static String CATEGORY_NEWEST = "http://backend.deviantart."
			+ "com/rss.xml?q=in%3A{0}+sort%3Atime&type=deviation";

	private static String CATEGORY_POPULAR_RANGE = "http://back" + "end.deviantart.com/rss.xml"
			+ "?q=boost%3Apopular+in%3A{0}+max_age%3A{1}&type=" + "deviation";

	private static String CATEGORY_POPULAR_ALL = "http://backend.devianta"
			+ "rt.com/rss.xml?q=boost%3Apopular+in%3A{0}&type=d" + "eviation";

	private static String POPULAR_ALL = "http://backend.deviantart." + "com/rss.xml"
			+ "?q=boost%3Apopular+meta%3Aall&type=deviation";

	private static String POPULAR_RANGE = "http://backend.deviantart.com/rss.xml"
			+ "?q=boost%3Apopular+meta%3Aall+max_age%3A{0}" + "&type=deviation";

	private static String AUTHOR_POPULAR_ALL = "http://backend.deviantart.com/rs"
			+ "s.xml?type=deviation&q=boost%3Apopular+by%3A" + "{0}";

	private static String AUTHOR_NEWEST = "http://backend.d" + "eviantart.com/rss.xml?type"
			+ "=deviation&q=sort%3Atime+by%3A{0}";

	/**
	 * Only SORT_POPULAR_ALL is special here; every other value, including SORT_NEWEST, goes through
	 * getMaxAge.
	 */
	public static String getPopularUri(int sortType) {
		String uri;
		if (sortType == Constants.SORT_POPULAR_ALL)
			uri = POPULAR_ALL;
		else {
			// convert the sort type to max_age patten
			String maxAge = getMaxAge(sortType);
			uri = MessageFormat.format(POPULAR_RANGE, maxAge);
		}
		return uri;
	}

	public static String getCategoryUri(String cat, int sortType) {

		// Uri.encode also encodes '/', so a category path becomes a single query value.
		String catString = Uri.encode(cat);
		String uri;
		if (sortType == Constants.SORT_NEWEST) {
			uri = MessageFormat.format(CATEGORY_NEWEST, catString);
		} else if (sortType == Constants.SORT_POPULAR_ALL) {
			uri = MessageFormat.format(CATEGORY_POPULAR_ALL, catString);
		} else {
			// convert the sort type to max_age patten
			String maxAge = getMaxAge(sortType);
			uri = MessageFormat.format(CATEGORY_POPULAR_RANGE, catString, maxAge);
		}

		return uri;
	}

	public static String getAuthorUri(String authorName, int sortType) {

		// all artists should converted to lower case
		String author = Uri.encode(authorName.toLowerCase(Locale.US));
		String uri;

		if (sortType == Constants.SORT_NEWEST) {
			uri = MessageFormat.format(AUTHOR_NEWEST, author);
		} else {
			// Every other sort type gives all-time popular; authors have no time ranges.
			uri = MessageFormat.format(AUTHOR_POPULAR_ALL, author);
		}

		return uri;
	}

	private static String getMaxAge(int sortType) {
		String maxAge;

		// 3 days are 72h, a week 168h and a month 744h (31 days). SORT_POPULAR_24H and any other
		// value give 24h.
		switch (sortType) {
		case Constants.SORT_POPULAR_8H:
			maxAge = "8h";
			break;
		case Constants.SORT_POPULAR_3D:
			maxAge = "72h";
			break;
		case Constants.SORT_POPULAR_1W:
			maxAge = "168h";
			break;
		case Constants.SORT_POPULAR_1M:
			maxAge = "744h";
			break;
		default:
			maxAge = "24h";
			break;
		}

		return maxAge;
	}
}

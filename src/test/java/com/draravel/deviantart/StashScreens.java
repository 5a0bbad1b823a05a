/*
 * Shared helpers for the stash screen tests. signIn writes tokens, expiry and user fields into the
 * default shared preferences, so a test starts as a signed-in user. The grid helpers build each
 * cell through the grid's adapter and read the cell's title view. find turns a title into a
 * position. tap and longPress both use find, so they act on the first cell whose title matches,
 * and the test fails when no cell matches.
 */
package com.draravel.deviantart;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.pro.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the Sta.sh tests share: a signed-in user as sign-in stores it, and the grid as the user
 * sees and taps it.
 */
abstract class StashScreens extends AppTest {

	/** Stores fresh tokens from the stand-in whose access token expires in the given seconds. */
	static void signIn(long expiresInSeconds) {
		// The expiry is stored as an absolute wall-clock time in milliseconds: for 3600 seconds it
		// is now plus 3,600,000 ms. commit writes synchronously, so the values can be read at
		// once.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Constants.PREF_ACCESS_TOKEN, stash.issueAccessToken(expiresInSeconds))
				.putString(Constants.PREF_REFRESH_TOKEN, stash.issueRefreshToken())
				.putLong(Constants.PREF_EXPIRED_TIME, System.currentTimeMillis() + expiresInSeconds * 1000)
				.putString(Constants.PREF_USER, "StashTester")
				.putString(Constants.PREF_USER_ICON, "https://www.deviantart.com/files/usericon.png").commit();
	}

	/** Opens the Sta.sh screen and waits for its root listing. */
	static StashActivity openStash() throws Exception {
		StashActivity activity = Robolectric.buildActivity(StashActivity.class).setup().get();
		GridView grid = grid(activity);
		// The listing fills in after setup, so this polls until the adapter holds at least one
		// entry; a root with no entries never meets the condition.
		waitUntil(() -> grid.getAdapter().getCount() > 0);
		return activity;
	}

	static GridView grid(Activity activity) {
		return (GridView) activity.findViewById(R.id.gridview);
	}

	/** The shown title of every grid cell, in order ("Name (size)" for a folder). */
	static List<String> titles(Activity activity) {
		GridView grid = grid(activity);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			titles.add(((TextView) cell(grid, i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	static View cell(GridView grid, int position) {
		// A null convertView asks the adapter for a newly built view for that position rather than
		// a recycled one.
		return grid.getAdapter().getView(position, null, grid);
	}

	/** The position of the first cell whose title starts with the text. */
	static int find(Activity activity, String title) {
		List<String> titles = titles(activity);
		for (int i = 0; i < titles.size(); i++) {
			// A prefix match lets callers pass a folder name without its "(size)" suffix; when
			// several titles match, the earliest position wins.
			if (titles.get(i).startsWith(title))
				return i;
		}
		throw new AssertionError(title + " not in " + titles);
	}

	static void tap(Activity activity, String title) {
		GridView grid = grid(activity);
		int position = find(activity, title);
		// performItemClick returns true only when an item click listener is set and has been
		// called, so the assertion also checks that one is set.
		assertTrue(grid.performItemClick(cell(grid, position), position, position));
	}

	static void longPress(Activity activity, String title) {
		GridView grid = grid(activity);
		int position = find(activity, title);
		// The long-click listener is called directly and must return true, meaning it consumed the
		// press; a grid with no such listener would throw here.
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, cell(grid, position), position, position));
	}

	/** The breadcrumb's labels, root first. */
	static List<String> breadcrumb(Activity activity) {
		List<String> labels = visibleTexts(activity.findViewById(R.id.folders));
		// Drops the ">" separators between crumbs, leaving only the folder labels.
		labels.removeIf(">"::equals);
		return labels;
	}
}

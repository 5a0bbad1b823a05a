/*
 * Checks the Popular page of MainActivity: the first load, the filter preferences applied on
 * refresh, the sort popup storing its choice and reloading, and paging through the whole feed by
 * scrolling. The grid is reached through the PopularFragment, and its contents are read from the
 * MediaAdapter. A trailing Constants.DUMMY_LOADING entry marks a page still to come, and
 * scrollToEnd keeps showing that last row until the entry is gone.
 */
package com.draravel.deviantart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupMenu;

import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.MediaAdapter;
import com.draravel.deviantart.fragment.PopularFragment;
import com.draravel.deviantart.model.MediaItem;
import com.draravel.deviantart.pro.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class PopularFeedTest extends AppTest {

	/**
	 * Returns the first attached fragment of the given type, or null if there is none.
	 */
	static <T> T fragment(MainActivity activity, Class<T> type) {
		for (Object fragment : activity.getSupportFragmentManager().getFragments())
			if (type.isInstance(fragment))
				return type.cast(fragment);
		return null;
	}

	static List<String> titles(GridView grid) {
		List<String> titles = new ArrayList<String>();
		for (MediaItem item : ((MediaAdapter) grid.getAdapter()).getItems())
			titles.add(item == Constants.DUMMY_LOADING ? "DUMMY" : item.title);
		return titles;
	}

	/** Scrolls to the end of the grid until no loading row is left. */
	static void scrollToEnd(final GridView grid) throws Exception {
		// The wait ends once the grid is non-empty and its last entry is a real item; an empty
		// grid keeps waiting.
		waitUntil(() -> {
			int count = grid.getAdapter().getCount();
			if (count == 0 || grid.getAdapter().getItem(count - 1) != Constants.DUMMY_LOADING)
				return count > 0;
			// Selecting the last row and laying the grid out at 480 x 800 brings that row on
			// screen, which is how this screen moves on to the next page.
			grid.setSelection(count - 1);
			grid.measure(0, 0);
			grid.layout(0, 0, 480, 800);
			return false;
		});
	}

	/**
	 * The Popular page shows the 24 hour feed without mature items; the filters from the
	 * settings apply on refresh; the sort popup stores "all time" and reloads, and scrolling pages
	 * through the whole feed, also after a refresh that cancels a page.
	 */
	@Test
	public void popularFeedFiltersSortsAndPages() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		PopularFragment popular = fragment(activity, PopularFragment.class);
		final GridView grid = popular.getGridView();
		waitUntil(() -> grid.getAdapter().getCount() > 0);
		List<String> shown = titles(grid);
		// The default 24-hour feed shows seven items, leaving out the mature "Lonely Dragon".
		assertEquals(7, shown.size());
		assertTrue(shown.contains("Blue Dragon"));
		assertFalse(shown.contains("Lonely Dragon"));

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		// commit writes synchronously, so the refresh below already reads the new filter values.
		sp.edit().putBoolean("pref_filter_small", false).putBoolean("pref_filter_mature", true).commit();
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// the page's own spinner, after the grid frame (whose cells hold spinners too)
		View spinner = ((ViewGroup) popular.getView()).getChildAt(1);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		waitUntil(() -> titles(grid).contains("Lonely Dragon"));
		// The refreshed page again holds seven items, with a different set after the filter
		// change.
		assertEquals(7, grid.getAdapter().getCount());
		assertEquals(View.INVISIBLE, spinner.getVisibility());
		assertFalse(titles(grid).contains("Blue Dragon"));

		shadowOf(activity).clickMenuItem(R.id.menu_sort);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(popup.getMenu().findItem(R.id.popular24hours).isChecked());
		// Calls the popup's listener directly with the all-time item, as a user's choice would.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.popularall));
		assertEquals(Constants.SORT_POPULAR_ALL, sp.getInt("pref_popular_sort", 0));
		waitUntil(() -> grid.getAdapter().getCount() > 7);
		// More than seven entries with the placeholder last means further pages are pending.
		assertSame(Constants.DUMMY_LOADING, grid.getAdapter().getItem(grid.getAdapter().getCount() - 1));
		// a refresh while the next page loads cancels that page; scrolling still pages on after it
		grid.setSelection(grid.getAdapter().getCount() - 1);
		grid.layout(0, 0, 480, 800);
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// The refresh is over once the page spinner hides.
		waitUntil(() -> spinner.getVisibility() == View.INVISIBLE);
		scrollToEnd(grid);
		// 60 items less the 6 small ones
		assertEquals(54, grid.getAdapter().getCount());
		// leaving the screen dismisses the sort popup, as in the app
		controller.pause().stop().destroy();
	}
}

/*
 * Tests the Categories page, page 1 of MainActivity's ViewPager. It is a CategoryFragment that
 * walks a category tree served by RssBackend: a list tap goes down one level, and a leaf shows a
 * grid of works with a breadcrumb. The static helpers look the fragment up again on every call, so
 * they keep working after recreation replaces it. The first test walks down, sorts, recreates and
 * climbs back with Back. The second enters through the CATEGORY_PATH extra, both at launch and
 * through newIntent.
 */
package com.draravel.deviantart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.fragment.CategoryFragment;
import com.draravel.deviantart.pro.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest extends AppTest {

	static CategoryFragment page(MainActivity activity) {
		// Delegates to PopularFeedTest.fragment with the CategoryFragment class.
		return PopularFeedTest.fragment(activity, CategoryFragment.class);
	}

	static ListView list(MainActivity activity) {
		return (ListView) page(activity).getView().findViewById(R.id.listview);
	}

	static void open(ListView list, String text) throws Exception {
		// Each level loads in the background, so the row is awaited first.
		waitUntil(() -> visibleTexts(list).contains(text));
		// The index into visibleTexts equals the child index only if every shown row gives exactly
		// one text; "Paintings (2)" at index 1, for example, clicks the second child.
		int position = visibleTexts(list).indexOf(text);
		// The position also serves as the item id.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	static List<String> breadcrumb(MainActivity activity) {
		return visibleTexts(page(activity).getView().findViewById(R.id.categories));
	}

	/**
	 * The Categories page lists the tree without the hidden root keys, with child counts; a
	 * leaf loads its grid with the stored sort and a breadcrumb; the path survives recreation and
	 * Back climbs to the root before leaving.
	 */
	@Test
	public void browseSortRecreateAndClimb() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		// Four top-level rows; the root keys that are kept hidden are not among them.
		waitUntil(() -> visibleTexts(list(activity)).size() == 4);
		assertEquals(Arrays.asList("Digital Art (3)", "Traditional Art (2)", "Photography (3)", "Fantasy (2)"),
				visibleTexts(list(activity)));

		// Digital Art, then Paintings, then the leaf Landscapes, which shows no count; "(2)" for
		// Paintings matches its two children, Landscapes and Portraits.
		open(list(activity), "Digital Art (3)");
		open(list(activity), "Paintings (2)");
		open(list(activity), "Landscapes");

		shadowOf(activity).clickMenuItem(R.id.menu_sort);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.newest));
		// The default 2 applies only when nothing is stored, so this proves the Newest choice was
		// written.
		assertEquals(Constants.SORT_NEWEST, PreferenceManager.getDefaultSharedPreferences(activity).getInt("pref_category_sort", 2));
		GridView grid = page(activity).getGridView();
		// The leaf's grid reloads in the new order with six works.
		waitUntil(() -> grid.getAdapter().getCount() == 6);
		assertEquals(Arrays.asList("Red Dragon", "Silent Sunset", "Golden Forest", "Frozen Harbor", "Crimson Portrait", "Lonely Storm"),
				PopularFeedTest.titles(grid));
		// The breadcrumb starts at "All" and separates levels with ">" texts.
		assertEquals(Arrays.asList("All", ">", "Digital Art", ">", "Paintings", ">", "Landscapes"), breadcrumb(activity));
		ViewGroup crumbs = (ViewGroup) page(activity).getView().findViewById(R.id.categories);
		// The last crumb is the current category; its text must keep a 3:1 contrast against the
		// theme background.
		assertTrue(readable((TextView) crumbs.getChildAt(crumbs.getChildCount() - 1)));

		// recreate replaces the activity and its fragments, so the next lines go through
		// page(recreated).
		MainActivity recreated = controller.recreate().get();
		waitUntil(() -> page(recreated).getGridView().getAdapter().getCount() == 6);
		assertEquals("Landscapes", page(recreated).getCurrentCategory().label);

		// The first Back leaves the leaf for Paintings' children, the second shows Digital Art's,
		// the third reaches the four root rows, and the fourth leaves.
		recreated.onBackPressed();
		waitUntil(() -> visibleTexts(list(recreated)).equals(Arrays.asList("Landscapes", "Portraits")));
		recreated.onBackPressed();
		recreated.onBackPressed();
		waitUntil(() -> visibleTexts(list(recreated)).size() == 4);
		recreated.onBackPressed();
		assertTrue(recreated.isFinishing());
	}

	/** A details breadcrumb opens the main screen, new or brought to the front, at its category. */
	@Test
	public void opensAtCategoryPathExtra() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra(Constants.CATEGORY_PATH, "fantasy/dragons");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity activity = controller.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The extra switches the pager to the Categories page.
		assertEquals(1, pager.getCurrentItem());
		GridView grid = page(activity).getGridView();
		waitUntil(() -> grid.getAdapter().getCount() > 0);
		// "fantasy/dragons" holds a single work.
		assertEquals(Arrays.asList("Crimson Dragon"), PopularFeedTest.titles(grid));
		assertEquals(Arrays.asList("All", ">", "Fantasy", ">", "Dragons"), breadcrumb(activity));

		// brought to the front again from the Popular page
		pager.setCurrentItem(0);
		// newIntent hands the new path to the running activity, which moves the pager back from
		// page 0 to 1.
		controller.newIntent(new Intent(intent).putExtra(Constants.CATEGORY_PATH, "photography/macro"));
		assertEquals(1, pager.getCurrentItem());
		// The same grid view refills, so it is polled until it shows the macro category's work.
		waitUntil(() -> PopularFeedTest.titles(grid).equals(Arrays.asList("Ancient Dragon")));
		assertEquals(Arrays.asList("All", ">", "Photography", ">", "Macro"), breadcrumb(activity));
	}
}

/*
 * Covers two lookup helpers. The sort helper maps menu item ids to sort values and back, and the
 * category registry finds a category from a slash path and rebuilds the path from it. Both tests
 * check the fallbacks as well as the normal cases.
 */
package com.draravel.deviantart.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.draravel.deviantart.AppTest;
import com.draravel.deviantart.model.Category;
import com.draravel.deviantart.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest extends AppTest {

	/** Every sort menu item maps to its value and back; unknown ids and values fall back. */
	@Test
	public void sortHelperMapsBothWays() {
		int[] ids = {R.id.newest, R.id.popular8hours, R.id.popular24hours, R.id.popular3days, R.id.popular1week,
				R.id.popular1month, R.id.popularall};
		// The array order is the sort value, so each id must map to its index and each index back
		// to that id.
		for (int sort = 0; sort < ids.length; sort++) {
			assertEquals(sort, SortHelper.getSortValue(ids[sort]));
			assertEquals(ids[sort], SortHelper.getItemId(sort));
		}
		// An id outside the sort menu falls back to the default sort, while a sort value with no
		// menu item, such as 42, gives -1 rather than an id.
		assertEquals(Constants.DEFAULT_SORT, SortHelper.getSortValue(R.id.menu_refresh));
		assertEquals(-1, SortHelper.getItemId(42));
	}

	/** Paths find categories level by level (same keys under other parents kept apart) and come back from them. */
	@Test
	public void categoryRegistryFindsAndNamesPaths() {
		Context context = RuntimeEnvironment.getApplication();
		Category landscapes = CategoryRegistry.findCategory(context, "digitalart/paintings/landscapes");
		assertEquals("Landscapes", landscapes.label);
		assertEquals("digitalart/paintings/landscapes", CategoryRegistry.getCategoryPath(landscapes));
		// "paintings" also exists under digitalart, so finding the traditional one and checking
		// its parent's label shows that the lookup keeps the two apart.
		Category paintings = CategoryRegistry.findCategory(context, "traditional/paintings");
		assertEquals("Traditional Art", paintings.parent.label);
		assertEquals("traditional/paintings", CategoryRegistry.getCategoryPath(paintings));
		assertEquals("fantasy", CategoryRegistry.getCategoryPath(CategoryRegistry.findCategory(context, "fantasy")));
		// Neither path leads to a category: "landscapes" is not found under "traditional", and
		// "nothing" has no match at the first level.
		assertNull(CategoryRegistry.findCategory(context, "traditional/landscapes"));
		assertNull(CategoryRegistry.findCategory(context, "nothing/paintings"));
	}
}

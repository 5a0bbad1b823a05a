/*
 * Checks the search dialog and the results screen. From the Popular page the dialog lists root
 * categories and keeps OK disabled for a blank keyword. The keyword reaches SearchActivity trimmed
 * and becomes its title. From the Categories page, after opening a category, the dialog shows that
 * category instead of the spinner and scopes the query to it. A second test points SearchActivity
 * at a feed the server refuses and expects an error toast.
 */
package com.draravel.deviantart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draravel.deviantart.dialog.SearchDialog;
import com.draravel.deviantart.pro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTest {

	/**
	 * From the Popular page the search dialog offers the root categories; OK stays off while
	 * the keyword is blank; the results open titled with the keyword. From the Categories page the
	 * search keeps to the category shown.
	 */
	@Test
	public void searchFromPopularPage() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_search);
		SearchDialog dialog = (SearchDialog) ShadowDialog.getLatestDialog();
		Spinner categories = (Spinner) dialog.findViewById(R.id.categories);
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < categories.getCount(); i++)
			entries.add((String) categories.getItemAtPosition(i));
		// The first entry searches everything; the rest are the root categories.
		assertEquals(Arrays.asList("All categories", "Digital Art", "Traditional Art", "Photography", "Fantasy"), entries);
		// The fixed category label is only used when a category is already open.
		assertEquals(View.GONE, dialog.findViewById(R.id.category).getVisibility());

		Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		EditText keyword = (EditText) dialog.findViewById(R.id.keyword);
		assertFalse(ok.isEnabled());
		keyword.setText("   ");
		// A keyword of only spaces counts as blank.
		assertFalse(ok.isEnabled());
		keyword.setText(" red ");
		assertTrue(ok.isEnabled());
		ok.performClick();
		// Runs the work posted by the click before looking for the started activity.
		shadowOf(Looper.getMainLooper()).idle();

		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		// The surrounding spaces of " red " are dropped before the keyword is passed on.
		assertEquals("red", intent.getStringExtra("param_keyword"));
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		assertEquals("red", search.getTitle().toString());
		GridView grid = (GridView) search.findViewById(R.id.gridview);
		// The results load asynchronously, so the wait ends on the first non-empty adapter.
		waitUntil(() -> grid.getAdapter().getCount() > 0);
		// the six "red" titles, most popular first
		assertEquals(Arrays.asList("Red Harbor", "Red Portrait", "Red Sunset", "Red Storm", "Red Forest", "Red Dragon"),
				PopularFeedTest.titles(grid));

		// on the Categories page the search keeps to the category shown
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
		CategoriesTest.open(CategoriesTest.list(main), "Fantasy (2)");
		shadowOf(main).clickMenuItem(R.id.menu_search);
		dialog = (SearchDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.categories).getVisibility());
		assertEquals("Fantasy", ((TextView) dialog.findViewById(R.id.category)).getText().toString());
		((EditText) dialog.findViewById(R.id.keyword)).setText("dragon");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// %3A is the URL-encoded colon, so the query carries "dragon in:fantasy".
		assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("param_media_uri").contains("+dragon+in%3Afantasy&"));
	}

	/** A feed the server refuses ends in an error toast and an empty grid. */
	@Test
	public void failingFeedShowsErrorToast() throws Exception {
		// Starts SearchActivity directly with a feed URI whose offset is -1, bypassing the dialog.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
				.putExtra("param_media_uri", "http://backend.deviantart.com/rss.xml?q=red&offset=-1")
				.putExtra("param_keyword", "red");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error when loading the artworks"));
		// After the failure the grid has no entries, not even a loading placeholder.
		assertEquals(0, ((GridView) search.findViewById(R.id.gridview)).getAdapter().getCount());
	}
}

/*
 * Checks the bookmarked-deviations grid: opening from the main menu, tap to details, reload after
 * returning, selection colours, delete and select-all. openWithBookmarks fills the database with
 * the first items of the popular feed fetched through MediaClient, opens the screen, and waits
 * until the grid shows that many cells. The database helper it creates is kept in a field, so the
 * @After method can close it. The static helpers here (openFromMainMenu, longPress, titles) are
 * reused by other test classes in the package.
 */
package com.draravel.deviantart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.draravel.deviantart.db.DeviantDAO;
import com.draravel.deviantart.db.DeviantDBHelper;
import com.draravel.deviantart.model.MediaItem;
import com.draravel.deviantart.network.MediaClient;
import com.draravel.deviantart.network.UriConstants;
import com.draravel.deviantart.pro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FavDeviationActivityTest extends AppTest {

	/** Opens the screen the way the main menu does. */
	static <T extends Activity> T openFromMainMenu(int menuId, Class<T> type) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(menuId);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Calls the listener directly with the position used as both position and id. getChildAt
	 * counts visible children, so this matches the adapter position only while the first row is on
	 * screen.
	 */
	static void longPress(AbsListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
	}

	static List<String> titles(List<MediaItem> items) {
		List<String> titles = new ArrayList<String>();
		for (MediaItem item : items)
			titles.add(item.title);
		return titles;
	}

	private DeviantDBHelper db;

	/**
	 * count must not exceed the fetched feed's size, or subList throws before anything is stored.
	 */
	private FavDeviationActivity openWithBookmarks(int count) throws Exception {
		db = new DeviantDBHelper(RuntimeEnvironment.getApplication());
		List<MediaItem> feed = MediaClient.getMediaSet(UriConstants.getPopularUri(6), null).items;
		for (MediaItem item : feed.subList(0, count))
			DeviantDAO.addMediaItem(db, item);
		FavDeviationActivity activity = openFromMainMenu(R.id.menu_fav_deviations, FavDeviationActivity.class);
		AbsListView grid = (AbsListView) activity.findViewById(R.id.gridview);
		waitUntil(() -> grid.getChildCount() == count);
		return activity;
	}

	@After
	public void closeDb() {
		// Only tests that called openWithBookmarks have opened a helper.
		if (db != null)
			db.close();
	}

	private static int titleColor(AbsListView grid, int position) {
		return ((TextView) grid.getChildAt(position).findViewById(R.id.title)).getCurrentTextColor();
	}

	/** Bookmarks in a grid; tap opens details; long press, tap, delete; reload after details. */
	@Test
	public void favouritesGridSelectDeleteAndReload() throws Exception {
		final FavDeviationActivity activity = openWithBookmarks(3);
		final AbsListView grid = (AbsListView) activity.findViewById(R.id.gridview);
		// The order the DAO returns is the reference, so indexes 0 to 2 below refer to this list.
		List<MediaItem> shown = DeviantDAO.queryMediaItems(db);
		assertTrue(visibleTexts(grid).containsAll(titles(shown)));

		grid.performItemClick(grid.getChildAt(1), 1, 1);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertTrue("started for a result", started.requestCode >= 0);
		Intent details = started.intent;
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		// The details screen receives the clicked position, 1, not the item itself.
		assertEquals(1, details.getIntExtra("param_media_index", -1));

		// Remove the bookmark in details, then come back.
		DetailsActivity detailsActivity = Robolectric.buildActivity(DetailsActivity.class, details).setup().get();
		shadowOf(detailsActivity).clickMenuItem(R.id.menu_bookmark);
		detailsActivity.finish();
		shadowOf(activity).receiveResult(details, Activity.RESULT_CANCELED, null);
		// Both the adapter count and the laid-out children must drop to 2, because the adapter can
		// change before the grid lays out again.
		waitUntil(() -> grid.getAdapter().getCount() == 2 && grid.getChildCount() == 2);
		// Only the middle bookmark, shown.get(1), was removed on the details screen; the first and
		// third remain in order.
		assertEquals(titles(Arrays.asList(shown.get(0), shown.get(2))), titles(DeviantDAO.queryMediaItems(db)));

		longPress(grid, 0);
		// Yellow marks the selected title and white the unselected one; the other tests rely on
		// these two colours.
		assertEquals(Color.YELLOW, titleColor(grid, 0));
		assertEquals(Color.WHITE, titleColor(grid, 1));
		// Without select-all, delete removes only the long-pressed cell, leaving the single item
		// shown.get(2).
		clickAction(activity, R.id.menu_delete);
		waitUntil(() -> grid.getChildCount() == 1);
		assertEquals(titles(shown.subList(2, 3)), titles(DeviantDAO.queryMediaItems(db)));
		assertTrue(visibleTexts(grid).contains(shown.get(2).title));
	}

	/** Select all selects every item while any is unselected, and clears the selection when all are. */
	@Test
	public void selectAllToggles() throws Exception {
		FavDeviationActivity activity = openWithBookmarks(3);
		AbsListView grid = (AbsListView) activity.findViewById(R.id.gridview);
		View decor = activity.getWindow().getDecorView();

		// The long press on cell 1 enters selection mode with one item; select-all must then add
		// the other two.
		longPress(grid, 1);
		clickAction(activity, R.id.menu_select);
		waitUntil(() -> titleColor(grid, 0) == Color.YELLOW);
		assertEquals(Color.YELLOW, titleColor(grid, 2));
		// The count text is looked up in the whole window, since it is not inside the grid.
		assertTrue(visibleTexts(decor).contains("3 selected"));

		// With every item already selected, the same action clears the selection, and the text
		// reads 0 rather than ending the mode.
		clickAction(activity, R.id.menu_select);
		waitUntil(() -> titleColor(grid, 1) == Color.WHITE);
		assertEquals(Color.WHITE, titleColor(grid, 0));
		assertTrue(visibleTexts(decor).contains("0 selected"));
	}
}

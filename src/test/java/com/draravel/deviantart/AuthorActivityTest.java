/*
 * Tests AuthorActivity, reached from the details of Popular item 1 (Blue Dragon by PixelWitch) and
 * loaded from RssBackend. It checks that the header and works load, that the sort popup stores
 * pref_author_sort and reloads the grid, and that the bookmark action inserts and deletes the
 * author in SQLite through DeviantDAO.
 */
package com.draravel.deviantart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.draravel.deviantart.db.DeviantDAO;
import com.draravel.deviantart.db.DeviantDBHelper;
import com.draravel.deviantart.model.Author;
import com.draravel.deviantart.model.MediaItem;
import com.draravel.deviantart.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthorActivityTest extends AppTest {

	/**
	 * The author tapped in details gets a page with icon, name and works; the sort popup stores
	 * its choice and reloads; the bookmark stores the author in SQLite and removes it again.
	 */
	@Test
	public void authorPageListsWorksSortsAndBookmarks() throws Exception {
		DetailsActivity details = DetailsActivityTest.openDetails(1);
		details.findViewById(R.id.author).performClick();
		// started also checks that the tap opened AuthorActivity and consumes the intent.
		Intent intent = DetailsActivityTest.started(details, AuthorActivity.class);
		ActivityController<AuthorActivity> controller = Robolectric.buildActivity(AuthorActivity.class, intent).setup();
		final AuthorActivity activity = controller.get();

		assertEquals("PixelWitch", ((TextView) activity.findViewById(R.id.author)).getText().toString());
		final ImageView icon = (ImageView) activity.findViewById(R.id.authorIcon);
		final GridView grid = (GridView) activity.findViewById(R.id.gridview);
		// The icon and the works load on background threads; waiting for both avoids reading a
		// half-filled screen.
		waitUntil(() -> icon.getDrawable() != null && grid.getAdapter().getCount() > 0);
		// In the stored default sort there are 10 works, all by PixelWitch, with "Burning
		// Portrait" first.
		assertEquals(10, grid.getAdapter().getCount());
		for (int i = 0; i < 10; i++)
			assertEquals("PixelWitch", ((MediaItem) grid.getAdapter().getItem(i)).author.name);
		assertEquals("Burning Portrait", ((MediaItem) grid.getAdapter().getItem(0)).title);

		// The popup opens on the stored sort (popular of all time); Newest is stored and reloads.
		shadowOf(activity).clickMenuItem(R.id.menu_sort);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(popup.getMenu().findItem(R.id.popularall).isChecked());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.newest));
		// The default 6 is returned only when nothing is stored, so reading 0 proves that Newest
		// was written.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("pref_author_sort", 6));
		// The count alone is already 10 before the reload, so the new first title is what shows
		// the reload happened.
		waitUntil(() -> grid.getAdapter().getCount() == 10
				&& "Silent Dragon".equals(((MediaItem) grid.getAdapter().getItem(0)).title));

		// A second helper on the app's database checks what the bookmark stored; it is closed at
		// the end.
		DeviantDBHelper helper = new DeviantDBHelper(activity);
		ActionMenuItemView bookmark = (ActionMenuItemView) activity.findViewById(R.id.menu_bookmark);
		bookmark.performClick();
		assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
		// The author is the only one stored in this test, so it is at index 0.
		Author author = DeviantDAO.queryAuthors(helper).get(0);
		assertEquals("PixelWitch http://backend.deviantart.com/icons/PixelWitch.png", author.name + " " + author.iconLink);
		// iconOf compares the drawable resource the action's icon was created from.
		assertEquals(R.drawable.act_selected, DetailsActivityTest.iconOf(bookmark));

		bookmark.performClick();
		assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
		// After removal the name lookup finds no row.
		assertFalse(DeviantDAO.checkAuthorExist(helper, "PixelWitch"));
		assertEquals(R.drawable.act_unselected, DetailsActivityTest.iconOf(bookmark));
		helper.close();
		// leaving the screen dismisses the sort popup, as in the app
		controller.pause().stop().destroy();
	}
}

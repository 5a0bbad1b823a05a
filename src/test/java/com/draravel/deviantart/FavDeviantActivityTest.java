/*
 * Checks the bookmarked-authors screen end to end against a real database: three authors are
 * stored through DeviantDAO before the screen opens, then the screen is reached the way the main
 * menu does it, using helpers shared from FavDeviationActivityTest. A tap must start
 * AuthorActivity for a result, and un-bookmarking there must make the list reload on return. A
 * long press followed by select-all and delete must then empty both the list and the table.
 */
package com.draravel.deviantart;

import static com.draravel.deviantart.FavDeviationActivityTest.longPress;
import static com.draravel.deviantart.FavDeviationActivityTest.openFromMainMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.deviantart.db.DeviantDAO;
import com.draravel.deviantart.db.DeviantDBHelper;
import com.draravel.deviantart.pro.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FavDeviantActivityTest extends AppTest {

	/** Bookmarked authors listed; tap opens the author page; reload after it; select all and delete. */
	@Test
	public void favouriteAuthorsOpenReloadAndDelete() throws Exception {
		// Seeded before the screen opens, so its first load already sees all three authors.
		DeviantDBHelper db = new DeviantDBHelper(RuntimeEnvironment.getApplication());
		for (String name : new String[] { "NightPainter", "PixelWitch", "LunaLens" })
			DeviantDAO.addAuthor(db, name, "http://backend.deviantart.com/icons/" + name + ".png");

		FavDeviantActivity activity = openFromMainMenu(R.id.menu_fav_deviants, FavDeviantActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.listview);
		waitUntil(() -> list.getChildCount() == 3);
		assertTrue(visibleTexts(list).containsAll(Arrays.asList("NightPainter", "PixelWitch", "LunaLens")));

		// Position 1 is the second row; the extras asserted below show it must be PixelWitch.
		list.performItemClick(list.getChildAt(1), 1, 1);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertTrue("started for a result", started.requestCode >= 0);
		Intent author = started.intent;
		assertEquals(AuthorActivity.class.getName(), author.getComponent().getClassName());
		assertEquals("PixelWitch", author.getStringExtra("param_author"));
		assertEquals("http://backend.deviantart.com/icons/PixelWitch.png", author.getStringExtra("param_author_icon"));

		// Remove the bookmark on the author page, then come back.
		AuthorActivity authorActivity = Robolectric.buildActivity(AuthorActivity.class, author).setup().get();
		shadowOf(authorActivity).clickMenuItem(R.id.menu_bookmark);
		authorActivity.finish();
		// The result is CANCELED, yet the list is still expected to drop the author, so the reload
		// must not depend on the result code.
		shadowOf(activity).receiveResult(author, Activity.RESULT_CANCELED, null);
		waitUntil(() -> list.getChildCount() == 2);
		assertEquals(Arrays.asList("NightPainter", "LunaLens"), visibleTexts(list));

		// The long press starts selection on row 0, so that row's name should be drawn in a
		// different colour from the unselected one.
		longPress(list, 0);
		TextView selected = (TextView) list.getChildAt(0).findViewById(R.id.name);
		TextView unselected = (TextView) list.getChildAt(1).findViewById(R.id.name);
		assertTrue(readable(selected) && readable(unselected) && selected.getCurrentTextColor() != unselected.getCurrentTextColor());
		// Select-all runs before delete, so the delete covers both remaining rows and not only the
		// long-pressed one.
		clickAction(activity, R.id.menu_select);
		clickAction(activity, R.id.menu_delete);
		waitUntil(() -> list.getChildCount() == 0);
		// Checks the table as well as the view: the rows are really gone from storage, and the
		// empty view takes the list's place.
		assertEquals(0, DeviantDAO.queryAuthorsCount(db));
		assertTrue(activity.findViewById(R.id.emptyView).isShown());
		db.close();
	}
}

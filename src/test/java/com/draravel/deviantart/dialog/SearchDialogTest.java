/*
 * Checks the search URI that the search dialog puts in the started intent's media URI extra.
 * search fills in the dialog (the category spinner only when no category is passed), confirms, and
 * reads that extra. The expected values show the trimmed keyword with its words joined by "+".
 * They add an "in:" term for a chosen non-root category and a "max_age:" term when the time scope
 * is not 0, all URL-encoded after the popular boost.
 */
package com.draravel.deviantart.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draravel.deviantart.AppTest;
import com.draravel.deviantart.MainActivity;
import com.draravel.deviantart.core.CategoryRegistry;
import com.draravel.deviantart.model.Category;
import com.draravel.deviantart.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchDialogTest extends AppTest {

	static final String BASE = "http://backend.deviantart.com/rss.xml?q=boost%3Apopular+";

	static String search(Activity activity, Category category, int categoryPosition, int time, String keyword) {
		SearchDialog dialog = new SearchDialog(activity, category);
		dialog.show();
		// When a category is passed, the spinner is left untouched and the passed category decides
		// the "in:" term.
		if (category == null)
			((Spinner) dialog.findViewById(R.id.categories)).setSelection(categoryPosition);
		((Spinner) dialog.findViewById(R.id.timescope)).setSelection(time);
		((EditText) dialog.findViewById(R.id.keyword)).setText(keyword);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity().getStringExtra("param_media_uri");
	}

	/** The search URI for each combination of category (none, root, spinner, current) and time scope. */
	@Test
	public void uriFollowsCategoryAndTime() {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Category root = CategoryRegistry.findCategory(activity, "fantasy").parent;
		Category paintings = CategoryRegistry.findCategory(activity, "digitalart/paintings");

		// Leading, trailing and doubled spaces collapse: " red  cat " becomes red+cat.
		assertEquals(BASE + "red+cat&type=deviation", search(activity, null, 0, 0, " red  cat "));
		// The registry's root category adds no "in:" term, the same as having no category.
		assertEquals(BASE + "red+max_age%3A744h&type=deviation", search(activity, root, 0, 5, "red"));
		// Here spinner position 4 gives the fantasy category and time scope 2 gives max_age 24h,
		// as asserted.
		assertEquals(BASE + "red+in%3Afantasy+max_age%3A24h&type=deviation", search(activity, null, 4, 2, "red"));
		assertEquals(BASE + "red+in%3Adigitalart%2Fpaintings&type=deviation",
				search(activity, paintings, 0, 0, "red"));
		// The latest dialog is the one opened for the paintings search, and its label joins the
		// category's ancestors with " -> ".
		TextView shown = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.category);
		assertEquals("Digital Art -> Paintings", shown.getText().toString());
	}
}

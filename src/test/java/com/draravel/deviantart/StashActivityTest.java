/*
 * Drives the Sta.sh screen against the server state held by the inherited stash object; signIn,
 * openStash, titles, tap, longPress, breadcrumb and grid all come from StashScreens. It covers
 * browsing the folder tree with the breadcrumb and Back, renaming a folder, deleting a selected
 * folder together with a lone artwork, refreshing the token near expiry, and showing server errors
 * as toasts. The argument to signIn is the number of seconds left on the access token.
 */
package com.draravel.deviantart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.dialog.RenameDialog;
import com.draravel.deviantart.pro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reads titles by id; changes only Portraits (103, renamed), Sketches (101) and Sunflower (5008). */
@RunWith(RobolectricTestRunner.class)
public class StashActivityTest extends StashScreens {

	/** User, space, the tree from every delta page, folders first, breadcrumb, Back climbs. */
	@Test
	public void browseTreeAndClimbBack() throws Exception {
		signIn(3600);
		StashActivity activity = openStash();
		assertEquals("StashTester", ((TextView) activity.findViewById(R.id.name)).getText().toString());
		ImageView icon = (ImageView) activity.findViewById(R.id.icon);
		TextView total = (TextView) activity.findViewById(R.id.totalSpace);
		// The space figures and the user icon arrive asynchronously, so the wait covers both.
		waitUntil(() -> total.getText().length() > 0 && icon.getDrawable() != null);
		assertEquals("100 MB", total.getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.availSpace)).getText().toString().endsWith(" MB"));

		// The root: folders, then the lone artworks of size-1 folders, each sorted by title.
		List<String> root = titles(activity);
		assertFoldersFirstThenSorted(root);
		assertTrue(root.contains(stash.title(5009L)));
		// Folder rows read "title (count)", so taps on folders pass the title plus " (".
		String finished = stash.folderTitle(102L), portraits = stash.folderTitle(103L);

		tap(activity, finished + " (");
		assertEquals(Arrays.asList("Sta.sh", finished), breadcrumb(activity));
		ViewGroup crumbs = (ViewGroup) activity.findViewById(R.id.folders);
		// The last crumb is the current folder and must stay readable.
		assertTrue(readable((TextView) crumbs.getChildAt(crumbs.getChildCount() - 1)));
		List<String> inFinished = titles(activity);
		assertEquals(portraits + " (2)", inFinished.get(0));
		assertFoldersFirstThenSorted(inFinished);

		tap(activity, portraits + " (");
		assertEquals(Arrays.asList("Sta.sh", finished, portraits), breadcrumb(activity));
		assertEquals(Arrays.asList("Girl with Hat", "Old Sailor"), titles(activity));

		back(activity);
		assertEquals(inFinished, titles(activity));
		back(activity);
		assertEquals(root, titles(activity));
		// Back to the root, the horizontalView is hidden again.
		assertFalse(activity.findViewById(R.id.horizontalView).isShown());
		back(activity);
		// Back at the root leaves the screen.
		assertTrue(activity.isFinishing());
	}

	private static void back(Activity activity) {
		// Only a key-down event is sent.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static void assertFoldersFirstThenSorted(List<String> titles) {
		List<String> sorted = new ArrayList<String>(titles);
		// An entry ending in ")" counts as a folder and sorts first; within each group the order
		// is case-insensitive. For example, "b", "A (2)" and "a" sort to "A (2)", "a", "b".
		sorted.sort((l, r) -> l.endsWith(")") != r.endsWith(")") ? (l.endsWith(")") ? -1 : 1)
				: String.CASE_INSENSITIVE_ORDER.compare(l, r));
		assertEquals(sorted, titles);
	}

	/** Rename is offered below the root only; OK waits for a new name; the server renames. */
	@Test
	public void renameFolder() throws Exception {
		signIn(3600);
		StashActivity activity = openStash();
		// Rename is hidden at the root.
		assertFalse(renameShown(activity));
		String finished = stash.folderTitle(102L), portraits = stash.folderTitle(103L);
		tap(activity, finished + " (");
		tap(activity, portraits + " (");
		assertTrue(renameShown(activity));

		shadowOf(activity).clickMenuItem(R.id.menu_rename);
		RenameDialog dialog = (RenameDialog) ShadowDialog.getLatestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.name);
		Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// The field starts with the current name, and OK stays off until the text differs from it.
		assertEquals(portraits, name.getText().toString());
		assertFalse(ok.isEnabled());
		name.setText(portraits);
		assertFalse(ok.isEnabled());
		name.setText("People");
		assertTrue(ok.isEnabled());
		ok.performClick();

		waitUntil(() -> breadcrumb(activity).contains("People"));
		assertEquals(Arrays.asList("Sta.sh", finished, "People"), breadcrumb(activity));
		// The rename is checked on the server side as well as in the breadcrumb.
		assertEquals("People", stash.folderTitle(103L));
	}

	private static boolean renameShown(Activity activity) {
		// Builds a fresh menu and runs create and then prepare, so visibility reflects the folder
		// shown now.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.menu_rename).isVisible();
	}

	/** A long press selects, a tap adds; delete removes a folder's artworks and a lone one. */
	@Test
	public void deleteSelectedFolderAndArtwork() throws Exception {
		signIn(3600);
		StashActivity activity = openStash();
		String sketches = stash.folderTitle(101L) + " (3)", sunflower = stash.title(5008L);
		// The long press starts selection with the folder; the plain tap that follows adds the
		// artwork instead of opening it.
		longPress(activity, sketches);
		tap(activity, sunflower);
		clickAction(activity, R.id.menu_delete);

		// The task removes each item from the grid's list as it goes: wait for its progress dialog to end.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(titles(activity).contains(sunflower));
		assertFalse(titles(activity).contains(sketches));
		// The folder's three artworks go along with the lone one, and 5009 is left alone.
		for (long stashid : new long[] { 5001L, 5002L, 5003L, 5008L }) {
			assertFalse(stash.hasArtwork(stashid));
		}
		assertTrue(stash.hasArtwork(5009L));
	}

	/** Tokens are refreshed and stored only when fewer than 60 s are left. */
	@Test
	public void tokenRefreshedNearExpiry() throws Exception {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// 120 s left is above the 60 s threshold, so opening must keep the stored token.
		signIn(120);
		String access = sp.getString(Constants.PREF_ACCESS_TOKEN, null);
		openStash();
		assertEquals(access, sp.getString(Constants.PREF_ACCESS_TOKEN, null));

		// 30 s left is below it, so both tokens must be replaced.
		signIn(30);
		String refresh = sp.getString(Constants.PREF_REFRESH_TOKEN, null);
		access = sp.getString(Constants.PREF_ACCESS_TOKEN, null);
		openStash();
		assertNotEquals(access, sp.getString(Constants.PREF_ACCESS_TOKEN, null));
		assertNotEquals(refresh, sp.getString(Constants.PREF_REFRESH_TOKEN, null));
		long left = sp.getLong(Constants.PREF_EXPIRED_TIME, 0) - System.currentTimeMillis();
		// The new expiry is about an hour ahead: between 3,500,000 and 3,600,000 ms, allowing for
		// elapsed test time.
		assertTrue(left > 3500000 && left <= 3600000);
	}

	/** The server's error_description reaches the user as an error toast. */
	@Test
	public void serverErrorsShownAsToasts() throws Exception {
		// Sign-in with a code the server never issued.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_stash);
		// The menu starts the sign-in web screen for a result; the request intent is kept so the
		// code can be returned against it.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(WebActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(Constants.CODE, "bogus"));
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Operation failed: Unknown or already used code"));
		// After the failed exchange, no further activity is started.
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		// Clears the earlier toast so the next wait only sees a new one.
		ShadowToast.reset();
		// Sta.sh with an access token the server does not know, though it seems far from expiry.
		signIn(3600);
		// Replaces the token while the stored expiry stays an hour away, so no refresh happens
		// before the request fails.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Constants.PREF_ACCESS_TOKEN, "unknown").commit();
		StashActivity activity = Robolectric.buildActivity(StashActivity.class).setup().get();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Operation failed: Expired oAuth2 user token"));
		assertEquals(0, grid(activity).getAdapter().getCount());
	}
}

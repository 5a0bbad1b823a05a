/*
 * Checks SettingsActivity: picking a download folder through the directory dialog, toggling the
 * small-image filter, the about rows that start external activities, and the result that makes
 * MainActivity reload. tapRow locates a row by preference title or by index, scrolls it into view,
 * and clicks the matching child. finishAfter shows that the result is OK only when the mature
 * filter ends up different from its value when the screen opened.
 */
package com.draravel.deviantart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListView;

import com.draravel.deviantart.core.MediaAdapter;
import com.draravel.deviantart.core.Utils;
import com.draravel.deviantart.dialog.DirectoryDialogTest;
import com.draravel.deviantart.model.MediaItem;
import com.draravel.deviantart.pro.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppTest {

	/**
	 * Any item with content whose width times height is below 640 x 240 = 153,600 px counts as
	 * small; for example, 400 x 300 = 120,000 counts, while 640 x 480 does not. Items without
	 * content are skipped.
	 */
	private static boolean hasSmall(GridView grid) {
		for (MediaItem item : ((MediaAdapter) grid.getAdapter()).getItems())
			if (item.content != null && Float.parseFloat(item.content.width) * Float.parseFloat(item.content.height) < 640 * 240)
				return true;
		return false;
	}

	/** Taps a row of a list on screen: the preference with this title, or the item at this index. */
	private static void tapRow(ListView list, Object titleOrIndex) throws Exception {
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			// Preference rows match on title text; other rows match an Integer index through boxed
			// equals, so callers pass a String for preferences and an int for plain lists. With
			// several matches, the last one wins.
			if (row instanceof Preference ? titleOrIndex.equals(((Preference) row).getTitle().toString()) : titleOrIndex.equals(i))
				position = i;
		}
		final int at = position;
		list.setSelection(at);
		waitUntil(() -> list.getFirstVisiblePosition() <= at && at <= list.getLastVisiblePosition());
		// getChildAt takes an index among the visible children, so the first visible position is
		// subtracted from the adapter position.
		list.performItemClick(list.getChildAt(at - list.getFirstVisiblePosition()), at, at);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Folder picked in the dialog, filter changed, about entries, and the main screen reloads filtered. */
	@Test
	public void settingsPickFolderChangeFilterAndMainReloads() throws Exception {
		// The dialog is expected to browse from Pictures/deviantART, so two subfolders are made
		// there first.
		File base = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "deviantART");
		assertTrue(new File(base, "Art").mkdirs() && new File(base, "Photos").mkdirs());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		waitUntil(() -> grid.getAdapter().getCount() > 0);
		// Small items must be present before the change, or the final reload check would prove
		// nothing.
		assertTrue(hasSmall(grid));
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// The settings list is the fragment's root view.
		ListView list = (ListView) settings.getSupportFragmentManager().findFragmentById(R.id.settingsFragment).getView();
		waitUntil(() -> list.getChildCount() > 0);

		// Into Art, up, into Photos, OK.
		tapRow(list, "Download folder");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView folders = DirectoryDialogTest.findList(dialog.getWindow().getDecorView());
		// In the folder list, row 0 goes up and rows 1 and 2 are Art and Photos, as the steps here
		// rely on.
		tapRow(folders, 1);
		assertTrue(visibleTexts(dialog.getWindow().getDecorView()).contains(new File(base, "Art").getPath()));
		tapRow(folders, 0);
		tapRow(folders, 2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		String photos = new File(base, "Photos").getPath();
		assertEquals(photos, Utils.getDownloadFolder(settings).getPath());
		// The preference summary shows the new folder once it refreshes.
		waitUntil(() -> visibleTexts(list).contains("Images are saved in " + photos));

		tapRow(list, "Small images");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(settings);
		// The default passed to getBoolean is true, so false here proves the tap actually wrote
		// the value.
		assertFalse(sp.getBoolean("pref_filter_small", true));

		tapRow(list, "Version");
		assertEquals("market://details?id=com.draravel.deviantart.pro", shadowOf(settings).getNextStartedActivity().getDataString());
		tapRow(list, "Developer");
		assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().contains("Example Studio"));
		tapRow(list, "Recommend");
		// The recommend row starts a chooser, and the SEND intent travels inside it as
		// EXTRA_INTENT.
		Intent send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.draravel.deviantart.pro"));

		settings.finish();
		// OK because the small-image filter changed while the screen was open.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		// The result is delivered to MainActivity by hand, since the two activities are built
		// separately.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		waitUntil(() -> grid.getAdapter().getCount() > 0 && !hasSmall(grid));
	}

	/** The result is OK only when a filter differs from its value when the screen opened. */
	@Test
	public void resultOkOnlyWhenAFilterChanged() throws Exception {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
		// Nothing written: the filter is unchanged, so the result is CANCELED.
		assertEquals(Activity.RESULT_CANCELED, finishAfter(sp, null));
		// The preference was unset when this screen opened, and writing FALSE still counts as
		// unchanged.
		assertEquals(Activity.RESULT_CANCELED, finishAfter(sp, Boolean.FALSE));
		// The stored FALSE is now the opening value, so writing TRUE is a change and yields OK.
		assertEquals(Activity.RESULT_OK, finishAfter(sp, Boolean.TRUE));
	}

	private static int finishAfter(SharedPreferences sp, Boolean mature) {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The value is written after the screen has opened, so it is compared against the value
		// read at open.
		if (mature != null)
			sp.edit().putBoolean("pref_filter_mature", mature).commit();
		settings.finish();
		return shadowOf(settings).getResultCode();
	}
}

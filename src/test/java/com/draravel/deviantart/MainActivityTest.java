/*
 * Two checks on app start: the manifest's launcher activity opens with a two-page pager titled
 * Popular and Categories and a populated grid, and CacheCleanerThread removes files and empty
 * folders from the temp folder while keeping a folder that has content.
 */
package com.draravel.deviantart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;


import com.draravel.deviantart.pro.R;

import com.draravel.deviantart.core.CacheCleanerThread;
import com.draravel.deviantart.core.Utils;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

	/**
	 * The launcher activity of the manifest opens on the Popular page, with the Categories page
	 * beside it. Its texts are printed: the README's start command runs this test.
	 */
	@Test
	public void startShowsPopularAndCategoriesPages() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Resolves the launcher through the package manager, so the test follows the manifest
		// rather than naming an activity class.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		final GridView grid = (GridView) activity.findViewById(R.id.gridview);
		// Waits until the feed has filled the grid before reading any texts.
		waitUntil(() -> grid.getAdapter().getCount() > 0);

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Popular", pager.getAdapter().getPageTitle(0));
		assertEquals("Categories", pager.getAdapter().getPageTitle(1));

		List<String> texts = visibleTexts(activity.getWindow().getDecorView());
		System.out.println("MainActivity shows: " + texts);
		assertTrue(texts.contains("Popular"));
	}

	/**
	 * The start empties the temp folder: files and empty folders go, a folder with content stays.
	 */
	@Test
	public void cacheCleanerRemovesTheTempFolderEntries() throws Exception {
		// The temp folder comes from Utils, so the test builds its entries in the same place the
		// cleaner is pointed at.
		File temp = Utils.getTempFolder(RuntimeEnvironment.getApplication());
		File file = new File(temp, "art.png");
		File empty = new File(temp, "empty");
		File full = new File(temp, "full");
		// mkdirs and createNewFile return false when the entry already exists, so leftovers from
		// an earlier run would fail here rather than later.
		assertTrue(empty.mkdirs() && full.mkdirs() && file.createNewFile() && new File(full, "a.png").createNewFile());

		// run() is called directly, not start(), so cleaning finishes on the test thread before
		// the asserts.
		new CacheCleanerThread(temp).run();

		assertFalse(file.exists());
		assertFalse(empty.exists());
		assertTrue(full.exists());
	}
}

/*
 * Tests the media fragment's private filter through reflection, using the first fragment of a
 * newly set up main activity. filter builds the same four items on every call and returns the
 * titles that pass. The two assertions therefore differ only in the preferences written between
 * them.
 */
package com.draravel.deviantart.fragment;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.draravel.deviantart.AppTest;
import com.draravel.deviantart.MainActivity;
import com.draravel.deviantart.model.ImageInfo;
import com.draravel.deviantart.model.MediaItem;
import com.draravel.deviantart.model.MediaSet;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaFilterTest extends AppTest {

	static MediaItem item(String title, String width, String height, boolean mature) {
		MediaItem item = new MediaItem();
		item.title = title;
		item.mature = mature;
		item.content = new ImageInfo();
		item.content.width = width;
		item.content.height = height;
		return item;
	}

	static List<String> filter(MediaFragment fragment) throws Exception {
		MediaSet set = new MediaSet();
		set.items.addAll(Arrays.asList(item("small", "400", "300", false), item("wide", "800", "200", false),
				item("edge", "640", "240", false), item("mature", "1024", "768", true)));
		// The method is private, so it is looked up by name and made accessible; renaming it or
		// changing its parameter breaks this test when it runs, not when it compiles.
		Method filter = MediaFragment.class.getDeclaredMethod("filter", MediaSet.class);
		filter.setAccessible(true);
		List<String> titles = new ArrayList<String>();
		for (MediaItem item : ((MediaSet) filter.invoke(fragment, set)).items)
			titles.add(item.title);
		return titles;
	}

	/** Mature items go unless allowed; small ones (under 640*240 pixels) only when small images are off. */
	@Test
	public void filtersMatureAndSmallItems() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MediaFragment fragment = (MediaFragment) activity.getSupportFragmentManager().getFragments().get(0);
		// With default preferences the mature item is dropped and the small ones stay.
		assertEquals(Arrays.asList("small", "wide", "edge"), filter(fragment));
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_filter_small", false)
				.putBoolean("pref_filter_mature", true).commit();
		// With small images off, 400x300 is 120,000 pixels, under 640*240 = 153,600, so it goes;
		// wide has 160,000 and edge exactly 153,600, so both stay.
		assertEquals(Arrays.asList("wide", "edge", "mature"), filter(fragment));
	}
}

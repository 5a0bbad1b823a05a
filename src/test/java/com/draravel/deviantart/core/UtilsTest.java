/*
 * Tests how a grid cell picks its image: of the thumbnails at least as wide as the cell, the
 * narrowest wins. When no thumbnail is wide enough, or there are none, the content link is used.
 */
package com.draravel.deviantart.core;

import static org.junit.Assert.assertEquals;

import com.draravel.deviantart.AppTest;
import com.draravel.deviantart.model.ImageInfo;
import com.draravel.deviantart.model.MediaItem;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest extends AppTest {

	static ImageInfo image(String link, String width) {
		ImageInfo image = new ImageInfo();
		image.link = link;
		image.width = width;
		return image;
	}

	/** The narrowest thumbnail at least as wide as the cell; the content link when none is. */
	@Test
	public void gridThumbnailIsNarrowestThatFills() {
		MediaItem item = new MediaItem();
		item.content = image("content", "1024");
		assertEquals("content", Utils.getGridThumbnailLink(item, 100));
		item.thumbnails = new ArrayList<ImageInfo>(
				Arrays.asList(image("t300", "300"), image("none", null), image("t150", "150.0")));
		assertEquals("t150", Utils.getGridThumbnailLink(item, 100));
		// Traced: at 150 the "150.0" thumbnail fills exactly; at 151 only the 300 one fills; at
		// 301 none does, so the content link comes back.
		assertEquals("t150", Utils.getGridThumbnailLink(item, 150));
		assertEquals("t300", Utils.getGridThumbnailLink(item, 151));
		assertEquals("content", Utils.getGridThumbnailLink(item, 301));
	}
}

/*
 * Round-trips saved media items and authors through the app's SQLite helper and the DAO's static
 * methods. Each test opens its own helper on the application context and closes it at the end.
 * fields flattens an item into one string, so a single assertion covers every stored column,
 * including how missing parts read back.
 */
package com.draravel.deviantart.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draravel.deviantart.AppTest;
import com.draravel.deviantart.model.Author;
import com.draravel.deviantart.model.AuthorInfo;
import com.draravel.deviantart.model.DescriptionInfo;
import com.draravel.deviantart.model.ImageInfo;
import com.draravel.deviantart.model.MediaItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviantDAOTest extends AppTest {

	static ImageInfo image(String link, String width, String height) {
		ImageInfo image = new ImageInfo();
		image.link = link;
		image.width = width;
		image.height = height;
		return image;
	}

	/**
	 * Each thumbnail is appended after the fixed fields as "link WxH", so the tail of the string
	 * shows exactly which thumbnails were kept, in order.
	 */
	static String fields(MediaItem m) {
		List<Object> fields = new ArrayList<Object>(Arrays.asList(m.title, m.link, m.category, m.pubDate, m.mature, m.author.name,
				m.author.iconLink, m.author.copyright, m.author.copyrightLink, m.description.type, m.description.content,
				m.content.link, m.content.width, m.content.height));
		for (ImageInfo thumbnail : m.thumbnails)
			fields.add(thumbnail.link + " " + thumbnail.width + "x" + thumbnail.height);
		return fields.toString();
	}

	/**
	 * Stored items read back whole: mature (stored inverted), sizes kept as "w:h", and of the first
	 * three thumbnails those with a size; missing parts read back empty.
	 */
	@Test
	public void mediaItemsRoundTrip() {
		DeviantDBHelper helper = new DeviantDBHelper(RuntimeEnvironment.getApplication());
		MediaItem full = new MediaItem();
		// The apostrophes in the title and link check that stored text containing quotes survives
		// the round trip.
		full.title = "It's late";
		full.link = "http://backend.deviantart.com/art/it's-1";
		full.category = "fantasy/dragons";
		full.pubDate = "Mon, 14 Dec 2026 21:40:22 GMT";
		full.mature = true;
		full.author = new AuthorInfo();
		full.author.name = "PixelWitch";
		full.author.iconLink = "icon";
		full.author.copyright = "Copyright 2026 PixelWitch";
		full.author.copyrightLink = "copyrightLink";
		full.description = new DescriptionInfo();
		full.description.type = "html";
		full.description.content = "<p>Hi</p>";
		full.content = image("image", "800", "600");
		// Of these four, only t150 and t300 read back: the sizeless one is skipped, and t400 is
		// dropped because it is fourth, although it has a size.
		full.thumbnails = new ArrayList<ImageInfo>(Arrays.asList(image("t150", "150", "113"), image("tnone", null, null),
				image("t300", "300", "225"), image("t400", "400", "300")));
		MediaItem bare = new MediaItem();
		bare.title = "Bare";
		bare.link = "http://backend.deviantart.com/art/2";

		DeviantDAO.addMediaItem(helper, full);
		DeviantDAO.addMediaItem(helper, bare);
		List<MediaItem> items = DeviantDAO.queryMediaItems(helper);
		assertEquals("[It's late, http://backend.deviantart.com/art/it's-1, fantasy/dragons, Mon, 14 Dec 2026 21:40:22 GMT, true, "
				+ "PixelWitch, icon, Copyright 2026 PixelWitch, copyrightLink, html, <p>Hi</p>, image, 800, 600, "
				+ "t150 150x113, t300 300x225]", fields(items.get(0)));
		// The bare item has no author, description or content. Its text fields read back as empty
		// strings, but its content width and height read back null, its category and date null,
		// and mature false.
		assertEquals("[Bare, http://backend.deviantart.com/art/2, null, null, false, , , , , , , , null, null]",
				fields(items.get(1)));

		assertTrue(DeviantDAO.checkMediaItemExist(helper, full));
		DeviantDAO.deleteMediaItem(helper, full);
		assertFalse(DeviantDAO.checkMediaItemExist(helper, full));
		// Deleting the full item leaves only the bare one, so the count falls from 2 to 1.
		assertEquals(1, DeviantDAO.queryMediaItemsCount(helper));
		helper.close();
	}

	/** Authors: added only with an icon, found and deleted by their exact name, quotes included. */
	@Test
	public void authorsAddExistDeleteQuery() {
		DeviantDBHelper db = new DeviantDBHelper(RuntimeEnvironment.getApplication());
		assertFalse(DeviantDAO.checkAuthorExist(db, "O'Hara"));
		// A null name reports false rather than throwing.
		assertFalse(DeviantDAO.checkAuthorExist(db, null));

		DeviantDAO.addAuthor(db, "O'Hara", "http://backend.deviantart.com/icons/OHara.png");
		DeviantDAO.addAuthor(db, "LunaLens", "http://backend.deviantart.com/icons/LunaLens.png");
		// An author without an icon is not stored, which is why three adds leave a count of 2.
		DeviantDAO.addAuthor(db, "NoIcon", null);
		assertTrue(DeviantDAO.checkAuthorExist(db, "O'Hara"));
		// Name matching is case-sensitive: the lower-case spelling is not found.
		assertFalse(DeviantDAO.checkAuthorExist(db, "o'hara"));
		assertFalse(DeviantDAO.checkAuthorExist(db, "NoIcon"));
		assertEquals(2, DeviantDAO.queryAuthorsCount(db));

		DeviantDAO.deleteAuthor(db, "O'Hara");
		assertFalse(DeviantDAO.checkAuthorExist(db, "O'Hara"));
		List<Author> authors = DeviantDAO.queryAuthors(db);
		assertEquals(1, authors.size());
		assertEquals("LunaLens", authors.get(0).name);
		assertEquals("http://backend.deviantart.com/icons/LunaLens.png", authors.get(0).iconLink);
		db.close();
	}
}

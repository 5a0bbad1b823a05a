package com.draravel.deviantart.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draravel.deviantart.AppTest;
import com.draravel.deviantart.model.MediaItem;
import com.draravel.deviantart.model.MediaSet;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest extends AppTest {

	static final String Q = "http://backend.deviantart.com/rss.xml?q=";

	static String item(String title, String rating, String credits, String medium) {
		return "<item><title>" + title + "</title>" + (rating == null ? "" : "<media:rating>" + rating + "</media:rating>")
				+ credits + "<media:thumbnail url=\"http://h/t.png\" width=\"150\" height=\"100\"/>"
				+ "<media:content url=\"http://h/i.png\" width=\"800\" height=\"600\"" + medium + "/></item>";
	}

	/** Mature unless rated exactly nonadult; credits told apart by scheme; non-image media dropped; self/next links. */
	@Test
	public void parsesRatingCreditsMediaAndLinks() throws Exception {
		String xml = "<?xml version=\"1.0\"?><rss><channel><title>t</title>"
				+ "<atom:link rel=\"self\" href=\"http://h/self\"/><atom:link rel=\"alternate\" href=\"http://h/alt\"/>"
				+ "<atom:link rel=\"next\" href=\"http://h/next\"/>"
				+ item("A", "nonadult", "<media:credit role=\"author\">Ann</media:credit>"
						+ "<media:credit role=\"author\">https://h/ann.png</media:credit>", " medium=\"image\"")
				+ item("B", "adult", "<media:credit>http://h/bob.png</media:credit><media:credit>Bob</media:credit>", " medium=\"image\"")
				+ item("C", "", "", " medium=\"image\"")
				+ item("V", "nonadult", "", " medium=\"video\"")
				+ item("N", "nonadult", "", "")
				+ "</channel></rss>";
		MediaSet set = MediaClient.pullParse(new StringReader(xml), null);
		assertEquals("http://h/self", set.link);
		assertEquals("http://h/next", set.nextLink);
		assertEquals(3, set.items.size());
		MediaItem a = set.items.get(0), b = set.items.get(1), c = set.items.get(2);
		assertFalse(a.mature);
		assertTrue(b.mature);
		assertTrue(c.mature);
		assertEquals("Ann", a.author.name);
		assertEquals("https://h/ann.png", a.author.iconLink);
		assertEquals("Bob", b.author.name);
		assertEquals("http://h/bob.png", b.author.iconLink);

		MediaSet last = MediaClient.pullParse(new StringReader("<rss><channel></channel></rss>"), null);
		assertNull(last.nextLink);
		assertTrue(last.items.isEmpty());
	}

	/** Popular and category URIs: sort value to max_age, newest and all time, and the category path as one value. */
	@Test
	public void urisMapSortAndEncodeCategoryPath() {
		String[] ages = {"24h", "8h", "24h", "72h", "168h", "744h"};
		for (int sort = 0; sort < ages.length; sort++) {
			assertEquals(Q + "boost%3Apopular+meta%3Aall+max_age%3A" + ages[sort]
					+ "&type=deviation", UriConstants.getPopularUri(sort));
		}
		assertEquals(Q + "boost%3Apopular+meta%3Aall&type=deviation",
				UriConstants.getPopularUri(6));
		assertEquals(Q + "in%3Adigitalart%2Fpaintings+sort%3Atime&type=deviation",
				UriConstants.getCategoryUri("digitalart/paintings", 0));
		assertEquals(Q + "boost%3Apopular+in%3Afantasy%2Fdragons+max_age%3A72h&type=deviation",
				UriConstants.getCategoryUri("fantasy/dragons", 3));
		assertEquals(Q + "boost%3Apopular+in%3Afantasy&type=deviation",
				UriConstants.getCategoryUri("fantasy", 6));
	}
}

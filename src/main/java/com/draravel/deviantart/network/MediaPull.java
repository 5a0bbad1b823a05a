/*
 * Turns a media RSS channel read by a pull parser into a MediaSet. getMediaSet moves from the root
 * to channel, then handles each child: atom:link sets the self or next link, item goes through
 * getMediaItem, and anything else is consumed by skip. Every branch leaves the parser on the
 * child's end tag, which keeps the loop aligned. Items accumulate in the mediaSet field, so each
 * instance serves one parse; MediaClient creates a new one per call.
 */
package com.draravel.deviantart.network;

import android.os.AsyncTask;

import com.draravel.deviantart.model.AuthorInfo;
import com.draravel.deviantart.model.DescriptionInfo;
import com.draravel.deviantart.model.ImageInfo;
import com.draravel.deviantart.model.MediaItem;
import com.draravel.deviantart.model.MediaSet;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the media set from the RSS XML file with an XML pull parser.
 */
public class MediaPull {

	private MediaSet mediaSet = new MediaSet();

	public MediaSet getMediaSet(XmlPullParser parser, AsyncTask<?, ?, ?> task) throws Exception {

		// Expects the parser on the root start tag, where MediaClient leaves it; require throws
		// unless the next tag is channel.
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "channel");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			// Checked once per child element; MediaClient catches the InterruptedException and
			// then returns null.
			if (task != null && task.isCancelled()) {
				throw new InterruptedException("Parse media task is canceled.");
			}

			String name = parser.getName();
			if ("atom:link".equals(name)) {
				parser.require(XmlPullParser.START_TAG, null, "atom:link");

				String rel = parser.getAttributeValue(null, "rel");
				String link = null;
				if ("self".equals(rel)) {
					link = parser.getAttributeValue(null, "href");
					mediaSet.link = link;
				} else if ("next".equals(rel)) {
					link = parser.getAttributeValue(null, "href");
					mediaSet.nextLink = link;
				}
				// atom:link must be empty: nextTag throws on text content, and require checks the
				// end tag.
				parser.nextTag();

				parser.require(XmlPullParser.END_TAG, null, "atom:link");
			} else if ("item".equals(name)) {
				MediaItem item = getMediaItem(parser);
				// An item is kept only if it has image content and at least one thumbnail.
				if (item != null && item.thumbnails != null && item.content != null)
					mediaSet.items.add(item);
			} else {
				skip(parser);
			}
		}

		return mediaSet;
	}

	/**
	 * Fills a new item from the item's child elements and returns it, or returns null when
	 * media:content is not an image. On return the parser sits on the item's end tag.
	 */
	private MediaItem getMediaItem(XmlPullParser parser) throws Exception {
		parser.require(XmlPullParser.START_TAG, null, "item");

		MediaItem item = new MediaItem();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			// the item has been dropped, skip the rest of its tags
			if (item == null) {
				skip(parser);
			} else {
				if (name.equals("title"))
					item.title = readTag(parser, "title");
				else if (name.equals("link"))
					item.link = readTag(parser, "link");
				else if (name.equals("pubDate"))
					item.pubDate = readTag(parser, "pubDate");
				else if (name.equals("media:category"))
					item.category = readTag(parser, "media:category");
				else if (name.equals("media:rating")) {
					String rating = readTag(parser, "media:rating");
					// Anything but exactly "nonadult", including an empty tag, marks the item
					// mature.
					item.mature = !"nonadult".equals(rating);
				} else if (name.equals("media:credit")) {
					if (item.author == null)
						item.author = new AuthorInfo();

					String author = readTag(parser, "media:credit");
					if (author.startsWith("http://") || author.startsWith("https://"))
						item.author.iconLink = author;
					else
						item.author.name = author;

				} else if (name.equals("media:copyright")) {
					if (item.author == null)
						item.author = new AuthorInfo();

					readCopyRight(parser, item.author);

				} else if (name.equals("media:description")) {
					if (item.description == null)
						item.description = new DescriptionInfo();
					readDescription(parser, item.description);
				} else if (name.equals("media:thumbnail")) {
					ImageInfo image = new ImageInfo();

					parser.require(XmlPullParser.START_TAG, null, "media:thumbnail");

					// Attributes stay strings; a missing attribute gives null.
					image.height = parser.getAttributeValue(null, "height");
					image.width = parser.getAttributeValue(null, "width");
					image.link = parser.getAttributeValue(null, "url");

					if (item.thumbnails == null)
						item.thumbnails = new ArrayList<ImageInfo>();
					item.thumbnails.add(image);

					// skip the tag
					parser.nextTag();

					parser.require(XmlPullParser.END_TAG, null, "media:thumbnail");
				} else if (name.equals("media:content")) {
					ImageInfo image = new ImageInfo();

					parser.require(XmlPullParser.START_TAG, null, "media:content");

					String medium = parser.getAttributeValue(null, "medium");
					if ("image".equals(medium)) {
						image.height = parser.getAttributeValue(null, "height");
						image.width = parser.getAttributeValue(null, "width");
						image.link = parser.getAttributeValue(null, "url");
						item.content = image;							
					}else{
						// A non-image medium drops the item, and its remaining children are
						// skipped.
						item = null;
					}

					// skip the tag
					parser.nextTag();

					parser.require(XmlPullParser.END_TAG, null, "media:content");
				} else {
					skip(parser);
				}
			}
		}

		parser.require(XmlPullParser.END_TAG, null, "item");
		return item;

	}

	// Read the text content of a simple tag
	private String readTag(XmlPullParser parser, String tag) throws Exception {
		parser.require(XmlPullParser.START_TAG, null, tag);
		String value = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, tag);

		return value;
	}

	private void readDescription(XmlPullParser parser, DescriptionInfo description)
			throws Exception {
		String tag = "media:description";
		parser.require(XmlPullParser.START_TAG, null, tag);

		String type = parser.getAttributeValue(null, "type");
		description.type = type;

		description.content = readText(parser);

		parser.require(XmlPullParser.END_TAG, null, tag);
	}

	private void readCopyRight(XmlPullParser parser, AuthorInfo author) throws Exception {
		String tag = "media:copyright";
		parser.require(XmlPullParser.START_TAG, null, tag);

		String url = parser.getAttributeValue(null, "url");
		author.copyrightLink = url;

		author.copyright = readText(parser);

		parser.require(XmlPullParser.END_TAG, null, tag);
	}

	/**
	 * Returns the text and moves to the end tag. For an empty element, next already lands on the
	 * end tag and "" is returned, so callers' require still passes.
	 */
	private String readText(XmlPullParser parser) throws Exception {
		String value = "";
		if (parser.next() == XmlPullParser.TEXT) {
			value = parser.getText();
			parser.nextTag();
		}
		return value;
	}

	/**
	 * Skips the parser until current tag finished.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Counts nesting: for <a><b/></a> starting on a, depth goes 1, 2, 1, 0 and stops on a's
		// end tag.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
}

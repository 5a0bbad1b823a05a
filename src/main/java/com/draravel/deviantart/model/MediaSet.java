package com.draravel.deviantart.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a media feed: its own link, the link of the next page (null on the last) and the
 * items.
 */
public class MediaSet {
	public String link;
	public String nextLink;
	public List<MediaItem> items = new ArrayList<MediaItem>();
}

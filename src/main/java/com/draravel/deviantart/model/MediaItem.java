/*
 * Parcelable holder for one media RSS item. writeToParcel and the private Parcel constructor must
 * handle fields in the same order: four strings, the mature flag as a byte, three nested
 * parcelables, then the thumbnail array.
 */
package com.draravel.deviantart.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of the media RSS feed. media:content holds the url of the full size
 * image, media:thumbnail holds the thumbnails of the artwork, doc:
 * http://www.rssboard.org/media-rss#media-thumbnail-attribute
 */

public class MediaItem implements Parcelable {
	public String title;
	public String link;
	public String category;
	public String pubDate;
	public boolean mature;

	public AuthorInfo author;
	public DescriptionInfo description;
	public ImageInfo content;
	public List<ImageInfo> thumbnails;

	public MediaItem() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(link);
		dest.writeString(category);
		dest.writeString(pubDate);
		// Stored as 1 or 0; any non-zero byte reads back as true.
		dest.writeByte((byte) (mature ? 1 : 0));

		dest.writeParcelable(author, flags);
		dest.writeParcelable(description, flags);
		dest.writeParcelable(content, flags);

		// thumbnails must be non-null here or toArray throws NullPointerException; MediaPull only
		// keeps items that have thumbnails.
		Parcelable[] thumbnailArray = thumbnails.toArray(new Parcelable[thumbnails.size()]);
		dest.writeParcelableArray(thumbnailArray, flags);
	}

	public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {

		@Override
		public MediaItem[] newArray(int size) {
			return new MediaItem[size];
		}

		@Override
		public MediaItem createFromParcel(Parcel source) {
			return new MediaItem(source);
		}
	};

	private MediaItem(Parcel source) {
		title = source.readString();
		link = source.readString();
		category = source.readString();
		pubDate = source.readString();
		mature = source.readByte() != 0;

		// This class loader lets readParcelable locate the nested types' CREATOR fields.
		ClassLoader loader = getClass().getClassLoader();
		author = source.readParcelable(loader);
		description = source.readParcelable(loader);
		content = source.readParcelable(loader);

		// A null array leaves thumbnails null, and entries that are not ImageInfo are dropped.
		Parcelable[] thumbnailsArray = source.readParcelableArray(loader);
		if (thumbnailsArray != null) {
			thumbnails = new ArrayList<ImageInfo>();
			for (Parcelable thumbnail : thumbnailsArray) {
				if (thumbnail instanceof ImageInfo)
					thumbnails.add((ImageInfo) thumbnail);
			}
		}
	}

}

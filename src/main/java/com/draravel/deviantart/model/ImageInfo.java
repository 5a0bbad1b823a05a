package com.draravel.deviantart.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image of a media item, with width and height as the feed gives them.
 */
public class ImageInfo implements Parcelable {
	public String link;
	public String width;
	public String height;

	public ImageInfo() {
	}

	private ImageInfo(Parcel source) {
		link = source.readString();
		width = source.readString();
		height = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(link);
		dest.writeString(width);
		dest.writeString(height);
	}

	public static final Parcelable.Creator<ImageInfo> CREATOR = new Creator<ImageInfo>() {

		@Override
		public ImageInfo[] newArray(int size) {
			return new ImageInfo[size];
		}

		@Override
		public ImageInfo createFromParcel(Parcel source) {
			return new ImageInfo(source);
		}
	};
}

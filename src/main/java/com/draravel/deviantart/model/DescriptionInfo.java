package com.draravel.deviantart.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The description of a media item; type "html" marks HTML content, anything else plain text.
 */
public class DescriptionInfo implements Parcelable {
	public String type;
	public String content;

	public DescriptionInfo() {
	}

	private DescriptionInfo(Parcel source) {
		type = source.readString();
		content = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(content);
	}

	public static final Parcelable.Creator<DescriptionInfo> CREATOR = new Creator<DescriptionInfo>() {

		@Override
		public DescriptionInfo[] newArray(int size) {
			return new DescriptionInfo[size];
		}

		@Override
		public DescriptionInfo createFromParcel(Parcel source) {
			return new DescriptionInfo(source);
		}
	};
}

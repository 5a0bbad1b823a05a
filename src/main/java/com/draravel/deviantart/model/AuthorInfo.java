package com.draravel.deviantart.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The author of a media item: name, icon link and copyright line with its link.
 */
public class AuthorInfo implements Parcelable {
	public String name;
	public String iconLink;
	public String copyright;
	public String copyrightLink;

	public AuthorInfo() {
	}

	private AuthorInfo(Parcel source) {
		name = source.readString();
		iconLink = source.readString();
		copyright = source.readString();
		copyrightLink = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(iconLink);
		dest.writeString(copyright);
		dest.writeString(copyrightLink);
	}

	public static final Parcelable.Creator<AuthorInfo> CREATOR = new Creator<AuthorInfo>() {

		@Override
		public AuthorInfo[] newArray(int size) {
			return new AuthorInfo[size];
		}

		@Override
		public AuthorInfo createFromParcel(Parcel source) {
			return new AuthorInfo(source);
		}
	};
}

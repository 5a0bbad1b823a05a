package com.draravel.deviantart.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Sta.sh artwork; creationTime holds epoch seconds as text and content the original's link.
 */
public class Artwork extends ArtworkBase implements Parcelable {
	public long stashid;
	public long folderid;
	public String keywords;
	public String comment;
	public String creationTime;
	public String content;

	public Artwork() {
	}

	private Artwork(Parcel source) {
		title = source.readString();
		thumbnail = source.readString();
		stashid = source.readLong();
		folderid = source.readLong();
		keywords = source.readString();
		comment = source.readString();
		creationTime = source.readString();
		content = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(thumbnail);
		dest.writeLong(stashid);
		dest.writeLong(folderid);
		dest.writeString(keywords);
		dest.writeString(comment);
		dest.writeString(creationTime);
		dest.writeString(content);
	}

	public static final Parcelable.Creator<Artwork> CREATOR = new Creator<Artwork>() {

		@Override
		public Artwork[] newArray(int size) {
			return new Artwork[size];
		}

		@Override
		public Artwork createFromParcel(Parcel source) {
			return new Artwork(source);
		}
	};
}

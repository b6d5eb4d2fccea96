/*
 * Describes one playable track and carries it between components as a Parcelable. Equality is by
 * the four core fields through isSameTrack and the null-aware areSameTrack. The three tag fields
 * (artist, album, year) travel in the parcel but take no part in matching.
 */
package com.mivorio.dev546104.app980555;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}. An asset's uri is a file name inside the playlist's folder under
 * assets/; the other kinds hold an http(s) address.
 */
public class AudioItem implements Parcelable {

	/** The kinds of entry the track arrays hold, by name. */
	public enum TrackType {
		ASSET, FILE, LIVE_STREAM, FEED;

		/**
		 * Only LIVE_STREAM answers true; the service checks this before seeking to a start
		 * position.
		 */
		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public String title;
	public String description;
	public String uri;
	public TrackType type;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String title, String description, String uri, TrackType type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/** Stands in where no track is current. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.FILE);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** A remote track's address can be passed on as a link. */
	public boolean isShareableLink() {
		return isRemote();
	}

	/** The same entry: title, description, uri and type agree. */
	public boolean isSameTrack(AudioItem other) {
		// Artist, album and year are ignored, so a track whose tags were filled in still matches
		// its bare entry.
		return other != null && equal(title, other.title) && equal(description, other.description)
				&& equal(uri, other.uri) && type == other.type;
	}

	public static boolean areSameTrack(AudioItem first, AudioItem second) {
		// Two nulls count as the same; a null first with a non-null second does not.
		return first == second || (first != null && first.isSameTrack(second));
	}

	private static boolean equal(String first, String second) {
		return first == null ? second == null : first.equals(second);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The seven fields go out as one array in a fixed order that createFromParcel reads back
		// by position, so both must change together. type must be non-null here or name() throws.
		out.writeStringArray(new String[] {title, description, uri, type.name(), artist, album, year});
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] fields = in.createStringArray();
			// valueOf throws on a name that is not a TrackType constant.
			AudioItem item = new AudioItem(fields[0], fields[1], fields[2], TrackType.valueOf(fields[3]));
			item.artist = fields[4];
			item.album = fields[5];
			item.year = fields[6];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

/*
 * A playlist track that carries its address, display texts and kind, and is passed between
 * components as a Parcelable. The address alone decides where a track plays from: an http or https
 * address is remote and anything else is an asset, and only remote tracks that are not live are
 * cacheable. isSame compares tracks by address only, while equals and hashCode use every field.
 */
package com.zalvador.newsongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist: an asset file name or a remote address, with the texts shown for it.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, as named in the track types array ("audio" or "live").
	 */
	public enum Type {
		AUDIO, LIVE;

		/**
		 * @return True for a live stream, which has no end and cannot be cached.
		 */
		public boolean isLive() {
			return this == LIVE;
		}

		/**
		 * Read a type from the track types array.
		 *
		 * @param name
		 *            "audio" or "live" in any case; anything else is AUDIO.
		 * @return The type.
		 */
		public static Type fromString(final String name) {
			// Trimming and ignoring case lets " Live " match; null and unknown names become AUDIO
			// rather than failing.
			if (name != null && "live".equalsIgnoreCase(name.trim())) {
				return LIVE;
			}
			return AUDIO;
		}
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel source) {
			// Fields are read in the same order writeToParcel writes them (uri, title,
			// description, type name, album, artist, year); changing one order without the other
			// shifts every field.
			final AudioItem item = new AudioItem(source.readString(), source.readString(),
					source.readString(), Type.fromString(source.readString()));
			item.album = source.readString();
			item.artist = source.readString();
			item.year = source.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};

	/**
	 * A single shared instance, so callers of empty() must not change its public fields.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

	public String title;
	public String uri;
	public String description;
	/**
	 * Album, artist and year start empty rather than null, because the constructor does not set
	 * them.
	 */
	public String album = "";
	public String artist = "";
	public String year = "";
	public Type type;

	/**
	 * @param uri
	 *            An asset file name (played from the playlist's folder) or an http(s) address.
	 * @param title
	 *            The title shown in the list.
	 * @param description
	 *            The description shown under the title.
	 * @param type
	 *            AUDIO or LIVE; null counts as AUDIO.
	 */
	public AudioItem(final String uri, final String title, final String description, final Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type != null ? type : Type.AUDIO;
	}

	/**
	 * @return The shared item with empty texts, for "no track".
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * @param uri
	 *            A track address or file name, or null.
	 * @return The address without surrounding blanks; an empty string for null.
	 */
	public static String normalizeUri(final String uri) {
		return uri != null ? uri.trim() : "";
	}

	/**
	 * @return True when both items are there and name the same track (addresses equal ignoring
	 *         case and surrounding blanks).
	 */
	public static boolean isSame(final AudioItem first, final AudioItem second) {
		return first != null && second != null
				&& normalizeUri(first.uri).equalsIgnoreCase(normalizeUri(second.uri));
	}

	/**
	 * @return True when the address starts with http:// or https:// (in any case).
	 */
	public boolean isRemote() {
		final String address = normalizeUri(uri).toLowerCase(Locale.US);
		return address.startsWith("http://") || address.startsWith("https://");
	}

	/**
	 * @return True when the track is a file in the app's assets.
	 */
	public boolean isAsset() {
		// Every address that is not http(s), including an empty one, is an asset, so isAsset and
		// isRemote always give opposite answers.
		return !isRemote();
	}

	/**
	 * @return True when the track can be downloaded to the audio cache: a remote file, not a
	 *         live stream.
	 */
	public boolean isCacheable() {
		// E.g. a remote LIVE stream is not cacheable, a remote AUDIO file is, and an asset never
		// is.
		return isRemote() && !type.isLive();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel destination, final int flags) {
		destination.writeString(uri);
		destination.writeString(title);
		destination.writeString(description);
		// The enum name is written and read back through fromString, which ignores case.
		destination.writeString(type.name());
		destination.writeString(album);
		destination.writeString(artist);
		destination.writeString(year);
	}

	@Override
	public boolean equals(final Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof AudioItem)) {
			return false;
		}
		final AudioItem item = (AudioItem) other;
		// Unlike isSame, every field counts, so two copies of one track with different titles are
		// not equal; hashCode uses the same seven fields to stay consistent with this.
		return ObjectUtils.equal(title, item.title) && ObjectUtils.equal(uri, item.uri)
				&& ObjectUtils.equal(description, item.description)
				&& ObjectUtils.equal(album, item.album) && ObjectUtils.equal(artist, item.artist)
				&& ObjectUtils.equal(year, item.year) && type == item.type;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { title, uri, description, album, artist, year, type });
	}
}

/*
 * Value object for three tag fields. read fills it from a MediaMetadataRetriever whose data source
 * the caller has already set.
 */
package com.zalvador.newsongs;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year read from a track's tags.
 */
final class TrackDetails {
	final String artist;
	final String album;
	final String year;

	TrackDetails(final String artist, final String album, final String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Read the tags of the retriever's data source.
	 *
	 * @param retriever
	 *            A retriever whose data source is set.
	 * @return the details, or null when the track has no artist, album or year
	 */
	static TrackDetails read(final MediaMetadataRetriever retriever) {
		final String artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		final String album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		final String year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		// A track with only some of these tags still gets details, with the missing ones as empty
		// strings; read returns null only when all three are empty.
		if (artist.length() == 0 && album.length() == 0 && year.length() == 0) {
			return null;
		}
		return new TrackDetails(artist, album, year);
	}

	private static String extract(final MediaMetadataRetriever retriever, final int key) {
		// extractMetadata gives null for a tag the track lacks, and that becomes "". Surrounding
		// whitespace is dropped, so a tag made only of spaces counts as missing.
		final String value = retriever.extractMetadata(key);
		return value != null ? value.trim() : "";
	}
}

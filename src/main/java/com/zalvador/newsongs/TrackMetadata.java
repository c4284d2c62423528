/*
 * Immutable holder of the seven comma-separated values of a SHOUTcast v1 status page. parse strips
 * the tags, splits the text and converts the six numbers, returning null for anything that does
 * not fit. A shared empty instance stands for no metadata.
 */
package com.zalvador.newsongs;

/**
 * Stream status of a SHOUTcast server, as its /7.html page reports it.
 */
final class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");
	/**
	 * Number of values on a status page; the song title is the last and may hold commas.
	 */
	private static final int FIELD_COUNT = 7;

	final int currentListeners;
	final int streamStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	TrackMetadata(final int currentListeners, final int streamStatus, final int peakListeners,
			final int maxListeners, final int uniqueListeners, final int bitrate,
			final String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title is stored as "", so getSongTitle never returns null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * @return the song now playing, "" when the server names none
	 */
	String getSongTitle() {
		return songTitle;
	}

	/**
	 * @return the shared instance that stands for "no metadata"
	 */
	static TrackMetadata empty() {
		return EMPTY;
	}

	/**
	 * Parse the body of a SHOUTcast v1 status page:
	 * {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}.
	 *
	 * @param html
	 *            The page body.
	 * @return the metadata, or null when the body is not a status page
	 */
	static TrackMetadata parse(final String html) {
		if (html == null) {
			return null;
		}
		// Removes every tag, so the markup around the values does not matter.
		final String text = html.replaceAll("<[^>]*>", "").trim();
		// The limit of 7 keeps commas inside the title: "<body>12,1,40,100,9,128,Band, The -
		// Song</body>" gives the last part "Band, The - Song".
		final String[] parts = text.split(",", FIELD_COUNT);
		// Fewer than seven parts, an empty body included, means this is not a status page.
		if (parts.length < FIELD_COUNT) {
			return null;
		}
		final int[] numbers = new int[FIELD_COUNT - 1];
		try {
			for (int i = 0; i < numbers.length; i++) {
				// Spaces around each number are trimmed; any non-integer among the first six
				// rejects the whole page.
				numbers[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (final NumberFormatException e) {
			return null;
		}
		return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
				numbers[5], parts[FIELD_COUNT - 1].trim());
	}
}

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
		final String text = html.replaceAll("<[^>]*>", "").trim();
		final String[] parts = text.split(",", FIELD_COUNT);
		if (parts.length < FIELD_COUNT) {
			return null;
		}
		final int[] numbers = new int[FIELD_COUNT - 1];
		try {
			for (int i = 0; i < numbers.length; i++) {
				numbers[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (final NumberFormatException e) {
			return null;
		}
		return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
				numbers[5], unescape(parts[FIELD_COUNT - 1].trim()));
	}

	/**
	 * Replace the character references a server writes for the title's special characters.
	 */
	private static String unescape(final String text) {
		if (text.indexOf('&') < 0) {
			return text;
		}
		final StringBuilder builder = new StringBuilder(text.length());
		int index = 0;
		while (index < text.length()) {
			final char c = text.charAt(index);
			final int end = c == '&' ? text.indexOf(';', index) : -1;
			final String decoded = end > index ? decodeReference(text.substring(index + 1, end)) : null;
			if (decoded != null) {
				builder.append(decoded);
				index = end + 1;
			} else {
				builder.append(c);
				index++;
			}
		}
		return builder.toString();
	}

	/**
	 * @return the text of a named or numeric reference (without '&' and ';'), null when unknown
	 */
	private static String decodeReference(final String name) {
		if ("amp".equals(name)) {
			return "&";
		} else if ("lt".equals(name)) {
			return "<";
		} else if ("gt".equals(name)) {
			return ">";
		} else if ("quot".equals(name)) {
			return "\"";
		} else if ("apos".equals(name)) {
			return "'";
		} else if (name.length() > 1 && name.charAt(0) == '#') {
			try {
				final int codePoint = name.charAt(1) == 'x' || name.charAt(1) == 'X'
						? Integer.parseInt(name.substring(2), 16)
						: Integer.parseInt(name.substring(1));
				if (Character.isValidCodePoint(codePoint)) {
					return new String(Character.toChars(codePoint));
				}
			} catch (final NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
}

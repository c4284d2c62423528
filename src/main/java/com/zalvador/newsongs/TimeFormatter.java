/*
 * Formats a playback position in milliseconds as clock-style text, truncated to whole seconds.
 */
package com.zalvador.newsongs;

import java.util.Locale;

final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * @return "m:ss", or "h:mm:ss" from one hour on; negative times give "0:00".
	 */
	static String format(final int millis) {
		// Example: 3725999 ms gives 3725 s, shown as "1:02:05"; 65000 ms gives "1:05".
		final int totalSeconds = Math.max(0, millis) / 1000;
		final int hours = totalSeconds / 3600;
		final int minutes = totalSeconds / 60 % 60;
		final int seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}

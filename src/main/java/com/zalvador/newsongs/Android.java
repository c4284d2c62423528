/*
 * Turns a screen's index into its title by finding a string resource named after that screen's
 * class entry, and falls back to the app name.
 */
package com.zalvador.newsongs;

import android.content.Context;

/**
 * Facts about the app's screens.
 */
final class Android {

	private Android() {
	}

	/**
	 * @return the title of the screen at the index of activity_000_classes, or the app's name.
	 */
	static String getActivityTitle(final Context context, final int index) {
		final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length) {
			// getIdentifier returns 0 when no string has this name, so a missing title falls back
			// to app_name instead of throwing.
			final int titleId = context.getResources().getIdentifier(classes[index] + "_activity_title",
					"string", context.getPackageName());
			if (titleId != 0) {
				return context.getString(titleId);
			}
		}
		return context.getString(R.string.app_name);
	}
}

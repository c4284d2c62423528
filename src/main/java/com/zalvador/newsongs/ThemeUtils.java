/*
 * Static helpers that read theme attributes through a Context and make opaque or translucent
 * variants of a colour by bit masking.
 */
package com.zalvador.newsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources read from the theme.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * @return the colour the theme gives the attribute, 0 when it has none.
	 */
	static int getAttrColor(final Context context, final int attr) {
		// The array holds the one requested attribute at index 0; it is recycled straight after
		// the read.
		final TypedArray array = context.obtainStyledAttributes(new int[]{attr});
		final int color = array.getColor(0, 0);
		array.recycle();
		return color;
	}

	/**
	 * @return the resource id the theme gives the attribute, 0 when it has none.
	 */
	static int getAttrResourceId(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		// Passing true resolves references, so an attribute that points at another attribute
		// yields the final resource id.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * @return the accent colour of the given theme.
	 */
	static int getThemeColor(final Context context, final int themeId) {
		// Wrapping the context applies themeId without changing the context's own theme.
		return getAttrColor(new ContextThemeWrapper(context, themeId), R.attr.colorAccent);
	}

	/**
	 * @return the colour made opaque, for active controls.
	 */
	static int toAccentColor(final int color) {
		// Example: 0x002196F3 becomes 0xFF2196F3, with the colour channels unchanged.
		return color | 0xFF000000;
	}

	/**
	 * @return the accent dimmed to 54% opacity, for inactive controls.
	 */
	static int toSecondaryColor(final int themeColor, final int accentColor) {
		// Example: accent 0xFF2196F3 becomes 0x8A2196F3; any alpha the accent had is replaced.
		return (accentColor & 0x00FFFFFF) | 0x8A000000;
	}
}

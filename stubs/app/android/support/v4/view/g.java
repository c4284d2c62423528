/*
 * Stand-in for the shrunk name of the support library's MenuItemCompat as the app's code calls it;
 * no package serves this name. It hands on to the real MenuItemCompat.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

	/** Collapses the item's action view. */
	public static boolean a(final MenuItem item) {
		return MenuItemCompat.collapseActionView(item);
	}

	/** Expands the item's action view. */
	public static boolean b(final MenuItem item) {
		return MenuItemCompat.expandActionView(item);
	}
}

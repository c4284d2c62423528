/*
 * Base screen that sets its layout and then installs the layout's toolbar as the support action
 * bar, showing the up arrow when the subclass says it has a parent. Subclasses must implement
 * setContentView and may override the boolean hooks; by default up navigation is off and the
 * toolbar is on. NavigationHelper makes a separate parent decision from the screen's list of
 * parent class names.
 */
package com.zalvador.newsongs;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view and the toolbar as the support action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen has a parent screen to go up to.
	 */
	public static class NavigationHelper {

		/**
		 * @return true when the activity is not the first entry of its parent class names.
		 */
		public boolean isParentReachable(final AndromoActivity activity, final String style) {
			final String[] names = activity.getParentClassNamesArray();
			if (names == null || names.length == 0) {
				return false;
			}
			// Compares the runtime class name with the first entry qualified by the package, e.g.
			// entry "MainActivity" in package com.zalvador.newsongs gives
			// com.zalvador.newsongs.MainActivity; the screen that is that first entry has no
			// parent.
			return !activity.getClass().getName().equals(activity.getPackageName() + '.' + names[0]);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById below, which can only find the toolbar inside
		// the inflated content view.
		setContentView();
		if (isToolbarEnabled()) {
			final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				final ActionBar actionBar = getSupportActionBar();
				// The up arrow appears only when a subclass overrides isParentReachable to return
				// true.
				if (actionBar != null && isParentReachable()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	/**
	 * Sets the title shown in the toolbar.
	 */
	protected void setToolbarTitle(final int titleId) {
		final ActionBar actionBar = getSupportActionBar();
		// When there is no action bar, the window title is set instead, so the title is never
		// dropped.
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		} else {
			setTitle(titleId);
		}
	}

	/**
	 * Finishes the options menu that the screen has inflated.
	 */
	public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean hasSearch) {
		return super.onCreateOptionsMenu(menu);
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		// An empty array, which NavigationHelper reads as having no parent.
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Called when ads may be loaded after the screen is shown.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Called with the toolbar's colours, -1 when there is no swatch.
	 */
	protected void onToolbarSwatchReady(final int swatchColor, final int accentColor) {
	}
}

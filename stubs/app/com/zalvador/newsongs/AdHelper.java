/*
 * Stand-in for the ad service, which is not rebuilt: it leaves the ad area empty.
 */
package com.zalvador.newsongs;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {

	private AdHelper() {
	}

	/** Leaves the ad area empty. */
	static void loadContentAd(final Activity activity, final LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
		}
	}

	/** No ad to reload. */
	static void onActivityRestart() {
	}
}

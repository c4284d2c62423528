package com.zalvador.newsongs;

/**
 * Resources of the app's views.
 */
final class ViewResources {

	private ViewResources() {
	}

	static final class Styleable {

		private Styleable() {
		}

		/** Attributes of AspectRatioImageView: flags, height ratio, enclosing view id, width ratio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}

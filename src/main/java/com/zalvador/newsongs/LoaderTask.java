/*
 * Narrows AsyncTask to a single argument: the final doInBackground passes only the first execute
 * argument to load. Subclasses implement load and the main-thread AsyncTask hooks.
 */
package com.zalvador.newsongs;

import android.os.AsyncTask;

/**
 * Background loader of the track info flow: loads a result from one source off the main thread.
 *
 * @param <Source>
 *            What the task is executed with.
 * @param <Result>
 *            What it loads.
 */
abstract class LoaderTask<Source, Result> extends AsyncTask<Source, Void, Result> {
	@SafeVarargs
	@Override
	protected final Result doInBackground(final Source... sources) {
		// Extra arguments are ignored; executing with none gives load null.
		return load(sources != null && sources.length > 0 ? sources[0] : null);
	}

	/**
	 * Load the result; runs on the background thread.
	 *
	 * @param source
	 *            The first execute argument, null when there is none.
	 */
	protected abstract Result load(Source source);
}

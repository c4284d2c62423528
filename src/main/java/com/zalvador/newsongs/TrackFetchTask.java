/*
 * load reads the tags at the given URL into TrackDetails. onPostExecute then hands the result to
 * the callback or, when reading threw, runs the failure runnable. A cancelled task delivers
 * nothing.
 */
package com.zalvador.newsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track file in the background. Executed with the file's URL.
 */
final class TrackFetchTask extends LoaderTask<String, TrackDetails> {
	private final DetailsCallback callback;
	private final Runnable failure;
	/**
	 * Set on the background thread when the tags could not be fetched.
	 */
	private volatile boolean failed;

	/**
	 * @param callback
	 *            Receives the details (null when the track has none).
	 * @param failure
	 *            Runs on the main thread instead when the tags cannot be fetched.
	 */
	TrackFetchTask(final DetailsCallback callback, final Runnable failure) {
		this.callback = callback;
		this.failure = failure;
	}

	@Override
	protected TrackDetails load(final String url) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The empty header map selects the overload that takes a network URL together with
			// request headers.
			retriever.setDataSource(url, new HashMap<String, String>());
			return TrackDetails.read(retriever);
		} catch (final RuntimeException e) {
			// Kept separate from a null result, which only means that the track has no tags.
			failed = true;
			return null;
		} finally {
			// Runs whether reading succeeded or threw, so the retriever is released every time.
			AssetTrackFetchTask.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(final TrackDetails details) {
		if (isCancelled()) {
			return;
		}
		if (failed) {
			failure.run();
		} else {
			callback.onDetailsLoaded(details);
		}
	}
}

/*
 * Wraps TrackInfoRequest in a LoaderTask: load builds and runs a request for the given stream URL
 * on the worker thread, and onPostExecute turns the result into TrackCallback calls on the main
 * thread.
 */
package com.zalvador.newsongs;

/**
 * Fetches a live stream's status page in the background and reports it on the main thread.
 * Executed with the stream URL.
 */
final class HtmlFetchTask extends LoaderTask<String, TrackMetadata> {
	private final TrackInfoRequest.TrackCallback callback;
	/**
	 * The request of this run; written on the background thread, read in onPostExecute.
	 */
	private volatile TrackInfoRequest request;

	HtmlFetchTask(final TrackInfoRequest.TrackCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata load(final String streamUrl) {
		final TrackInfoRequest trackInfoRequest = new TrackInfoRequest(streamUrl);
		// Kept so that after load returns null, the request's URL and error code can still be
		// reported.
		request = trackInfoRequest;
		return trackInfoRequest.fetch();
	}

	@Override
	protected void onPostExecute(final TrackMetadata metadata) {
		if (isCancelled()) {
			return;
		}
		if (metadata != null) {
			// A successful result never reaches onError.
			callback.onTrackInfo(metadata);
			return;
		}
		// The error comes first, so the URL is marked before the empty info opens the dialog.
		final TrackInfoRequest failed = request;
		callback.onError(failed != null ? failed.getStreamUrl() : null,
				failed != null ? failed.getErrorCode() : TrackInfoRequest.ERROR_NETWORK);
		callback.onTrackInfo(TrackMetadata.empty());
	}
}

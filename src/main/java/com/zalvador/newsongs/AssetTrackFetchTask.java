/*
 * Reads a shipped asset track's tags in the background with a MediaMetadataRetriever, turns them
 * into TrackDetails, and hands the result to the callback on completion. The retriever and the
 * descriptor are always released, whatever the read does.
 */
package com.zalvador.newsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a shipped asset track in the background. Executed with the asset's file
 * descriptor, which it closes.
 */
final class AssetTrackFetchTask extends LoaderTask<AssetFileDescriptor, TrackDetails> {
	private final DetailsCallback callback;

	AssetTrackFetchTask(final DetailsCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails load(final AssetFileDescriptor descriptor) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit the read to this asset's slice of the file the
			// descriptor points into.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			return TrackDetails.read(retriever);
		} catch (final RuntimeException e) {
			// Unreadable track: the info shows without tags.
			return null;
		} finally {
			release(retriever);
			try {
				descriptor.close();
			} catch (final Exception e) {
				// The tags are read; a descriptor that will not close changes nothing for them.
			}
		}
	}

	@Override
	protected void onPostExecute(final TrackDetails details) {
		// A cancelled task delivers nothing, but a failed read still delivers null, so the caller
		// can show the track without tags.
		if (!isCancelled()) {
			callback.onDetailsLoaded(details);
		}
	}

	/**
	 * Release a retriever; a failure to release changes nothing for the caller.
	 */
	static void release(final MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (final Exception e) {
			// Already released, or the native side is gone.
		}
	}
}

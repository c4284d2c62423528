/*
 * Forwards the result of a TrackInfoRequest for one item to the Audio547323 activity. Metadata
 * goes to showTrackInfo together with that item. On an HTTP-status or not-a-status-page error, the
 * string passed in is stored as lastBadHtml.
 */
package com.zalvador.newsongs;

import com.zalvador.newsongs.TrackInfoRequest.TrackCallback;

/**
 * Receives the track info for one item and hands it to the activity.
 */
final class StreamInfoCallback implements TrackCallback {
	final AudioItem item;
	StreamInfoCallback(Audio547323 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	final Audio547323 audio;
	@Override
	public final void onTrackInfo(TrackMetadata info) {
		audio.showTrackInfo(item, info);
	}
	@Override
	public final void onError(String response, int errorCode) {
		// Only these two error codes keep the response
		if (errorCode == TrackInfoRequest.ERROR_HTTP_STATUS
			|| errorCode == TrackInfoRequest.ERROR_NOT_STATUS_PAGE) {
				// Other codes leave lastBadHtml unchanged.
				audio.lastBadHtml = response;
		}
	}
}

/*
 * Callback for track metadata; TrackInfoRequest.TrackCallback extends it to report errors.
 */
package com.zalvador.newsongs;

/**
 * Receives the info of a track.
 */
interface TrackCallback {
	void onTrackInfo(TrackMetadata info);
}

package com.zalvador.newsongs;

import com.zalvador.newsongs.TrackInfoRequest.TrackCallback;

/**
 * Receives the track info for one item and hands it to the activity.
 */
final class Audio547323$16 implements TrackCallback {
	final AudioItem item;
	Audio547323$16(Audio547323 audio, AudioItem item) {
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
		if (errorCode == -3
			|| errorCode == -1) {
				// Other codes leave lastBadHtml unchanged.
				audio.lastBadHtml = response;
		}
	}
}

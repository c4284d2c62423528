/*
 * One-method callback through which loading a track's tags reports its result.
 */
package com.zalvador.newsongs;

/**
 * Receives the tags of a track, null when it has none.
 */
interface DetailsCallback {
	void onDetailsLoaded(TrackDetails details);
}

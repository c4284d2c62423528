/*
 * Enum of the two player kinds, nothing more.
 */
package com.zalvador.newsongs;

/**
 * How a remote track is played: streamed, or from the audio cache.
 */
enum PlayerType {
	STREAM, CACHE
}

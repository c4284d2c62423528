/*
 * This holds static helpers that read podcast settings from a private preferences file and cannot
 * be instantiated.
 */
package com.zalvador.newsongs;

import android.content.Context;

final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * @return the saved player type, STREAM when none is saved.
	 */
	static PlayerType getPlayerType(final Context context) {
		final String name = context.getSharedPreferences("com.zalvador.newsongs.PodcastPreferences",
				Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException if the saved name matches no PlayerType
		// constant.
		return PlayerType.valueOf(name);
	}
}

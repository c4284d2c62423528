/*
 * Shows the track info dialog with only the item's title and description. It first closes dialog 3
 * and clears the artist, album, year and shoutcast fields.
 */
package com.zalvador.newsongs;

final class TrackInfoFallback implements Runnable {
	final AudioItem item;
	TrackInfoFallback(Audio547323 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	final Audio547323 audio;
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetLoadingState();
		audio.refreshTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}

/*
 * Shows the track info for one item once its tags have loaded. It closes dialog 3, fills the
 * activity's track info fields from the item and the details, updates the views and opens dialog
 * 2.
 */
package com.zalvador.newsongs;

final class TrackDetailsCallback implements DetailsCallback {
    final Audio547323 audio;
    final AudioItem item;

    TrackDetailsCallback(final Audio547323 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDetailsLoaded(final TrackDetails details) {
        audio.removeDialog(3);
        audio.resetLoadingState();
        audio.trackInfoTitle = item.title;
        // Null details clear artist, album and year, so values from an earlier track are not kept.
        if (details != null) {
            audio.trackInfoArtist = details.artist;
            audio.trackInfoAlbum = details.album;
            audio.trackInfoYear = details.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared on this path; the description comes from the item, not from the tags.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfo();
        // Opened last, after every field and view has been updated.
        audio.showDialog(2);
    }
}

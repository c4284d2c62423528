/*
 * Error path for loading track info: it closes dialog 3 first, then shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.zalvador.newsongs;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    final Audio547323 audio;

    TrackInfoFailure(final Audio547323 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.zalvador.newsongs;

import android.widget.Toast;

final class Audio547323$19 implements Runnable {
    final Audio547323 audio;

    Audio547323$19(final Audio547323 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}

/*
 * Robolectric tests of the share text. The long-press entry (group 4) and the toolbar item both
 * start an ACTION_SEND whose text is "Listening to", then the track title, its non-empty album,
 * artist and year in brackets, and the file's address for server tracks. shared takes the next
 * started activity, so each share must be read once, in order.
 */
package com.zalvador.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private static final String WALK = "http://127.0.0.1:8765/files/evening_walk.wav";
	private Host host;
	private Audio547323 screen;

	@Before
	public void launch() throws Exception {
		Host.serveTracks();
		host = new Host();
		screen = host.launch().get();
	}

	private String shared() {
		final Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private String shareRow(final int row) {
		// The item id carries the row index, and group 4 is the share entry.
		final RoboMenuItem share = new RoboMenuItem(row);
		share.setGroupId(4);
		assertTrue(screen.onContextItemSelected(share));
		return shared();
	}

	private void tap(final int row) {
		// Laying out again each time makes sure the row's view exists before it is clicked.
		Host.layout(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
		host.run();
	}

	@Test
	public void contextMenuSharesTrackWithDetailsAndRemoteUri() {
		final Playlist playlist = host.audio.get().getPlaylist();
		final AudioItem walk = playlist.getItem(2);
		walk.album = "Dusk";
		walk.artist = "The Walkers";
		walk.year = "2019";
		assertEquals("Listening to Evening Walk (Dusk, The Walkers, 2019) " + WALK, shareRow(2));
		// An empty album drops out together with its comma, so "(Dusk, The Walkers, 2019)" becomes
		// "(The Walkers, 2019)"; row 0 is an asset, so no address follows its text.
		walk.album = "";
		assertEquals("Listening to Evening Walk (The Walkers, 2019) " + WALK, shareRow(2));
		playlist.getItem(0).year = "2020";
		assertEquals("Listening to First Light (2020)", shareRow(0));
	}

	@Test
	public void toolbarSharesPlayingTrackElseCurrentRowElseTitle() {
		// With nothing played, the first row is shared; after tapping row 2 the playing track is
		// shared; once row 5 has played past Host.DURATION_MILLIS, only the app title remains.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to First Light", shared());
		tap(2);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Evening Walk " + WALK, shared());
		tap(5);
		host.advance(Host.DURATION_MILLIS + 500);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to New Songs", shared());
	}

	@Test
	public void gotoCurrentTrackShowsToast() {
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}
}

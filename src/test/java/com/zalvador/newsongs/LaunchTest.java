/*
 * Checks the first screen after a launch with the track server running and a fresh Host. The
 * toolbar shows the title and the list shows the six shipped titles in order. The player shows no
 * track, with play visible, pause gone and the seek bar disabled.
 */
package com.zalvador.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchShowsExpandedPlaylistAndControls() throws Exception {
		Host.serveTracks();
		final Host host = new Host();
		final Audio547323 screen = host.launch().get();
		// Rows exist only after layout, so the list is laid out before its children are read.
		Host.layout(screen);
		assertEquals("New Songs", screen.getSupportActionBar().getTitle());
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		final String[] titles = {"First Light", "Quiet Hour", "Evening Walk", "Radio Live", "Rain Song", "Morning Tune"};
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
	}
}

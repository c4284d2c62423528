/*
 * Robolectric tests of the track info dialog opened from a row's long-press menu. They cover asset
 * and server file tags, the live stream's status page, a server without one, an unreachable file,
 * and cancelling and recreating the screen, and they run TrackMetadata.parse on status page
 * bodies. select only triggers the menu entry, and host.run finishes the loading, so a test can
 * look at the in-between state. rows flattens the shown dialog into one string, so a whole dialog
 * is checked in one assertion.
 */
package com.zalvador.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.zalvador.newsongs.server.TrackServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Expected rows when the stream has no usable status page: the title, four hidden rows and the
	 * description.
	 */
	private static final String LIVE_OWN = "Radio Live|-|-|-|-|The live stream of the track server|";
	private Host host;
	private ActivityController<Audio547323> controller;
	private Audio547323 screen;

	@Before
	public void launch() throws Exception {
		Host.serveTracks();
		host = new Host();
		controller = host.launch();
		screen = controller.get();
		Host.layout(screen);
	}

	/** Long press on the row, "Track info". */
	private void select(final int index) {
		// The item id carries the row index; group 6 is the info entry.
		final RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
	}

	private AudioItem item(final int index) {
		// Reads the adapter's own playlist, so setting an item's uri changes what the next select
		// fetches.
		return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist
				.getItem(index);
	}

	/** The showing info dialog's rows: title, artist, album, year, status, description; "-" when hidden. */
	private static String rows() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		final StringBuilder text = new StringBuilder();
		for (final int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
				R.id.shoutcast_text, R.id.description_text}) {
			final TextView row = (TextView) dialog.findViewById(id);
			// Hidden rows become "-" and every row ends with "|", so six rows always give six
			// separators.
			text.append(row.getVisibility() == View.VISIBLE ? row.getText() : "-").append('|');
		}
		return text.toString();
	}

	@Test
	public void assetTrackShowsItsTags() throws Exception {
		host.assetTags("audio/first_light.wav", "Ann Lee", "Dawn", "2019");
		select(0);
		host.run();
		assertEquals("First Light|Ann Lee|Dawn|2019|-|A short tune shipped with the app|", rows());
	}

	@Test
	public void remoteFileShowsTagsFetchedOverHttp() throws Exception {
		host.remoteTags("http://127.0.0.1:8765/files/evening_walk.wav", "Bo Marsh", "Walks", "2021");
		select(2);
		host.run();
		assertEquals("Evening Walk|Bo Marsh|Walks|2021|-|A file on the track server|", rows());
	}

	@Test
	public void liveStreamShowsStatusPage() throws Exception {
		select(3);
		host.run();
		final String rows = rows();
		System.out.println("Live stream info: " + rows);
		// The status row joins the page's fields, and the song title follows the stream's name
		// after a blank line. Listener counts are matched loosely because they count the server's
		// current /stream connections, while the maximum of 32 and the 128 kbps are fixed by the
		// page.
		assertTrue(rows, rows.matches("Radio Live\n\nMorning Show, Part 1\\|-\\|-\\|-\\|Stream is online\n"
				+ "Listeners: \\d+ \\(\\d+ unique\\)\nPeak listeners: \\d+\nMaximum listeners: 32\n"
				+ "Bitrate: 128 kbps\\|The live stream of the track server\\|"));
	}

	@Test
	public void liveStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
		// Port 0 takes a free port, and statusPage false makes /7.html an ordinary HTML page that
		// the parser rejects.
		final TrackServer plain = new TrackServer(0, new File("stubs/server/files"), false);
		plain.start();
		try {
			final String stream = plain.url("/stream");
			item(3).uri = stream;
			select(3);
			host.run();
			assertEquals(LIVE_OWN, rows());
			// The rejected address is remembered in lastBadHtml, and recreating the screen keeps
			// it.
			assertEquals(stream, screen.lastBadHtml);
			controller.recreate();
			screen = controller.get();
			host.run();
			assertEquals(stream, screen.lastBadHtml);
			item(3).uri = stream;
			select(3);
			// For a remembered address, select starts no task, and the dialog shows only the
			// playlist's own data.
			assertNull(screen.activeTask);
			host.run();
			assertEquals(LIVE_OWN, rows());
		} finally {
			plain.stop();
		}
	}

	@Test
	public void unreachableRemoteFileToasts() throws Exception {
		final String missing = "http://127.0.0.1:8765/files/missing.wav";
		host.remoteTags(missing, "Bo Marsh", "Walks", "2021");
		item(2).uri = missing;
		select(2);
		// Dialog 3 shows while the fetch runs; after a failed fetch, neither it nor the info
		// dialog 2 is left, only the toast.
		assertTrue(shadowOf(screen).getDialogById(3).isShowing());
		host.run();
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelStopsFetchAndRecreateKeepsDialog() throws Exception {
		// A socket with backlog 1 that is never accepted: connections go through but no reply ever
		// comes, so the fetch stays pending until it is cancelled.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			item(3).uri = "http://127.0.0.1:" + silent.getLocalPort() + "/stream";
			select(3);
			final LoaderTask task = screen.activeTask;
			// Cancelling the loading dialog, then idling the main looper so its cancel listener
			// runs, must cancel the running task.
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(task.isCancelled());
		}
		host.run();
		// After cancelling, the info dialog 2 is never shown.
		assertNull(shadowOf(screen).getDialogById(2));
		host.assetTags("audio/first_light.wav", "Ann Lee", "Dawn", "2019");
		select(0);
		host.run();
		final String rows = rows();
		((ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)).scrollTo(0, 40);
		controller.recreate();
		screen = controller.get();
		host.run();
		// Android shows the saved dialog again (restoreManagedDialogs); Robolectric's activity leaves that out.
		screen.showDialog(2);
		host.run();
		assertEquals(rows, rows());
		assertEquals(40, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
	}

	@Test
	public void statusPageParser() {
		// Fields in order are current listeners, stream status, peak, maximum, unique, bitrate,
		// then the song title, which keeps its commas ("Rock, Paper"); an empty title gives "",
		// while only four numbers, a page without numbers or a non-number field gives null.
		final TrackMetadata good = TrackMetadata.parse("<html><body>3,1,9,32,7,128,Rock, Paper</body></html>");
		assertEquals("3 1 9 32 7 128 Rock, Paper", good.currentListeners + " " + good.streamStatus + " "
				+ good.peakListeners + " " + good.maxListeners + " " + good.uniqueListeners + " " + good.bitrate
				+ " " + good.getSongTitle());
		assertEquals("", TrackMetadata.parse("<html><body>0,0,0,32,0,64,</body></html>").getSongTitle());
		assertNull(TrackMetadata.parse("<html><body>3,1,9,32</body></html>"));
		assertNull(TrackMetadata.parse("<html><body><h1>It works</h1></body></html>"));
		assertNull(TrackMetadata.parse("<html><body>3,1,nine,32,7,128,Song</body></html>"));
	}
}

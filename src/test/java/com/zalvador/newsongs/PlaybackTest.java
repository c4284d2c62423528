/*
 * Drives playback through the screen and the bound AudioService. Each test launches a fresh Host
 * with the track server up, taps rows or buttons, and then lets the host run or advance the looper
 * before checking. shown() packs the whole player into one string, so a single assertion covers
 * it: the title, elapsed and total time, the seek bar state, whether play or pause is visible, and
 * a mark per row. TRACK is a little more than one track's length, so advancing by it passes one
 * track end.
 */
package com.zalvador.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * 500 ms beyond DURATION_MILLIS, so an advance by it passes the end of a track started at
	 * 0:00.
	 */
	private static final int TRACK = Host.DURATION_MILLIS + 500;
	private Host host;
	private ActivityController<Audio547323> controller;
	private Audio547323 screen;

	@Before
	public void launch() throws Exception {
		Host.serveTracks();
		host = new Host();
		controller = host.launch();
		screen = controller.get();
	}

	private AudioService service() {
		return host.audio.get();
	}

	/**
	 * Layout makes the row exist; run() then lets the request reach the service and the screen
	 * update.
	 */
	private void tap(final int row) {
		Host.layout(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
		host.run();
	}

	private void click(final int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	private String text(final int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Title, times, seek bar on/off and the shown button; then a mark per row, * for the current one. */
	private String shown() {
		Host.layout(screen);
		String rows = "";
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			// For example, the third row current gives --*---.
			rows += list.getChildAt(i).isSelected() ? "*" : "-";
		}
		return text(R.id.track_title) + " " + text(R.id.time_current) + "/" + text(R.id.time_total)
				+ (screen.findViewById(R.id.seekbar).isEnabled() ? " on " : " off ")
				+ (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause " : "play ") + rows;
	}

	private int timeVisibility() {
		return screen.findViewById(R.id.time_current).getVisibility();
	}

	@Test
	public void tapPlaysAssetRemoteFileAndLiveStream() {
		tap(0);
		// A tap starts playback at once: 0:00 of 0:30, seek bar on and pause shown.
		assertEquals("First Light 0:00/0:30 on pause *-----", shown());
		host.advance(2000);
		assertEquals("First Light 0:02/0:30 on pause *-----", shown());
		final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The seek bar's maximum equals the duration Host's media info gives every track.
		assertEquals(Host.DURATION_MILLIS, bar.getMax());
		assertTrue(bar.getProgress() >= 2000);
		tap(2);
		assertEquals("Evening Walk 0:00/0:30 on pause --*---", shown());
		// Row 2 is a remote file and row 3 a live stream, and the service reports both as playing
		// and streaming.
		assertTrue(service().isPlaying() && service().isStreaming());
		tap(3);
		assertEquals("Radio Live 0:00/0:30 on pause ---*--", shown());
		assertTrue(service().isPlaying() && service().isStreaming());
	}

	@Test
	public void playPauseStopPreviousNext() {
		click(R.id.play);
		assertEquals("First Light 0:00/0:30 on pause *-----", shown());
		click(R.id.pause);
		assertTrue(service().isPaused());
		assertEquals("First Light 0:00/0:30 on play *-----", shown());
		host.advance(500);
		// While paused, the current time blinks: hidden after 500 ms, shown again after another
		// 500.
		assertEquals(View.INVISIBLE, timeVisibility());
		host.advance(500);
		assertEquals(View.VISIBLE, timeVisibility());
		host.advance(500);
		click(R.id.play);
		host.advance(500);
		assertTrue(service().isPlaying());
		// Once playing again the time stays shown.
		assertEquals(View.VISIBLE, timeVisibility());
		click(R.id.next);
		assertEquals("Quiet Hour 0:00/0:30 on pause -*----", shown());
		// From row 1, two prev steps reach row 0 and then wrap to the last row, Morning Tune.
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Morning Tune 0:00/0:30 on pause -----*", shown());
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.run();
		assertTrue(service().isStopped());
		// Stop clears the title and times and disables the seek bar, but the list still marks the
		// last row.
		assertEquals("No track 0:00/0:00 off play -----*", shown());
		// Another screen's playlist in the service: only the list's current row moves.
		final Playlist other = new Playlist(new Playlist.PlaylistLoader(), screen);
		service().setPlaylist(other);
		// prev moves the list's mark from row 5 to row 4, while the service stays stopped and
		// keeps the other playlist.
		click(R.id.prev);
		assertEquals("No track 0:00/0:00 off play ----*-", shown());
		assertTrue(service().isStopped() && service().getPlaylist() == other);
		// play then starts Rain Song, the row the list marked.
		click(R.id.play);
		assertEquals("Rain Song 0:00/0:30 on pause ----*-", shown());
	}

	@Test
	public void draggingSeekBarSeeksPlayer() {
		tap(1);
		final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would, seeking to 25000 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 25000, true);
		host.run();
		assertTrue(service().getCurrentPosition() >= 25000);
		assertEquals("Quiet Hour 0:25/0:30 on pause -*----", shown());
		// 5500 ms from 0:25 passes the 0:30 end, so playback moves on to index 2.
		host.advance(5500);
		assertEquals(2, service().getPlaylist().getCurrentIndex());
	}

	@Test
	public void endOfTrackGoesOnByRepeatModeAndShuffleOrder() {
		tap(4);
		// With repeat off, Rain Song's end moves on to Morning Tune, and the last track's end
		// stops with no row marked.
		host.advance(TRACK);
		assertEquals("Morning Tune 0:00/0:30 on pause -----*", shown());
		host.advance(TRACK);
		assertEquals("No track 0:00/0:00 off play ------", shown());
		// The first repeat click repeats the current song, so Morning Tune plays again at its end,
		// while next still wraps to index 0.
		click(R.id.indicator_repeat);
		tap(5);
		host.advance(TRACK);
		assertEquals("Morning Tune 0:00/0:30 on pause -----*", shown());
		click(R.id.next);
		assertEquals(0, service().getPlaylist().getCurrentIndex());
		// The second click repeats all songs, so the last track's end wraps to First Light.
		click(R.id.indicator_repeat);
		tap(5);
		host.advance(TRACK);
		assertEquals("First Light 0:00/0:30 on pause *-----", shown());
		click(R.id.indicator_shuffle);
		// With shuffle on, each track end moves to the entry after the current one in
		// shuffleOrder, wrapping; the loop follows one full cycle from index 0's place in the
		// order.
		final List<Integer> order = service().getPlaylist().shuffleOrder;
		final int start = order.indexOf(0);
		for (int i = 1; i <= order.size(); i++) {
			host.advance(TRACK);
			assertTrue(service().isPlaying());
			assertEquals((int) order.get((start + i) % order.size()), service().getPlaylist().getCurrentIndex());
		}
	}

	@Test
	public void modeButtonsAndMenusSetSaveAndShowModes() {
		final ImageView play = (ImageView) screen.findViewById(R.id.play);
		final ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		// The shuffle indicator's filter differs from the play button's while the mode is off and
		// matches it while on, so the accent colour marks an active mode.
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
		final String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
		for (final String toast : toasts) {
			click(R.id.indicator_repeat);
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
		assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		// Rebuilding the menu makes the checked items reflect the modes just chosen.
		screen.invalidateOptionsMenu();
		host.run();
		final Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		// A new screen on the same Host gets the modes back from the service, with the accent on
		// both indicators.
		controller.pause().stop().destroy();
		screen = host.launch().get();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		final ImageView accent = (ImageView) screen.findViewById(R.id.play);
		assertEquals(accent.getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(accent.getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
	}

	@Test
	public void trackThatCannotPlayEndsInError() {
		final List<String> errors = new ArrayList<>();
		final IntentFilter filter = new IntentFilter("com.zalvador.newsongs.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				errors.add(intent.getStringExtra("com.zalvador.newsongs.extra.ERROR_MESSAGE"));
			}
		}, filter);
		// The server lacks this file, so Host's HEAD probe fails and the player gets no media info
		// for it.
		service().getPlaylist().getItem(2).uri = "http://127.0.0.1:8765/files/missing.wav";
		tap(2);
		// One error is broadcast for the failed track, and playback moves on to Radio Live.
		assertEquals("[Unable to play Evening Walk]", errors.toString());
		assertEquals("Radio Live 0:00/0:30 on pause ---*--", shown());
		// Repeating the missing track would go on for ever: errorCount stops it.
		click(R.id.indicator_repeat);
		tap(2);
		// With repeat on the current song, three more errors arrive, four in all; errorCount stops
		// at 3, leaving the error text as title and the player stopped on row 2.
		assertEquals(4, errors.size());
		assertEquals("Unable to play Evening Walk 0:00/0:00 off play --*---", shown());
		assertEquals(3, service().errorCount);
	}

	@Test
	public void comingBackShowsServiceState() {
		tap(0);
		controller.pause().stop();
		// While the screen is away, a track's length passes and the service moves on to Quiet
		// Hour; the returning screen shows it.
		host.advance(TRACK);
		controller.restart().start().resume();
		host.run();
		assertEquals("Quiet Hour 0:00/0:30 on pause -*----", shown());
		assertTrue(service().isPlaying());
		click(R.id.pause);
		controller.pause().stop();
		host.run();
		controller.restart().start().resume();
		host.advance(500);
		// A pause made before leaving is shown on return, with the time blinking.
		assertEquals("Quiet Hour 0:00/0:30 on play -*----", shown());
		assertEquals(View.INVISIBLE, timeVisibility());
	}
}

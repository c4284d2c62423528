/*
 * Covers loading, expanding, saving and refreshing the playlist, both through the screen and by
 * sending intents straight to the playlist manager service. setUp starts the shared track server
 * and makes a fresh Host. It records every playlist-manager broadcast in heard, as its action
 * suffix plus any status, such as NOT_LOADED NOT_FOUND. Tests needing other server content start
 * their own TrackServer and route all HTTP through it with a ProxySelector; tearDown puts the
 * selector back and stops that server.
 */
package com.zalvador.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zalvador.newsongs.Playlist.PlaylistExpander;
import com.zalvador.newsongs.Playlist.PlaylistLoader;
import com.zalvador.newsongs.server.TrackServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static final String ACTION = "com.zalvador.newsongs.Audio547323.PlaylistManager.";
	private static final String EXTRA = "com.zalvador.newsongs.PlaylistManager.extra.";
	private static final String NAME = "Audio547323_playlist.json";
	/**
	 * 24 * 60 * 60 * 1000 milliseconds.
	 */
	private static final long DAY = 86400000L;
	private static final List<String> SHIPPED = List.of("First Light", "Quiet Hour", "Evening Walk", "Radio Live",
			"Rain Song", "Morning Tune");
	/**
	 * The default selector as the class loads, put back after each test.
	 */
	private static final ProxySelector DIRECT = ProxySelector.getDefault();
	private final List<String> heard = new ArrayList<>();
	private Host host;
	private TrackServer server;

	@After
	public void tearDown() {
		ProxySelector.setDefault(DIRECT);
		if (server != null) {
			server.stop();
		}
	}

	@Before
	public void setUp() throws Exception {
		Host.serveTracks();
		host = new Host();
		final IntentFilter filter = new IntentFilter();
		for (final String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
			filter.addAction(ACTION + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String status = intent.getStringExtra(EXTRA + "STATUS");
				// The pattern drops everything up to the last dot plus an optional PLAYLIST_
				// prefix: broadcast.PLAYLIST_NOT_LOADED with status NOT_FOUND becomes NOT_LOADED
				// NOT_FOUND, and broadcast.ERROR stays ERROR.
				heard.add(intent.getAction().replaceAll(".*\\.(PLAYLIST_)?", "") + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	private ActivityController<Audio547323> launch() {
		// Cleared first so heard holds only what this launch broadcasts.
		heard.clear();
		return host.launch();
	}

	private void leave(final ActivityController<Audio547323> controller) {
		controller.pause().stop();
		// Running after stop lets the save started by leaving finish before the test reads the
		// file.
		host.run();
	}

	private static boolean refreshing(final Audio547323 screen) {
		// An expanded refresh action view means a refresh is under way.
		return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded();
	}

	private static List<String> titles(final Audio547323 screen) {
		final RecyclerView list = (RecyclerView) Host.layout(screen).findViewById(R.id.recycler);
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	/** Serves the files (name, text...) from a server answering for the track server. */
	private void serve(final String... files) throws Exception {
		final File folder = Files.createTempDirectory("tracks").toFile();
		// Arguments come in pairs, a file name and then its text.
		for (int i = 0; i < files.length; i += 2) {
			Files.write(new File(folder, files[i]).toPath(), files[i + 1].getBytes());
		}
		// Port 0 picks any free port.
		server = new TrackServer(0, folder, true);
		server.start();
		route(server.getPort());
	}

	private static void route(final int port) {
		// Every HTTP connection using the default selector goes through this port as a proxy, so
		// requests for the usual track server urls reach this server.
		ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", port)));
	}

	private File file() {
		return new File(host.app.getFilesDir(), NAME);
	}

	private JSONObject json() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(file().toPath())));
	}

	/** Dates the file by its own record. */
	private void stamp(final long millis) throws Exception {
		// Rewrites the timestamp inside the saved json, which the age checks read.
		Files.write(file().toPath(), json().put("timestamp", millis).toString().getBytes());
	}

	private void send(final Intent intent) {
		// An explicit class, so Host's dispatch can find the service from the component.
		host.app.startService(intent.setClass(host.app, Audio547323_PlaylistManager.class));
	}

	@Test
	public void firstStartExpandsAndSaves() throws Exception {
		// Built directly rather than through host.launch, so runUntil can see the refresh while it
		// runs instead of after it ends.
		final Audio547323 screen = Robolectric.buildActivity(Audio547323.class).setup().get();
		assertTrue(host.runUntil(() -> refreshing(screen), 5000));
		host.run();
		assertEquals(List.of("NOT_LOADED NOT_FOUND", "EXPANDED", "SAVED"), heard);
		assertFalse(refreshing(screen));
		assertEquals(SHIPPED, titles(screen));
		assertEquals(6, json().getJSONArray("items").length());
	}

	@Test
	public void nextStartLoadsFreshAndExpandsStale() throws Exception {
		final ActivityController<Audio547323> first = launch();
		shadowOf(first.get()).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(first.get()).clickMenuItem(R.id.repeat_mode_all);
		leave(first);
		final ActivityController<Audio547323> next = launch();
		assertEquals(List.of("LOADED", "SAVED"), heard);
		assertEquals(SHIPPED, titles(next.get()));
		assertEquals("SHUFFLE", host.audio.get().getShuffleMode().name());
		assertEquals("ALL_TRACKS", host.audio.get().getRepeatMode().name());
		leave(next);
		// A day and a minute old, so the next launch finds it stale and expands again.
		stamp(System.currentTimeMillis() - DAY - 60000);
		launch();
		assertEquals(List.of("NOT_LOADED STALE", "EXPANDED", "SAVED"), heard);
	}

	@Test
	public void refreshPicksUpAChangedPlaylist() throws Exception {
		final Audio547323 screen = launch().get();
		serve("weekly.m3u", "#EXTM3U\n#EXTINF:1,Night Owl\nnight_owl.wav\n");
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.run();
		// After the refresh the list holds the first four shipped titles and the track from the
		// served m3u.
		assertEquals(List.of("First Light", "Quiet Hour", "Evening Walk", "Radio Live", "Night Owl"), titles(screen));
	}

	@Test
	public void leavingSavesAndRestartReloads() throws Exception {
		final ActivityController<Audio547323> controller = launch();
		shadowOf(controller.get()).clickMenuItem(R.id.shuffle_mode_on);
		heard.clear();
		leave(controller);
		assertEquals("SHUFFLE", json().get("shuffleMode"));
		controller.restart().resume();
		host.run();
		assertEquals(List.of("SAVED", "LOADED", "SAVED"), heard);
		assertEquals(SHIPPED, titles(controller.get()));
	}

	@Test
	public void errorsAndCancelEndInTheirStatus() throws Exception {
		// The proxy is left pointing at a closed port, so every request fails.
		serve();
		server.stop();
		final Audio547323 screen = launch().get();
		assertEquals(List.of("NOT_LOADED NOT_FOUND", "ERROR ERROR_EXPANDING"), heard);
		assertFalse(refreshing(screen));
		heard.clear();
		send(new Intent(ACTION + "action.LOAD"));
		send(new Intent(ACTION + "action.SAVE"));
		host.run();
		// LOAD and SAVE sent straight to the service each end in ERROR with their own status.
		assertEquals(List.of("ERROR ERROR_LOADING", "ERROR ERROR_SAVING"), heard);
		final Intent cancel = new Intent(ACTION + "action.CANCEL");
		// A loopback socket that accepts connections but never answers, so the expansion waits on
		// its request until it is cancelled.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			route(silent.getLocalPort());
			shadowOf(screen).clickMenuItem(R.id.refresh);
			// A condition true at once gives one round: the looper idles and queued intents go
			// out, then it returns.
			host.runUntil(() -> true, 1000);
			silent.setSoTimeout(5000);
			// The expansion's request has come.
			silent.accept().getInputStream().read();
			send(cancel);
			assertTrue(host.runUntil(() -> heard.contains("ERROR CANCELLED_EXPANDING"), 5000));
		}
		// A file whose data comes late.
		final File slow = new File(host.app.getFilesDir(), "slow.json");
		// mkfifo makes a named pipe; opening it for writing blocks until the loader opens it for
		// reading, so opened finishing shows the load has begun and is now waiting for data.
		assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
		final FutureTask<FileOutputStream> opened = new FutureTask<>(() -> new FileOutputStream(slow));
		new Thread(opened).start();
		send(Audio547323_PlaylistManager.createLoadIntent(host.app, slow.getName()));
		assertTrue(host.runUntil(opened::isDone, 5000));
		send(cancel);
		host.runUntil(() -> true, 1000);
		try (FileOutputStream out = opened.get()) {
			// Data arrives only after the cancel, so the loader sees CANCEL while it still waits
			// and reports CANCELLED_LOADING.
			out.write("{}".getBytes());
		}
		assertTrue(host.runUntil(() -> heard.contains("ERROR CANCELLED_LOADING"), 5000));
	}

	private String load(final long age, final long maxAge) throws Exception {
		// Dates the saved file age milliseconds back, loads it with maxAge and returns the first
		// broadcast.
		stamp(System.currentTimeMillis() - age);
		heard.clear();
		send(Audio547323_PlaylistManager.createLoadIntent(host.app, NAME)
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
		host.run();
		return heard.get(0);
	}

	@Test
	public void expanderListsM3uAndPlsTracks() throws Exception {
		// One m3u with an EXTINF title and a file: line, one pls whose entries are out of number
		// order and one lacks a title.
		serve("a.m3u", "#EXTM3U\n\n#EXTINF:5,One\none.wav\nfile:///etc/hosts\n", "b.pls",
				"[playlist]\nFile2=three.wav\nTitle2=Three\nFile1=http://h/two.mp3\n");
		final String[] texts = {"i", "a", "b"};
		final List<String> items = new ArrayList<>();
		for (final AudioItem item : new PlaylistExpander("id", null).expand(new String[] {"intro.wav",
				server.url("/files/a.m3u"), server.url("/files/b.pls?w=2")}, texts, texts, new String[] {"audio", "live"})
				.build().items) {
			items.add(item.title + " " + item.uri.replace(server.url("/files/"), "") + " " + item.description + " " + item.type);
		}
		// The expected items show: a plain entry kept as is, the EXTINF title used and the file:
		// line left out, pls entries in number order, a missing title falling back to the file
		// name, relative names resolved against the playlist url, and types taken per source from
		// the last array, AUDIO for the source it has no entry for.
		assertEquals(List.of("i intro.wav i AUDIO", "One one.wav a LIVE", "two.mp3 http://h/two.mp3 b AUDIO",
				"Three three.wav b AUDIO"), items);
		final PlaylistExpander expander = new PlaylistExpander("id", null);
		// A playlist the server lacks makes build return null and leaves the expander FAILED.
		assertEquals(null, expander.expand(new String[] {server.url("/files/none.m3u")}, texts, texts, null).build());
		assertEquals(PlaylistExpander.ExpanderState.FAILED, expander.state);
	}

	@Test
	public void loaderKeepsThePlaylistAndAgeRuleHolds() throws Exception {
		final ActivityController<Audio547323> controller = launch();
		final Playlist saved = Audio547323_PlaylistManager.getCurrentPlaylist();
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		saved.setCurrentIndex(3);
		// A quoted artist checks that text survives the save and load intact.
		saved.items.get(2).artist = "Ann \"Lee\"";
		saved.items.get(2).year = "2001";
		leave(controller);
		final PlaylistLoader loader = new PlaylistLoader();
		loader.load(host.app, NAME);
		final Playlist loaded = new Playlist(loader, host.app);
		assertEquals(saved.items, loaded.items);
		assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
		assertEquals(List.of(saved.id, saved.folder, saved.shuffleMode, saved.repeatMode, 3),
				List.of(loaded.id, loaded.folder, loaded.shuffleMode, loaded.repeatMode, loaded.getCurrentIndex()));
		// A minute younger than DAY loads; a minute older is stale; a file dated a minute in the
		// future is stale too; and a maxAge of 0 loads even a file 100 days old.
		assertEquals("LOADED", load(DAY - 60000, DAY));
		assertEquals("NOT_LOADED STALE", load(DAY + 60000, DAY));
		assertEquals("NOT_LOADED STALE", load(-60000, DAY));
		assertEquals("LOADED", load(100 * DAY, 0));
	}
}

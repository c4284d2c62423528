/*
 * Robolectric tests of the download cache: the activity's context menu, AudioCacheService,
 * AudioCacheMap and FileDownloader, run against the tracks served on the local port after
 * Host.serveTracks. Each test records the local broadcasts of the downloader and the cache as
 * short event strings. It drives queued work with host.run or host.runUntil, then asserts
 * statuses, cached file names and notifications. Menu actions are chosen by group id and index
 * through onContextItemSelected.
 */
package com.zalvador.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private static final String EXTRA = "com.zalvador.newsongs.extra.";
	private static final String FILES = "http://127.0.0.1:8765/files/";
	private static final String WALK = FILES + "evening_walk.wav";
	private static final String RAIN = FILES + "rain_song.wav";
	private static final String STREAM = "http://127.0.0.1:8765/stream";
	/**
	 * A page rather than audio; downloading it ends in ERROR.
	 */
	private static final String HTML = "http://127.0.0.1:8765/7.html";

	/**
	 * Filled by the receiver registered in setUp, in delivery order.
	 */
	private final List<String> events = new ArrayList<>();
	private Host host;
	private ActivityController<Audio547323> controller;
	private Audio547323 screen;

	/** Records downloader and cache broadcasts as "ACTION uri", PROGRESS with the notification's text. */
	@Before
	public void setUp() throws Exception {
		Host.serveTracks();
		host = new Host();
		final IntentFilter filter = new IntentFilter();
		for (final String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
			filter.addAction("com.zalvador.newsongs.FileDownloader.broadcast." + action);
		}
		filter.addAction("com.zalvador.newsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction("com.zalvador.newsongs.AudioCache.broadcast.DELETED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String action = intent.getAction();
				// For PROGRESS the current text of the download notification is appended, so a
				// test can check what it showed at that moment.
				final String text = action.endsWith("PROGRESS") ? " " + notifications()
						.getNotification(R.id.audio_download_notification).extras.getCharSequence(Notification.EXTRA_TEXT) : "";
				// Example: a DOWNLOADED broadcast for WALK is recorded as "DOWNLOADED " followed
				// by WALK.
				events.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "FROM_URI") + text);
			}
		}, filter);
	}

	private void launch() {
		controller = host.launch();
		screen = controller.get();
	}

	private void menu(final int group, final int index) {
		final RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		// Fails the test if the activity does not handle the chosen item.
		assertTrue(screen.onContextItemSelected(item));
	}

	private AudioCacheService cache() {
		return host.cache.get();
	}

	private org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private List<String> cacheFiles() {
		// Lists the directory an AudioCacheMap uses; a missing directory counts as empty.
		final String[] names = new File(new AudioCacheMap(null).getDirectory()).list();
		return names == null ? new ArrayList<String>() : Arrays.asList(names);
	}

	@Test
	public void downloadPinsSavesAndLoadsBack() throws Exception {
		launch();
		menu(12, 2);
		assertEquals(CacheItem.Status.QUEUED, cache().getItem(WALK).status);
		// Runs the queued download; afterwards exactly one cache file holds the 4044-byte track,
		// and a progress notification showed its file name.
		host.run();
		final File file = new File(cache().getPath(WALK));
		assertEquals(Arrays.asList(file.getName()), cacheFiles());
		assertEquals(4044, file.length());
		assertTrue(events.contains("PROGRESS " + WALK + " " + file.getName()));
		// Destroying the service and loading audio_cache.dat into a fresh one checks that the
		// downloaded status and the pin reached the file.
		host.cache.destroy();
		host.run();
		AudioCacheService.registerCache("audio_cache.dat", null);
		final AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
		restarted.switchCurrent("audio_cache.dat", false);
		host.run();
		assertEquals(CacheItem.Status.DOWNLOADED, restarted.getItem(WALK).status);
		assertTrue(restarted.getItem(WALK).pinned);
	}

	@Test
	public void downloadAndPlayPlaysTheFile() {
		launch();
		menu(11, 2);
		host.run();
		final AudioService player = host.audio.get();
		assertTrue(player.isPlaying());
		assertEquals(WALK, player.getCurrentItem().uri);
		// The local file was played rather than streamed from its URL.
		assertFalse(player.isStreaming());
		player.setPlaylist(null);
		menu(11, 4);
		host.run();
		assertTrue(player.isPlaying());
		assertEquals(RAIN, player.getCurrentItem().uri);
		assertFalse(player.isStreaming());
		// Without a saved playlist the service waits for the expanded one.
		player.setPlaylist(null);
		// deleteFile has to succeed, which proves that a saved playlist file existed at this
		// point.
		assertTrue(host.app.deleteFile("Audio547323_playlist.json"));
		menu(11, 5);
		host.run();
		assertTrue(player.isPlaying());
		assertEquals(FILES + "morning_tune.wav", player.getCurrentItem().uri);
	}

	@Test
	public void cancelWhileRunningLeavesNoFile() {
		launch();
		// The live stream is a slow endless source, so its download runs until it is cancelled.
		cache().download(STREAM);
		// Waits up to 10 s for more than two events and a partial file, so that the cancel below
		// hits a download that is still running.
		assertTrue(host.runUntil(() -> events.size() > 2 && cacheFiles().size() == 1, 10000));
		assertEquals(CacheItem.Status.DOWNLOADING, cache().getItem(STREAM).status);
		menu(13, 3);
		host.run();
		// Cancelling also removes the partial file.
		assertEquals(CacheItem.Status.CANCELLED, cache().getItem(STREAM).status);
		assertEquals(new ArrayList<String>(), cacheFiles());
	}

	@Test
	public void deleteFromCache() {
		launch();
		menu(12, 2);
		host.run();
		// Deleting resets more than the file: the status goes back to READY and the pin is
		// cleared.
		menu(19, 2);
		host.run();
		assertEquals(new ArrayList<String>(), cacheFiles());
		assertEquals(CacheItem.Status.READY, cache().getItem(WALK).status);
		assertFalse(cache().getItem(WALK).pinned);
		assertEquals("DELETED " + WALK, events.get(events.size() - 1));
	}

	@Test
	public void restartResetsProgress() {
		launch();
		menu(14, 2);
		host.run();
		host.advance(4000);
		final AudioService player = host.audio.get();
		// Saved positions of 4000 and 9000 ms are set for the two tracks before the resets.
		cache().setProgress(WALK, 4000);
		cache().setProgress(RAIN, 9000);
		// Index 4 clears only RAIN's saved progress; the player's position of at least 4000 ms is
		// untouched.
		menu(18, 4);
		assertEquals(0, cache().getItem(RAIN).progress);
		assertTrue(player.getCurrentPosition() >= 4000);
		// Index 2 clears WALK's saved progress and also moves the player back below 1000 ms.
		menu(18, 2);
		host.run();
		assertEquals(0, cache().getItem(WALK).progress);
		assertTrue(player.getCurrentPosition() < 1000);
	}

	@Test
	public void refusals() throws Exception {
		launch();
		// The download of the page ends in ERROR and leaves no file behind.
		cache().download(HTML);
		host.run();
		assertEquals(CacheItem.Status.ERROR, cache().getItem(HTML).status);
		assertEquals(new ArrayList<String>(), cacheFiles());
		menu(12, 2);
		host.run();
		events.clear();
		// A second request for a cached track is refused with ALREADY_IN_CACHE and no other
		// broadcast.
		menu(12, 2);
		host.run();
		assertEquals(Arrays.asList("ALREADY_IN_CACHE " + WALK), events);
		// An empty uri is refused at once through download's return value.
		assertFalse(cache().download(""));
		// The refused download leaves no download notification behind and no later save undone.
		menu(12, 4);
		host.run();
		// Loaded from the file rather than from the service, so this checks what was actually
		// saved.
		assertTrue(AudioCacheMap.loadFrom(host.app, "audio_cache.dat", null).isInCache(RAIN));
		assertNull(notifications().getNotification(R.id.audio_download_notification));
	}

	@Test
	public void otherCacheFiles() throws Exception {
		// Prepares a pinned RAIN entry and its empty file under Audio547323_cache.dat before
		// launch; launching takes the entry over and removes that file.
		final AudioCacheMap old = new AudioCacheMap(null);
		old.setPath(RAIN, old.createPath(RAIN));
		old.setPinned(RAIN, true);
		old.saveTo(host.app, "Audio547323_cache.dat");
		new File(old.getDirectory()).mkdirs();
		assertTrue(new File(old.getPath(RAIN)).createNewFile());
		launch();
		assertTrue(cache().isInCache(RAIN));
		assertFalse(host.app.getFileStreamPath("Audio547323_cache.dat").exists());
		menu(12, 2);
		cache().download(FILES + "missing.wav");
		// Work queued for a cache continues after the switch and is saved to that cache's file,
		// not to other.dat.
		cache().switchCurrent("other.dat", false);
		host.run();
		assertFalse(cache().hasItem(WALK));
		assertNull(notifications().getNotification(R.id.audio_download_notification));
		final AudioCacheMap saved = AudioCacheMap.loadFrom(host.app, "audio_cache.dat", null);
		assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(WALK));
		assertTrue(saved.getItem(WALK).pinned && saved.getItem(RAIN).pinned);
		// Deleting WALK's file before the stop and start shows that restarting returns to
		// audio_cache.dat and unpins an entry whose file is gone, while RAIN keeps its pin.
		assertTrue(new File(saved.getPath(WALK)).delete());
		controller.stop().start();
		host.run();
		assertEquals("audio_cache.dat", cache().currentFile);
		assertFalse(cache().getItem(WALK).pinned);
		assertTrue(cache().getItem(RAIN).pinned);
	}

	@Test
	public void aChangeDuringASaveIsSavedLater() throws Exception {
		cache().switchCurrent("audio_cache.dat", false);
		host.run();
		cache().setStatus(WALK, CacheItem.Status.DOWNLOADED);
		cache().saveFile("audio_cache.dat");
		final File file = host.app.getFileStreamPath("audio_cache.dat");
		// The saver has written the file; its SAVED has not been delivered yet.
		assertTrue(host.runUntil(() -> {
			// Waits up to 500 × 10 ms = 5 s for the saver to create the file, then 10 ms more,
			// then changes RAIN while that save is still being finished.
			for (int wait = 0; !file.exists() && wait < 500; wait++) {
				LockSupport.parkNanos(10000000);
			}
			LockSupport.parkNanos(10000000);
			cache().setStatus(RAIN, CacheItem.Status.ERROR);
			return true;
		}, 5000));
		host.run();
		// Destroying the service has to write RAIN's later ERROR, so the reloaded file holds it.
		host.cache.destroy();
		host.run();
		assertEquals(CacheItem.Status.ERROR, AudioCacheMap.loadFrom(host.app, "audio_cache.dat", null).getStatus(RAIN));
	}

	@Test
	public void mapStatusPinningAndMerge() {
		final AudioCacheMap map = new AudioCacheMap(null);
		final List<String> changes = new ArrayList<>();
		// Records every status change the map reports.
		map.statusListener = (file, status) -> changes.add(file + " " + status);
		map.setStatus(WALK, CacheItem.Status.QUEUED);
		assertFalse(map.isInCache(WALK));
		map.setStatus(WALK, CacheItem.Status.DOWNLOADED);
		// Pinning RAIN reports no status change, yet still makes RAIN count as in cache.
		map.setPinned(RAIN, true);
		map.setStatus(HTML, CacheItem.Status.ERROR);
		assertTrue(map.isInCache(WALK) && map.isInCache(RAIN));
		assertEquals(Arrays.asList(WALK + " QUEUED", WALK + " DOWNLOADED", HTML + " ERROR"), changes);
		// getItem for an unknown url returns an item that is not stored, so hasItem stays false
		// even after pinning it.
		map.getItem(STREAM).pinned = true;
		assertFalse(map.hasItem(STREAM));
		final AudioCacheMap other = new AudioCacheMap(null);
		other.setStatus(WALK, CacheItem.Status.ERROR);
		other.setStatus(RAIN, CacheItem.Status.DOWNLOADED);
		other.setStatus(HTML, CacheItem.Status.DOWNLOADED);
		other.setStatus(STREAM, CacheItem.Status.QUEUED);
		// Outcomes: WALK keeps DOWNLOADED over the other map's ERROR, RAIN keeps NONE despite the
		// other's DOWNLOADED, HTML's ERROR gives way to DOWNLOADED, and STREAM, absent before,
		// takes QUEUED. Changing STREAM in other afterwards does not reach map.
		map.mergeFrom(other);
		other.setStatus(STREAM, CacheItem.Status.ERROR);
		assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus(WALK));
		assertEquals(CacheItem.Status.NONE, map.getStatus(RAIN));
		assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus(HTML));
		assertEquals(CacheItem.Status.QUEUED, map.getStatus(STREAM));
	}

	@Test
	public void mapPathsAndFiles() throws Exception {
		final List<String> deleted = new ArrayList<>();
		// The listener records each file deletion with its url and success flag.
		final AudioCacheMap map = new AudioCacheMap((file, path, success) -> deleted.add(file + " " + success));
		final String path = map.createPath(WALK);
		// createPath gives a file inside the cache directory that keeps the .wav extension and
		// differs per url. getPath of an unknown url is "", while a bare name resolves inside the
		// directory.
		assertEquals(new File(map.getDirectory(), new File(path).getName()).getPath(), path);
		assertTrue(path.endsWith(".wav") && !path.equals(map.createPath(RAIN)));
		assertEquals("", map.getPath(WALK));
		assertEquals(new File(map.getDirectory(), "a.wav").getPath(), map.getPath("a.wav"));
		map.setPath(WALK, path);
		assertEquals(path, map.getPath(WALK));
		new File(map.getDirectory()).mkdirs();
		assertTrue(new File(path).createNewFile());
		map.setPath(WALK, path);
		// Setting the same path again deletes nothing; replacing it deletes the old file once
		// host.run has run, and reports that once as successful.
		map.setPath(WALK, map.createPath(RAIN));
		host.run();
		assertFalse(new File(path).exists());
		assertEquals(Arrays.asList(WALK + " true"), deleted);
		// Twelve bytes that are not a cache file, so loadFrom has to throw IOException.
		try (FileOutputStream out = host.app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
			out.write(new byte[12]);
		}
		try {
			AudioCacheMap.loadFrom(host.app, "bad.dat", null);
			fail();
		} catch (final IOException expected) {
			// not a cache file
		}
	}

	@Test
	public void downloaderRefusals() throws Exception {
		final File target = new File(new AudioCacheMap(null).getDirectory(), "kept.wav");
		target.getParentFile().mkdirs();
		assertTrue(target.createNewFile());
		// Expected in order: the missing file starts and then fails, an empty target path fails,
		// an existing target is reported DOWNLOADED but left at 0 bytes, and RAIN is cancelled and
		// leaves no file.
		fetch(FILES + "missing.wav", new File(target.getParent(), "missing.wav").getPath());
		fetch(WALK, "");
		fetch(WALK, target.getPath());
		fetch(RAIN, new File(target.getParent(), "rain.wav").getPath());
		final Intent cancel = new Intent("com.zalvador.newsongs.FileDownloader.action.CANCEL", null, host.app,
				FileDownloader.class);
		// The cancel intent names the download by its FROM_URI.
		host.app.startService(cancel.putExtra(EXTRA + "FROM_URI", RAIN));
		host.run();
		assertEquals(Arrays.asList("DOWNLOADING " + FILES + "missing.wav", "ERROR " + FILES + "missing.wav",
				"ERROR " + WALK, "DOWNLOADED " + WALK, "CANCELLED " + RAIN), events);
		assertEquals(0, target.length());
		assertEquals(Arrays.asList("kept.wav"), cacheFiles());
	}

	private void fetch(final String uri, final String path) {
		// Starts FileDownloader with a source uri and a target path.
		host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri)
				.putExtra(EXTRA + "TO_PATH", path));
	}
}

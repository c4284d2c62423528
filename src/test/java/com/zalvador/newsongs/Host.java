/*
 * Builds a Robolectric environment for the player app. The constructor clears static state left by
 * earlier tests, decides per source what the media player and metadata retriever report, sends
 * AsyncTasks to a cached thread pool counted by runningTasks, and creates and binds the audio and
 * cache services. Tests then drive it through launch, run, runUntil and advance. These idle the
 * main looper and hand queued startService intents to service controllers, until a condition holds
 * or several quiet rounds pass. The started and lastStartIds maps are shared by
 * dispatchStartedServices and busy to tell when an IntentService has handled every intent it was
 * given.
 */
package com.zalvador.newsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.zalvador.newsongs.server.TrackServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part that Robolectric leaves out, and no more: creates the bound services and
 * registers their binders, runs each started-service intent on its service (IntentServices on
 * their worker thread), runs AsyncTasks on a background pool, gives the media player and the
 * metadata retriever what a device's decoders would, and idles the main looper.
 */
final class Host {
	/** Every track plays this long. */
	static final int DURATION_MILLIS = 30000;

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created once in the constructor; tests reach the bound AudioService through it.
	 */
	final ServiceController<AudioService> audio;
	final ServiceController<AudioCacheService> cache;
	/**
	 * Controller per service class, including the bound ones, so a startService intent for a bound
	 * class reaches the instance already created; an IntentService's entry is replaced once it has
	 * stopped itself.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> started = new HashMap<>();
	/**
	 * Start id of the last intent sent to each class, compared with the service's stopSelf id to
	 * tell whether it still has work.
	 */
	private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
	/**
	 * AsyncTasks submitted to pool and not yet finished; busy treats any nonzero count as pending
	 * work.
	 */
	private final AtomicInteger runningTasks = new AtomicInteger();
	/**
	 * A cached pool gives each blocking task its own thread, so one task waiting on the network
	 * does not hold back the others.
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool();
	/**
	 * Shared by all services, so every startCommand gets a distinct id, increasing from 1.
	 */
	private int startId;

	Host() {
		// A new process: no receivers, cache maps or playlist of an earlier test.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMap", null);
		Audio547323_PlaylistManager.setCurrentPlaylist(null);
		// Code that checks external storage sees it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A device's player cannot prepare a remote source the server does not have.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// Reads the private dataSource field to get the string the player was given; any
			// source that is not refused below gets DURATION_MILLIS and a zero preparation delay.
			final String url = ReflectionHelpers.getField(source, "dataSource");
			return url.startsWith("http") && responseCode(url) != HttpURLConnection.HTTP_OK ? null
					: new ShadowMediaPlayer.MediaInfo(DURATION_MILLIS, 0);
		});
		// An asset is a part of the apk: its start offset names it.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
		// Tasks run on pool instead of the paused looper, so one that blocks on a socket or file
		// does not stall main-thread work; the count is raised before submitting so busy never
		// misses a task queued but not yet started.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			runningTasks.incrementAndGet();
			pool.execute(() -> {
				try {
					task.run();
				} finally {
					// Lowered in finally so a task that throws still stops counting as busy.
					runningTasks.decrementAndGet();
				}
			});
		});
		// Both actions map to the same controller's binder, so binding with either reaches the one
		// AudioService instance.
		audio = bind(AudioService.class, "com.zalvador.newsongs.audio.action.START",
				"com.zalvador.newsongs.audio.action.PLAY");
		cache = bind(AudioCacheService.class, "com.zalvador.newsongs.AudioCache.action.START");
	}

	/** Creates the service and answers a bind with any of the actions with its binder. */
	private <T extends Service> ServiceController<T> bind(final Class<T> type, final String... actions) {
		// create() runs onCreate once; onBind is then called once per action, with an intent equal
		// to the one the app's bindService call has to match.
		final ServiceController<T> controller = Robolectric.buildService(type).create();
		for (final String action : actions) {
			final Intent intent = new Intent(action, null, app, type);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, type), controller.get().onBind(intent));
		}
		// Registering the bound service here sends later startService intents for the same class
		// to this instance instead of building a new one.
		started.put(type, controller);
		return controller;
	}

	/** Starts the stand-in track server on 127.0.0.1:8765, where the playlist's remote tracks are. */
	static void serveTracks() throws IOException {
		try {
			// Nothing here stops this server, so once started it keeps serving every later test in
			// the JVM.
			new TrackServer(8765, new File("stubs/server/files"), true).start();
		} catch (final BindException e) {
			// Already serving for an earlier test.
		}
	}

	/** Gives an asset track the tags its file holds. */
	void assetTags(final String assetPath, final String artist, final String album, final String year)
			throws IOException {
		// openFd gives the asset's offset and length within the apk; toDataSource applies the
		// transform set in the constructor, so the key is the same asset@offset form the player
		// and retriever see for that asset.
		try (AssetFileDescriptor descriptor = app.getAssets().openFd(assetPath)) {
			tags(DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength()), artist, album, year);
		}
	}

	/**
	 * Gives a remote file the tags its file holds when the server has it; a source that cannot be
	 * reached fails as a device's retriever does.
	 */
	void remoteTags(final String url, final String artist, final String album, final String year) {
		// The source is keyed by the url with an empty header map.
		final DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		// A HEAD request decides in advance how the retriever will behave: for example a 404 for a
		// missing file registers an exception whose message ends in 404 instead of tags.
		final int code = responseCode(url);
		if (code == HttpURLConnection.HTTP_OK) {
			tags(source, artist, album, year);
		} else {
			ShadowMediaMetadataRetriever.addException(source,
					new IllegalArgumentException("cannot open " + url + ": " + code));
		}
	}

	/** The server's answer to a HEAD request for url, -1 when it cannot be reached. */
	private static int responseCode(final String url) {
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("HEAD");
			final int code = connection.getResponseCode();
			connection.disconnect();
			return code;
		} catch (final IOException e) {
			// Connection refused and any other I/O failure give -1, which is never 200, so the
			// source counts as unavailable.
			return -1;
		}
	}

	/**
	 * Registers the three tag values for source; a retriever opened on an equal source gets them
	 * back by key.
	 */
	private static void tags(final DataSource source, final String artist, final String album, final String year) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/** Launches the player screen as the launcher does and runs what it starts. */
	ActivityController<Audio547323> launch() {
		// setup() takes the activity through create, start, post-create, resume and visible; run()
		// then lets the services and tasks those callbacks started finish before the test reads
		// the screen.
		final ActivityController<Audio547323> controller = Robolectric.buildActivity(Audio547323.class).setup();
		run();
		return controller;
	}

	/** Runs the pending work until nothing is left. */
	void run() {
		// A condition that never holds makes it return only after four quiet rounds in a row, or
		// after 20 seconds.
		runUntil(() -> false, 20000);
	}

	/**
	 * Runs started services, background work and the main looper until the condition holds, or,
	 * for a condition that never holds, until all is quiet.
	 */
	boolean runUntil(final BooleanSupplier condition, final long timeoutMillis) {
		// Wall-clock time, since pool threads and IntentService workers do real work outside the
		// looper's clock.
		final long end = System.currentTimeMillis() + timeoutMillis;
		int quietRounds = 0;
		while (System.currentTimeMillis() < end) {
			// Idling first runs posted main-thread work, which may start services or tasks that
			// the checks below see.
			shadowOf(Looper.getMainLooper()).idle();
			final boolean dispatched = dispatchStartedServices();
			if (condition.getAsBoolean()) {
				return true;
			}
			// A round is quiet only when no intent was dispatched, no AsyncTask runs and no
			// IntentService has unhandled intents; any activity resets the count. The fourth quiet
			// round returns before sleeping, so the calm must last through three 15 ms sleeps,
			// about 45 ms.
			quietRounds = dispatched || busy() ? 0 : quietRounds + 1;
			if (quietRounds > 3) {
				return false;
			}
			// A real sleep gives background threads time to make progress between rounds.
			sleep(15);
		}
		return false;
	}

	/** Lays the screen out on a 480x800 display, as the next frame would. */
	static View layout(final Activity activity) {
		// Measuring and laying out the decor makes the RecyclerView create its visible rows, so
		// getChildAt can return them.
		final View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		return decor;
	}

	/** Lets the given time pass on the main looper, running what falls due. */
	void advance(final long millis) {
		// idleFor moves the paused looper's clock and runs messages due by then, such as delayed
		// posts; run() then handles whatever that work started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		run();
	}

	private boolean busy() {
		if (runningTasks.get() > 0) {
			return true;
		}
		// An IntentService still has work while its last stopSelf id is below the last start id it
		// was given: ids 3 and 4 sent and stopSelf(3) seen means intent 4 is pending.
		for (final Map.Entry<Class<?>, Integer> entry : lastStartIds.entrySet()) {
			final ServiceController<? extends Service> controller = started.get(entry.getKey());
			if (controller.get() instanceof IntentService
					&& shadowOf(controller.get()).getStopSelfId() < entry.getValue()) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private boolean dispatchStartedServices() {
		boolean dispatched = false;
		Intent intent;
		// Consumes queued startService intents one at a time until none is left, including any
		// queued by the commands delivered in this loop.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			dispatched = true;
			final Class<? extends Service> type;
			try {
				// Only explicit intents are handled: the class comes from the intent's component
				// name.
				type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			} catch (final ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			ServiceController<? extends Service> controller = started.get(type);
			if (controller != null && controller.get() instanceof IntentService
					&& shadowOf(controller.get()).getStopSelfId() >= lastStartIds.get(type)) {
				// An IntentService that handled all its intents has stopped itself.
				controller.destroy();
				// Dropping the stopped controller makes the next step build and create a fresh
				// instance, as a stopped service is created again on its next start.
				controller = null;
			}
			if (controller == null) {
				// The intent given to buildService is the service's own; the command itself is
				// delivered by startCommand below.
				controller = Robolectric.buildService(type, intent).create();
				started.put(type, controller);
			}
			// The id is recorded before the command, so busy sees the service as having work even
			// before its worker thread picks the intent up.
			lastStartIds.put(type, ++startId);
			// onStartCommand is called with flags 0 and this id; an IntentService hands the intent
			// to its worker thread, which calls stopSelf with the id when it is done.
			controller.withIntent(intent).startCommand(0, startId);
		}
		return dispatched;
	}

	private static void sleep(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (final InterruptedException e) {
			// Restores the interrupt flag that catching the exception cleared.
			Thread.currentThread().interrupt();
		}
	}
}

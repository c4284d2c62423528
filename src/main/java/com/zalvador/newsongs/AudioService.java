/*
 * Background playback service that holds one MediaPlayer at a time, plays the tracks of a shared
 * Playlist, and publishes its state, track, position and errors as local broadcasts. Commands
 * arrive as start intents. A PLAY for a playlist the service does not hold sends that playlist's
 * load PendingIntent and remembers the request until onPlaylistLoaded or onPlaylistExpanded posts
 * the playlist back to the main thread through the static instance. Each track gets a new player
 * that is prepared asynchronously, and the listener callbacks ignore any player except the current
 * one.
 */
package com.zalvador.newsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it is handed with a MediaPlayer, and reports its state by local
 * broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * State of the player.
	 */
	public enum State {
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION_PLAY = "com.zalvador.newsongs.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.zalvador.newsongs.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.zalvador.newsongs.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.zalvador.newsongs.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.zalvador.newsongs.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.zalvador.newsongs.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.zalvador.newsongs.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.zalvador.newsongs.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = "com.zalvador.newsongs.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.zalvador.newsongs.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.zalvador.newsongs.extra.STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.zalvador.newsongs.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = "com.zalvador.newsongs.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.zalvador.newsongs.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "com.zalvador.newsongs.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			"com.zalvador.newsongs.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.zalvador.newsongs.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.zalvador.newsongs.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.zalvador.newsongs.broadcast.ERROR";

	/**
	 * Cache map consulted for downloaded copies of remote tracks.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Failed tracks in a row after which the service stops advancing.
	 */
	private static final int MAX_ERRORS = 3;

	/**
	 * The running instance, or null when none is created.
	 */
	private static AudioService instance;

	/**
	 * Failed tracks in a row; a track that starts playing resets it.
	 */
	public int errorCount;

	/**
	 * startTrack replaces it for every track and releasePlayer sets it to null; the listeners
	 * compare against it to ignore events from older players.
	 */
	private MediaPlayer player;
	private Playlist playlist;
	private State state = State.Stopped;
	/**
	 * The track loaded into the player, or null when stopped.
	 */
	private AudioItem currentItem;
	/**
	 * Set by setDataSource: false for an asset or a cached file, true when the remote uri is
	 * played directly.
	 */
	private boolean streaming;
	/**
	 * Taken from the last PLAY that carried EXTRA_PLAYER_TYPE and sent with every state broadcast.
	 */
	private int playerType;
	/**
	 * True while a PLAY waits for its playlist to be loaded.
	 */
	private boolean autoStart;
	/**
	 * Id of the playlist a waiting PLAY asked for (null accepts any), its track index and title.
	 */
	private String pendingPlaylistId;
	/**
	 * -1 means no track is waiting; setAutoStart(false) and playWaitingTrack reset it to -1.
	 */
	private int pendingIndex = -1;
	private String pendingTitle;
	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Stored so the static playlist callbacks, which have no reference to the service, can
		// reach it; onDestroy clears it only while it still points to this service.
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Unlike stop(), teardown sends no broadcast; the held playlist's playerState is set to
		// Stopped so it matches the state the service ends in.
		releasePlayer();
		currentItem = null;
		state = State.Stopped;
		if (playlist != null) {
			playlist.playerState = State.Stopped;
		}
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning false means onRebind is not called when clients bind again.
		return false;
	}

	/**
	 * Handles PLAY, PAUSE, STOP, PREVIOUS and NEXT; START (used for binding) and others do nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			handlePlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			// A STOP also cancels a PLAY still waiting for its playlist, so a later load does not
			// start playback.
			autoStart = false;
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				final int index = playlist.previous();
				// -1 means there is no track to go back to, and playback is left as it is.
				if (index != -1) {
					startTrack(index);
				}
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				// A user skip is passed as MANUAL; the end of a track and track failures pass
				// AUTOMATIC.
				final int index = playlist.next(Playlist.AdvanceType.MANUAL);
				if (index != -1) {
					startTrack(index);
				}
			}
		}
		// If the system kills the service, it does not restart it unless start intents are still
		// pending.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * Called by the playlist manager on its worker thread once it has loaded a playlist. A PLAY
	 * waiting for that playlist starts on the main thread.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		postPlaylist(loaded);
	}

	/**
	 * Called by the playlist manager on its worker thread after expanding a playlist. The held
	 * playlist is kept; only a PLAY waiting for that playlist uses it.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		postPlaylist(expanded);
	}

	private static void postPlaylist(final Playlist arrived) {
		if (arrived == null) {
			return;
		}
		// The playlist manager calls from a worker thread, so the work is posted to the main
		// looper. instance is read only when the post runs, so a service destroyed in the meantime
		// is skipped.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public final void run() {
				final AudioService service = instance;
				if (service != null) {
					service.playWaitingTrack(arrived);
				}
			}
		});
	}

	/**
	 * Plays the remembered track of a waiting PLAY when the playlist is the one it asked for.
	 */
	private void playWaitingTrack(final Playlist arrived) {
		// Nothing happens unless a PLAY is waiting. A null pendingPlaylistId accepts any playlist;
		// otherwise, e.g., a request for "p2" ignores a loaded "p1" and keeps waiting.
		if (!autoStart || pendingPlaylistId != null && !pendingPlaylistId.equals(arrived.id)) {
			return;
		}
		autoStart = false;
		// setPlaylist stops the current playback when the arriving playlist does not match the
		// held one.
		setPlaylist(arrived);
		final int index = pendingIndex;
		pendingIndex = -1;
		if (arrived.isValidIndex(index)) {
			startTrack(index);
		} else {
			// A remembered index outside the new playlist is reported by name; with no title and
			// pendingIndex 4 the message reads "Unable to play track 5".
			broadcastError("Unable to play " + (pendingTitle != null && pendingTitle.length() > 0
					? pendingTitle : "track " + (index + 1)));
		}
	}

	private void handlePlay(final Intent intent) {
		// The player type carries over to PLAYs that do not include it.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		// Without an index, the playlist's current track is used, or 0 when there is no playlist;
		// negative indexes are clamped to 0.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
				playlist != null ? playlist.getCurrentIndex() : 0);
		if (index < 0) {
			index = 0;
		}
		final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A PLAY with no id uses the held playlist. Only a different id, or having no playlist at
		// all, counts as another playlist.
		final boolean otherPlaylist = playlist == null
				|| playlistId != null && !playlistId.equals(playlist.id);
		if (otherPlaylist) {
			final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Without a load intent the request is dropped, because there is no way to fetch the
			// playlist.
			if (loadIntent != null) {
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				pendingTitle = intent.getStringExtra(EXTRA_TITLE);
				// autoStart is set before send, so the request is in place before the load can
				// report back.
				setAutoStart(true);
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled PendingIntent clears the wait and reports the failure instead.
					setAutoStart(false);
					broadcastError("Unable to load the playlist");
				}
			}
			return;
		}
		final AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		// A PLAY for the track already loaded (same address) does not restart it: a paused track
		// resumes, and in any other state the current state is just broadcast again, e.g. a track
		// that is Preparing keeps preparing.
		if (state != State.Stopped && AudioItem.isSame(currentItem, item)) {
			playlist.setCurrentIndex(index);
			if (state == State.Paused && player != null) {
				player.start();
				setState(State.Playing);
			} else {
				setState(state);
			}
			return;
		}
		startTrack(index);
	}

	/**
	 * Loads the track at index into a new player and prepares it; playback starts once prepared.
	 */
	private void startTrack(final int index) {
		final AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			stop();
			return;
		}
		// The index is recorded before loading, so when the track fails, onTrackFailed advances
		// from this track.
		playlist.setCurrentIndex(index);
		// The previous player is released before the new one is created, so at most one
		// MediaPlayer is alive at a time.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			setDataSource(player, item);
			// prepareAsync returns at once, and onPrepared starts playback, so the state stays
			// Preparing until then.
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException e) {
			// A failure to set the source or start preparing counts as a track error, and the
			// method returns before any Preparing broadcast is sent.
			onTrackFailed(item);
			return;
		}
		// Broadcast order: the Preparing state, then the track change, then the new now-playing
		// text.
		setState(State.Preparing);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		final Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(textIntent);
	}

	/**
	 * Sets the track's source: a shipped asset, a downloaded copy in the audio cache, else the
	 * remote uri.
	 */
	private void setDataSource(final MediaPlayer mediaPlayer, final AudioItem item) throws IOException {
		if (item.isAsset()) {
			final String folder = playlist.folder;
			// Asset paths are relative to the playlist's folder; e.g. folder "music" and uri
			// "a.mp3" open "music/a.mp3", and with no folder the uri is opened as it is.
			final String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
			final AssetFileDescriptor descriptor = getAssets().openFd(path);
			try {
				mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
						descriptor.getLength());
			} finally {
				// The player does not need the descriptor once setDataSource returns, so it is
				// closed in every case.
				descriptor.close();
			}
			streaming = false;
			return;
		}
		// Remote tracks are looked up in the map registered under audio_cache.dat; if that map is
		// not registered, the track is streamed.
		final AudioCacheMap map = AudioCacheService.getCache(CACHE_FILENAME);
		if (map != null && map.isInCache(item.uri)) {
			final String path = map.getPath(item.uri);
			// The file is also checked on disk, so an entry marked as cached whose file is gone
			// falls back to the network.
			if (path != null && new File(path).exists()) {
				mediaPlayer.setDataSource(path);
				streaming = false;
				return;
			}
		}
		mediaPlayer.setDataSource(item.uri);
		streaming = true;
	}

	@Override
	public void onPrepared(final MediaPlayer mediaPlayer) {
		// Ignores events from a player that has already been replaced or released.
		if (mediaPlayer != player) {
			return;
		}
		mediaPlayer.start();
		// A track that starts playing ends a run of failures, so the next failure counts from 1
		// again.
		errorCount = 0;
		setState(State.Playing);
	}

	@Override
	public void onCompletion(final MediaPlayer mediaPlayer) {
		if (mediaPlayer != player) {
			return;
		}
		// When the playlist returns -1 at the end of a track, playback stops.
		final int next = playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
		if (next == -1) {
			stop();
		} else {
			startTrack(next);
		}
	}

	@Override
	public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
		if (mediaPlayer == player) {
			onTrackFailed(currentItem);
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion for it.
		return true;
	}

	/**
	 * Reports a track that cannot be played and moves on to the next one, or stops after
	 * {@link #MAX_ERRORS} failures in a row. When it stops, the error is sent last so that it stays
	 * shown.
	 */
	private void onTrackFailed(final AudioItem item) {
		releasePlayer();
		String name = "";
		if (item != null) {
			name = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		}
		final String message = "Unable to play " + name;
		errorCount++;
		// Example: with MAX_ERRORS at 3, the first and second failures in a row each skip to the
		// next track and the third stops playback; if there is no next track, playback stops at
		// once.
		final int next = errorCount < MAX_ERRORS && playlist != null
				? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
		if (next != -1) {
			// When skipping, the error is sent before the next track's Preparing broadcasts.
			broadcastError(message);
			startTrack(next);
		} else {
			stop();
			broadcastError(message);
		}
	}

	private void pause() {
		if (state == State.Playing && player != null) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		streaming = false;
		setState(State.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			// player is set to null before release, so any listener callback during release
			// already treats the old player as not current.
			final MediaPlayer released = player;
			player = null;
			released.release();
		}
	}

	private void setState(final State newState) {
		state = newState;
		// The playlist keeps a copy of the state, so anyone holding the playlist can read it
		// without asking the service.
		if (playlist != null) {
			playlist.playerState = newState;
		}
		final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void broadcastError(final String message) {
		final Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(final Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/**
	 * @return True when a track is loaded and ready (playing or paused).
	 */
	public boolean isPrepared() {
		// Requires both a Playing or Paused state and a live player before getDuration,
		// getCurrentPosition or seekTo use the player.
		return (state == State.Playing || state == State.Paused) && player != null;
	}

	/**
	 * @return True when the current track comes from the network rather than a local file.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * @return The duration in milliseconds, or -1 when no track is prepared.
	 */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/**
	 * @return The position in milliseconds, or -1 when no track is prepared.
	 */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * Moves a prepared track to the position and reports it; ignored otherwise.
	 */
	public void seekTo(final int millis) {
		if (isPrepared()) {
			// The broadcast carries the requested position, not one read back from the player.
			player.seekTo(millis);
			final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, millis);
			broadcast(intent);
		}
	}

	/**
	 * @return The title of the track being played, or no_track when nothing is.
	 */
	public String getNowPlayingText() {
		if (currentItem != null) {
			if (currentItem.title != null && currentItem.title.length() > 0) {
				return currentItem.title;
			}
			if (currentItem.uri != null && currentItem.uri.length() > 0) {
				return currentItem.uri;
			}
		}
		return getString(R.string.no_track);
	}

	/**
	 * @return The track being played, or when stopped the playlist's current item (null without
	 *         one).
	 */
	public AudioItem getCurrentItem() {
		if (currentItem != null) {
			return currentItem;
		}
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Hands the service a playlist. Playback goes on when it has the held playlist's id; otherwise
	 * the player stops first.
	 */
	public void setPlaylist(final Playlist newPlaylist) {
		// A null playlist always stops playback first; a playlist that does not match does too, so
		// the old track never keeps playing against the new list.
		if (newPlaylist == null || !newPlaylist.matches(playlist)) {
			// stop() runs only when something is loaded, so handing a playlist to an idle service
			// sends no Stopped broadcast.
			if (state != State.Stopped || player != null) {
				stop();
			}
		}
		playlist = newPlaylist;
		if (playlist != null) {
			// The new playlist takes on the current state, which is Stopped if stop() has just
			// run.
			playlist.playerState = state;
		}
	}

	public void setRepeatMode(final Playlist.RepeatMode mode) {
		// Without a playlist the call is ignored, because the mode lives on the playlist and each
		// new playlist brings its own.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * @param start
	 *            True to let a loaded playlist start the track a PLAY waits for; false to forget it.
	 */
	public void setAutoStart(final boolean start) {
		autoStart = start;
		if (!start) {
			// Clearing the index drops the remembered request; the id and title are kept but
			// ignored while autoStart is false.
			pendingIndex = -1;
		}
	}
}

/*
 * Runs a music player screen. A RecyclerView lists one playlist's tracks, and buttons, a seek bar
 * and menus drive playback in a bound AudioService, while a bound AudioCacheService tracks
 * downloaded files. onCreate either builds the playlist from string-array resources or asks
 * Audio547323_PlaylistManager to load or expand it. That result comes back through
 * PlaylistManagerReceiver, which installs the playlist and hands it to the service. onStart binds
 * both services and registers the local receivers, and onStop saves, unbinds and unregisters them,
 * so the two must stay paired. State broadcasts, the seek-bar runnable and the blinker keep the
 * controls in step with the player.
 */
package com.zalvador.newsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the click and playlist-row listener interfaces so that control buttons report through
 * onClick and each row reports taps and context menus back here; refreshList passes this activity
 * to the PlaylistAdapter it creates.
 */
public class Audio547323 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	private static boolean enabledFlag = true;
	/**
	 * Static, so every instance shares one helper; isParentReachable uses it to decide whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper sharedHelper = new AndromoActivity.NavigationHelper();
	/**
	 * Last palette background color from onToolbarSwatchReady, which never stores -1 here because
	 * it skips that value.
	 */
	private int swatchColor;
	/**
	 * Text currently shown as the track title.
	 */
	private String statusText;
	/**
	 * Reference to the audio service that is used to play music.
	 */
	private AudioService audioService;
	/**
	 * Receiver for broadcasts sent by {@link AudioService}.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set true in onStart as soon as bindService is called, not when the connection arrives, so a
	 * second onStart does not bind again; onStop and onServiceDisconnected clear it.
	 */
	private boolean cacheBound;
	/**
	 * Reference to the audio cache service that is used cache music files.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Receiver for broadcasts sent by {@link SetRingtoneService}.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Receiver for broadcasts sent by {@link Audio547323_PlaylistManager}.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Local broadcast manager used to register/un-register for local broadcasts.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A new task is created each time the cache service connects, and onStop cancels it so it
	 * stops working against services that are about to be unbound.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track information dialog (id 2), inflated in onCreateDialog and filled
	 * by updateTrackInfoViews every time the dialog is prepared.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info description, saved in onSaveInstanceState and reapplied
	 * after layout; it is reset to 0 whenever new track info is shown so each track opens at the
	 * top.
	 */
	int trackInfoScrollY;
	/**
	 * Row texts of the track info dialog. setTrackInfo fills them and they survive recreation
	 * through the saved instance state. A null or empty value hides that row's heading, line and
	 * text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched while progress dialog 3 shows; a non-null value
	 * restored in onCreate makes the activity treat track info as requested, which changes the
	 * maximum playlist age it loads with.
	 */
	AudioItem pendingItem;
	/**
	 * Background fetch for pendingItem, cancelled when the progress dialog is cancelled or the
	 * activity is destroyed; showTrackInfo and resetLoadingState clear it when a fetch ends.
	 */
	LoaderTask activeTask;
	/**
	 * Live stream page URI whose status is not fetched again; isNewHtml compares against it and it
	 * is saved across recreation. volatile makes each read see the latest write from any thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist goes through the playlist manager instead of being built in place; it
	 * gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the service are ready, unless
	 * autoPlayTrack already names a track; it is cleared after that attempt.
	 */
	private boolean pendingAutoPlay;
	/**
	 * True when activity instance is changing configuration.
	 */
	private boolean configChanging;
	/**
	 * Playlist view recycler.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Layout manager used by playlist view recycler.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose action view is expanded to show progress; null when the menu has no
	 * refresh item or has not been created yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it; it is also saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable and
	 * restored from the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; its OK button and cancel clear it,
	 * and updateTrackInfoViews does nothing when it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. When it matches the service's playlist it is replaced by the
	 * service's own object, so index and mode changes made on either side are seen by both.
	 */
	private Playlist playlist;
	private CacheCallbacks dialogHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Position of this class in the activity_000_classes array, found in onCreate; -1 when not
	 * found. It is used to look up the activity title for share text.
	 */
	int activityIndex = -1;
	/**
	 * Sound request (1 ringtone, 2 notification, 3 alarm) and track index kept while a permission
	 * prompt or the settings screen is open; -1 means none, and both are always reset together.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the visible one instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Tint for the transport buttons, title and time texts; applyToolbarTheme replaces this
	 * initial value when a swatch or a toolbar theme attribute is available.
	 */
	private int accentColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their inactive state, derived in
	 * applyToolbarTheme from the toolbar theme and accentColor.
	 */
	private int defaultTint = -536870913;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBinding marks a bindService
	 * call still waiting; together they stop onStart and playTrack from binding twice and let
	 * onStop unbind in either case.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switches for the context menu entries and the share action; both onCreateTrackContextMenu
	 * and onContextItemSelected check them, so an entry that is off is neither shown nor handled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Visibility the blinker applies on its next tick; the runnable flips it after each use so
	 * successive ticks alternate.
	 */
	private boolean nowPlayingBlinkVisible = false;
	/**
	 * Created on the main thread together with the activity, so runnables posted to it run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; played once the service and
	 * playlist are both ready, then reset to -1 so it plays only once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className,
				final IBinder service) {
			// Gets the service through the binder's reference; the steps below still test
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateControls();
			// A paused session on this same playlist makes the time text blink, the same as a
			// Paused state broadcast would.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				startNowPlayingBlink();
			}
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds an equivalent playlist, the activity adopts
					// the service's object and gives it to the adapter, so the list shows the
					// service's current index and shuffle order.
					if (playlist.matches(servicePlaylist)) {
						// Activity playlist matches the playlist in the service, use service playlist
						playlist = servicePlaylist;
						// errorCount is reset and auto start turned off wherever the activity
						// hands the service a playlist or a play request, so the service begins
						// from a clean state.
						audioService.errorCount = 0;
						audioService.setAutoStart(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// No current playlist in service
					audioService.setPlaylist(playlist);
					// When the service has no playlist or an empty one, this activity's playlist
					// becomes the service's.
					audioService.errorCount = 0;
					audioService.setAutoStart(false);
				}
				// Start playing this track, if it has been set
				if (autoPlayTrack >= 0) {
					// An explicit track from the launch intent wins over pendingAutoPlay; both are
					// cleared so a later reconnect does not start playback again.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// Set saved values for shuffle indicator and repeat mode.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Defines callbacks for cache service binding.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className,
				final IBinder service) {
			// Same binder pattern as the audio service; cacheBound was already set in onStart and
			// is set again here.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Ensure the cache file is open; save the current cache first if it is a different file.
			if (audioCacheService.currentCache != null) {
				// When another cache file is open, a named one is registered and saved before
				// switching so its entries are kept; an unnamed or empty-named one is just
				// switched away with true as the second argument.
				if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
					if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
						audioCacheService.switchCurrent("audio_cache.dat", true);
					} else {
						AudioCacheService.registerCache(audioCacheService.currentFile,
								audioCacheService.currentCache);
						audioCacheService.saveFile(audioCacheService.currentFile);
						audioCacheService.switchCurrent("audio_cache.dat", false);
					}
				}
			} else {
				// No current cache, just open one
				audioCacheService.switchCurrent("audio_cache.dat", false);
			}

			// Merge the activity's own cache file into the shared cache and delete it.
			// The merge starts only when the activity's own cache file exists and is not the file
			// currently open.
			if (!AudioCacheService.isNotFound(audioCacheService, "Audio547323_cache.dat")
					&& !"Audio547323_cache.dat".equals(audioCacheService.currentFile)) {
				// The merge of the activity's own cache file runs as a separate service start with
				// the file name and the merge-and-delete flag, outside this callback.
				final Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.zalvador.newsongs.extra.FILENAME", "Audio547323_cache.dat");
				intent.putExtra("com.zalvador.newsongs.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}
			// A fresh CacheSyncTask runs on every connection; it reads the playlist and both
			// services through the activity reference, so it is started only after
			// audioCacheService is set above.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio547323.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// dialogHelper is dropped together with the binding.
			cacheBound = false;
			dialogHelper = null;
		}
	};

	/**
	 * Toggles the visibility of the current time while playback is paused.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// The runnable only toggles visibility; startNowPlayingBlink posts it through
			// blinker.handler after blinker.intervalMillis, and resetNowPlayingBlink removes it
			// and leaves the text visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(nowPlayingBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				nowPlayingBlinkVisible = !nowPlayingBlinkVisible;
			}
		}
	});

	/**
	 * Seek bar update runnable; reschedules itself every second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Polls the service instead of waiting for broadcasts. A position of -1 means no
			// position yet, so the bar is set to -1, which it clamps to its minimum, and the text
			// shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// Reposts itself one second later only while playing, so pausing ends the loop
					// and updateControls must start it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Build "Now Playing" text.
	 *
	 * @param item
	 *
	 * @return "Now Playing" text
	 */
	private String buildNowPlayingText(final AudioItem item) {
		// Example: title Song, empty album, artist Ann and year 1999 give Song (Ann, 1999); a
		// remote item then gets a space and its URI appended. With no title only the URI is used,
		// and without an item listening_to is formatted with an empty string.
		String sharedText = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				sharedText = item.title;
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = album != null
						&& album.length() > 0;
				final boolean hasArtist = artist != null
						&& artist.length() > 0;
				final boolean hasYear = year != null
						&& year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String format = sharedText + " (";
					if (hasAlbum) {
						format += album;
						if (hasArtist) {
							format += ", " + artist;
						}
						if (hasYear) {
							format += ", " + year;
						}
					} else if (hasArtist) {
						format += artist;
						if (hasYear) {
							format += ", " + year;
						}
					} else if (hasYear) {
						format += year;
					}
					format += ")";
					sharedText = format;
				}
				if (item.isRemote()) {
					if (sharedText.length() > 0) {
						sharedText += ' ';
					}
					sharedText += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					sharedText = item.uri;
				}
			}
		}
		return getString(
				R.string.listening_to,
				sharedText);
	}

	/**
	 * Request permission to write to external storage, then set the sound.
	 *
	 * @param requestCode
	 *            1 for ringtone, 2 for notification sound, 3 for alarm sound.
	 * @param itemIndex
	 *            Index of track in playlist.
	 */
	private void requestSoundPermission(final int requestCode, final int itemIndex) {
		// Stored first because the rationale dialog and onRequestPermissionsResult read these
		// fields instead of their own arguments.
		pendingPermissionType = requestCode;
		pendingPermissionTrack = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale should be shown, the user is asked first; OK repeats
			// the request with the same code, while cancel or the back key clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user, then repeat the permission request.
				showConfirmDialog(getString(
						R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog,
									final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio547323.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										return;
									}
									default: {
										// Do not save file.
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										return;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								// Do not save file.
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
				return;
			}
			// The answer arrives in onRequestPermissionsResult under the same code 1, 2 or 3.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}
		// Permission has already been granted.
		switch (requestCode) {
			// Codes match the context menu groups: 1 ringtone, 2 notification sound, 3 alarm
			// sound; any other code sets nothing but still clears the pending request.
			case 1: {
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				break;
			}
		}
		// Cleared here only on the already-granted path; the other paths clear it in their own
		// callbacks or in onRequestPermissionsResult.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Load playlist.
	 *
	 * @param maxCacheMilliseconds
	 *            Maximum age of loaded playlist.
	 */
	private void loadPlaylist(final long maxCacheMilliseconds) {
		// Asks the playlist manager service to read Audio547323_playlist.json; it answers with
		// PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand the
		// playlist instead. onCreate passes 0 as the maximum age while track info is shown or
		// being restored.
		final Intent intent = new Intent("com.zalvador.newsongs.Audio547323.PlaylistManager.action.LOAD",
				null, this, Audio547323_PlaylistManager.class);
		intent.putExtra("com.zalvador.newsongs.PlaylistManager.extra.FILENAME",
				"Audio547323_playlist.json");
		intent.putExtra("com.zalvador.newsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxCacheMilliseconds);
		startService(intent);
	}

	/**
	 * Fill the track information fields shown in the track info dialog.
	 */
	private void setTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
		String shoutcastInfo;
		// The check against TrackMetadata.empty() compares references, so null and that returned
		// object both mean no stream metadata.
		if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			// With a song title from the stream, the dialog title becomes the item title, a blank
			// line, then the song title; for item Radio and song Tune that is Radio, two line
			// separators, then Tune.
			trackInfoTitle = trackMetadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle()
					: item.title;
			// Builds five lines: online or offline status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate, joined by the platform line separator.
			shoutcastInfo = new StringBuilder()
					.append(getString(trackMetadata.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							trackMetadata.currentListeners,
							trackMetadata.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							trackMetadata.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							trackMetadata.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							trackMetadata.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are always blanked here, so those rows stay hidden in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Show the track info dialog for the given item.
	 *
	 * @param item
	 * @param trackMetadata
	 */
	void showTrackInfo(final AudioItem item,
			final TrackMetadata trackMetadata) {
		// Clears the fetch state at once, then posts the dialog swap through handler so it runs on
		// the main thread whichever thread calls this method.
		activeTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog opens, and a scroll of
					// 0 starts the description at the top.
					removeDialog(3);
					setTrackInfo(item, trackMetadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Set the shuffle mode indicator.
	 *
	 * @param mode
	 *            The shuffle mode.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		final ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			// SEQUENTIAL resets the icon and uses the default tint; SHUFFLE keeps the current icon
			// with the accent tint; any other mode resets icon and tint and returns early.
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = defaultTint;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					button.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Change the shuffle mode and save it.
	 *
	 * @param mode
	 *            New shuffle mode.
	 * @param toast
	 *            Toast to display when mode is saved.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toast) {
		// Both the activity's and the service's playlist are updated, because they may be
		// different objects.
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Use the same shuffle order as the activity's playlist, if possible
				boolean orderCopied = false;
				final Playlist current = this.playlist;
				// The activity's shuffle order is copied only when its size equals the service's
				// item count or the service has no items, so both play the same order. Example: 10
				// items and a 10-entry order are copied, while a 9-entry order makes the service
				// shuffle on its own.
				if (current != null && current.shuffleOrder != null
						&& (servicePlaylist.items == null || servicePlaylist.items.size() == 0
						|| current.shuffleOrder.size() == servicePlaylist.items.size())) {
					servicePlaylist.shuffleOrder = new ArrayList<>(current.shuffleOrder);
					orderCopied = true;
				}
				if (!orderCopied) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// The mode is stored in the mode preferences that getSavedShuffleMode reads back; commit
		// writes synchronously before returning.
		final SharedPreferences settings = getModePreferences();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Set the repeat mode indicator.
	 *
	 * @param mode
	 *            The repeat mode.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		final ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			// OFF shows the repeat icon with the default tint; ONE_TRACK shows the repeat-one icon
			// with the accent; ALL_TRACKS shows the repeat icon, and its colorPrimary filter is
			// replaced by the accent filter set after the switch.
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = defaultTint;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Change the repeat mode and save it.
	 *
	 * @param mode
	 *            New repeat mode.
	 * @param toast
	 *            Toast to display when mode is saved.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toast) {
		// Service, activity playlist, indicator and preferences are all updated, so a later
		// getSavedRepeatMode agrees with what is shown.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		final SharedPreferences settings = getModePreferences();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Show a dialog with a message and an OK/cancel choice. The click listener
	 * receives both the positive and the negative button.
	 */
	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener clickListener,
								   final DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share clickListener, which tells them apart by its which argument
		// (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside touch goes to cancelListener
		// instead.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Update play or pause button visibility.
	 *
	 * @param playing
	 *            True if the pause button should be shown (when playing the
	 *            current playlist); false if the play button should be shown.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		// Pause shows only when playing and the service's playlist matches this one, so playback
		// started from another playlist still shows a play button here; when both buttons exist
		// exactly one is visible.
		final boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Check whether a cached file exists in storage.
	 */
	private boolean cachedFileExists(final String fileName) {
		// False without the cache service or for a null or empty name; otherwise it checks whether
		// the path the service builds for that name exists.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * Check a live stream URL against the last bad HTML URL.
	 *
	 * @param html
	 *            URL of the stream web page
	 * @return true if the URL differs from the last bad one
	 */
	private boolean isNewHtml(final String html) {
		// Null counts as not new. A URI equal to lastBadHtml also gives false, which makes
		// onPrepareDialog skip the fetch and show empty metadata.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Show dialog asking user to allow changing system settings.
	 *
	 * @param requestCode
	 *            1 for ringtone, 2 for notification sound, 3 for alarm sound.
	 * @param itemIndex
	 *            The index of the track in the playlist.
	 */
	private void requestWriteSettings(final int requestCode, final int itemIndex) {
		// The request is kept pending so onActivityResult can continue it once the user returns
		// from the settings screen.
		pendingPermissionType = requestCode;
		pendingPermissionTrack = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog,
							final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// Opens the system screen where the user lets this package modify
							// system settings; onActivityResult checks the request code 50 used
							// here.
							final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.zalvador.newsongs"));
							// Result comes in to onActivityResult().
							startActivityForResult(intent, 50);
							return;
						}
						default: {
							// Do not save file.
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							return;
						}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						// Do not save file.
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the track
	 * that is now playing as the current track.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Hands a freshly loaded playlist to the service while keeping the track the service is
		// on; nothing happens without a service or a new playlist.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				final Playlist current = playlist;
				boolean samePlaylist = true;
				// samePlaylist stays true when the activity playlist is the service's object or
				// equals it in every listed field; in that case the new playlist is handed over
				// without searching for the current track.
				if (current != servicePlaylist) {
					if (current instanceof Playlist) {
						if (!ObjectUtils.equal(servicePlaylist.name, current.name)
								|| !ObjectUtils.equal(servicePlaylist.id, current.id)
								|| !ObjectUtils.equal(servicePlaylist.className, current.className)
								|| !ObjectUtils.equal(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
								|| !ObjectUtils.equal(servicePlaylist.creationMode, current.creationMode)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.equal(servicePlaylist.flags, current.flags)
								|| !ObjectUtils.equal(servicePlaylist.items, current.items)
								|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							samePlaylist = false;
						}
					} else {
						samePlaylist = false;
					}
				}
				if (!samePlaylist) {
					// When the service holds a different playlist from the new one, the method
					// returns and the service keeps its own playlist untouched.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Find the track now playing in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					found: {
						// The service's current index is kept only when it still points at the
						// item being played. Otherwise the playing item is searched in the new
						// list, first by equals, then by case-insensitive URI, and a miss gives
						// -1. Example: a track at index 4 in the old list and index 2 in the new
						// one gives 2.
						if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
								audioService.getCurrentItem())) {
							final AudioItem audioItem = audioService.getCurrentItem();
							if (audioItem != null) {
								search: {
									if (newPlaylist.items != null && audioItem != null) {
										final int size = newPlaylist.items.size();
										for (index = 0; index < size; index++) {
											if (audioItem.equals(newPlaylist.items.get(index))) {
												break search;
											}
										}
									}
									index = -1;
								}
								if (index == -1) {
									final String uri = audioItem.uri;
									if (newPlaylist.items != null && uri != null) {
										final int size = newPlaylist.items.size();
										for (index = 0; index < size; index++) {
											if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
												break found;
											}
										}
										index = -1;
									} else {
										index = -1;
									}
								}
							} else {
								index = -1;
							}
						}
					}
					// An invalid index such as -1 leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's player state so savePlaybackState stores the real state of
				// the service.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist, in which case the new one is handed
			// over as it is.
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Reuses the single toast, so quick successive messages replace each other; null or empty text
	 * shows nothing.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A swatch of -1 derives the accent from the toolbar theme attribute, and without that
	 * attribute accentColor stays as it was; any other swatch is the accent directly.
	 */
	private void applyToolbarTheme(int swatch) {
		if (swatch == -1) {
			final int toolbarTheme =
					ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				swatch = ThemeUtils.toAccentColor(ThemeUtils.getThemeColor(this, toolbarTheme));
				accentColor = swatch;
			}
		} else {
			accentColor = swatch;
		}
		// Icon default tint is derived from the toolbar theme
		defaultTint = accentColor;
		final int toolbarTheme =
				ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			defaultTint = ThemeUtils.toSecondaryColor(ThemeUtils.getThemeColor(this, toolbarTheme), accentColor);
		}

		final ImageView play =
				findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause =
				findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView title =
				findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}
		final TextView currentTime =
				findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		final ImageView prev =
				findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next =
				findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffle =
				findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeat =
				findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTime =
				findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Saves a track as an alarm/notification/ringtone sound.
	 *
	 * @param itemIndex
	 *            The index of the track in the playlist.
	 * @param soundType
	 *            The RingtoneManager sound type.
	 */
	private void setAsSound(final int itemIndex, final int soundType) {
		// Checks run in order: storage mounted, playlist present, valid index, item not live, and
		// a telephony device for ringtones; each failure shows a long toast. The work itself is
		// done by SetRingtoneService, which answers through SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// hasTelephony returns true when no TelephonyManager is obtained, so only
					// devices that report PHONE_TYPE_NONE are refused here.
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						// Wi-Fi only device
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zalvador.newsongs.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.zalvador.newsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.zalvador.newsongs.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
						getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Sets the total time of the current data source
	 *
	 * @param time
	 *            The time string to display for the total time
	 */
	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Plays the specified track number
	 *
	 * @param track
	 *            The number of track to be played
	 */
	private void playTrack(final int track) {
		// The current index is set before the lookup, and the item comes from the adapter's
		// playlist, which refreshList keeps in step with the activity playlist.
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null
				? (adapter.playlist != null ? adapter.playlist.getItem(track) : null) : null;
		// Nothing happens when the index yields no item or the service has not connected yet.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoStart(false);

			// Send an intent with the index of the track to play
			final Intent intent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			// The track index travels in the intent, and the service plays it through its play
			// action.
			intent.putExtra("com.zalvador.newsongs.extra.TRACK_INDEX", track);
			startService(intent);
			// Clearing the cached view makes updateControls rewrite the title with the service's
			// now-playing text.
			trackTitleView = null;
			// audioService can be set while serviceBound is false after onStop unbinds, because
			// the reference is kept until onDestroy; the service is then bound again and the
			// connection callback refreshes the controls.
			if (!serviceBound) {
				// updateControls() will be called when the service is connected.
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	/**
	 * Sets the current position (in time)
	 *
	 * @param time
	 *            The time string to display for the current position
	 */
	private void setCurrentTime(final String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Get event name to use for analytics events.
	 *
	 * @return Event name.
	 */
	private static String getEventName() {
		// Yields audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Get the label corresponding to a sound type.
	 *
	 * @param saveType
	 *            One of the RingtoneManager sound types.
	 *
	 * @return String that describes the type of sound.
	 */
	private String getSoundTypeName(final int saveType) {
		int dialogResourceID;
		// Maps the three RingtoneManager types to labels; any other value throws
		// IllegalArgumentException, and the callers in this class pass only those three types.
		switch (saveType) {
		case RingtoneManager.TYPE_ALARM: {
			dialogResourceID = R.string.alarm_sound;
			break;
		}
		case RingtoneManager.TYPE_RINGTONE: {
			dialogResourceID = R.string.ringtone;
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			dialogResourceID = R.string.notification_sound;
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + saveType);
		}
		}
		return getString(dialogResourceID);
	}

	/**
	 * Sets the displayed title of the current track
	 *
	 * @param trackTitle
	 *            The name of the current track
	 */
	private void setTrackTitle(final String trackTitle) {
		// statusText is stored even when the view is missing, so later checks against no_track and
		// the saved instance state see the intended title.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Expand the current playlist. Asynchronous; the result will be
	 * received by {@link PlaylistManagerReceiver}.
	 */
	private void expandPlaylist() {
		// Asks the playlist manager to rebuild the playlist from the four track string arrays and
		// save it afterwards; the answer comes back as PLAYLIST_EXPANDED.
		final Intent intent = new Intent(
				"com.zalvador.newsongs.Audio547323.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio547323_PlaylistManager.class);

		// The expander gets the playlist id, automatic creation and the saved modes, and the
		// playlist it builds, without tracks set here, is registered as the manager's current
		// playlist before the request.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio547323/playlist_989629_850642_547323";
		expander.creationMode = Playlist.CreationMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio547323_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.zalvador.newsongs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio547323_track_files);
		intent.putExtra("com.zalvador.newsongs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio547323_track_titles);
		intent.putExtra("com.zalvador.newsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio547323_track_descriptions);
		intent.putExtra("com.zalvador.newsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio547323_track_types);
		intent.putExtra("com.zalvador.newsongs.PlaylistManager.extra.FILENAME",
				"Audio547323_playlist.json");
		intent.putExtra("com.zalvador.newsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// Shows refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}

	/**
	 * Refresh the adapter with the current playlist and handle a pending auto-play.
	 */
	private void refreshList() {
		// Does nothing without the recycler view.
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; after that it is only handed the current playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restores the scroll position savePlaybackState stored in this activity's private
		// preferences; 0 when nothing was saved.
		final SharedPreferences stateSettings = getPreferences(Context.MODE_PRIVATE);
		if (stateSettings != null) {
			final int listIndex = stateSettings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto play starts only when the service is stopped, or paused on a different playlist, so
		// it never interrupts playback. Example: with the service playing another playlist nothing
		// starts, but autoPlayTrack and pendingAutoPlay are still cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}
				final boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Get preferences holding the shuffle and repeat modes.
	 */
	private SharedPreferences getModePreferences() {
		// Shuffle and repeat modes live in this named file, apart from the per-activity
		// preferences that hold the list position and player state.
		return getSharedPreferences("com.zalvador.newsongs.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Get stored repeat mode.
	 *
	 * @return Saved repeat mode, or the default (off) if not saved.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		// getString defaults to OFF, so mode is null only when preferences are unavailable; then
		// the playlist's mode, the service's mode, or finally OFF is used. valueOf throws for a
		// stored name that is not a RepeatMode constant.
		final SharedPreferences stateSettings = getModePreferences();
		Playlist.RepeatMode mode;
		if (stateSettings != null) {
			mode = Playlist.RepeatMode.valueOf(stateSettings.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Get stored shuffle mode.
	 *
	 * @return Saved shuffle mode, or the default (sequential) if not saved.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		// Same lookup as the repeat mode, defaulting to SEQUENTIAL; a stored name that is not a
		// ShuffleMode constant makes valueOf throw.
		final SharedPreferences stateSettings = getModePreferences();
		Playlist.ShuffleMode mode;
		if (stateSettings != null) {
			mode = Playlist.ShuffleMode.valueOf(stateSettings.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Save the list position and the playlist state.
	 */
	private void savePlaybackState() {
		// Saves the first fully visible row, or 0 when none is, and with a playlist also its
		// player state name and current index; refreshList reads listIndex back.
		if (layoutManager != null) {
			int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (lastIndex == RecyclerView.NO_POSITION) {
				lastIndex = 0;
			}
			final SharedPreferences stateSettings = getPreferences(Context.MODE_PRIVATE);
			if (stateSettings != null) {
				final SharedPreferences.Editor editor = stateSettings.edit();
				if (editor != null) {
					editor.putInt("listIndex", lastIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service's playlist matches this activity's; it does not check that anything is
	 * actually playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before API 23 changing system settings needs no grant from the user, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Check whether telephony is available on this device.
	 *
	 * @return true if device can make calls; false otherwise.
	 */
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony being present.
		final TelephonyManager telManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		return telManager == null ||
				telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Start the refresh progress indicator, or remember to start it once the
	 * menu item exists.
	 */
	private void showRefreshAction() {
		// Expanding the refresh item's action view shows its progress view; without the item yet,
		// startProgressWhenReady defers it to onCreateOptionsMenu.
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void resetSeekBar() {
		// Looks the bar up again when onStop has cleared it; the time text is reset even when no
		// bar is found.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Stop the refresh progress indicator.
	 */
	private void hideRefreshAction() {
		// Also clears the deferred flag, so a later menu creation does not show progress again.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Update seek bar, times, title and buttons to the player state.
	 */
	private void updateControls() {
		// Looked up on every call because onStop clears the cached seek bar.
		this.seekBar = findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// The active branch needs a service whose playlist matches this one and that is not
			// stopped; every other case resets all controls to the no-track state.
			if (audioService != null && isPlayingCurrentPlaylist() && !audioService.isStopped()) {
				this.seekBar.setEnabled(true);
				// Before the service is prepared, duration and position are not read and the bar
				// stays at 0.
				if (audioService.isPrepared()) {
					this.seekBar.setMax(audioService.getDuration());
					// The title is replaced only when its view is not cached, unset or showing
					// no_track, so text already set by a broadcast stays.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Example: position 65000 and duration 200000 set the bar to 65000 of a
					// maximum of 200000, and TimeFormatter formats both values for the texts; -1
					// from either call shows 0:00.
					final int position = audioService.getCurrentPosition();
					String timeText;
					if (position != -1) {
						this.seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);
					final int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// Starts the one-second progressUpdater loop while playing.
					if (audioService.isPlaying()) {
						this.seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// A new listener is set on each call; only drags by the user seek, and the service
				// is told only when this playlist is the one playing.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar bar,
							final int progress, final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Reset branch: the bar is disabled, both times read 0:00, the title becomes no_track
			// and blinking stops.
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetNowPlayingBlink();
			// Rows are redrawn so the list reflects the reset player state.
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Save the playlist.
	 */
	private void savePlaylist() {
		// Registers the activity playlist as the manager's current one, then asks the manager
		// service to write it to Audio547323_playlist.json; completion arrives as PLAYLIST_SAVED.
		final Intent intent = new Intent(
				"com.zalvador.newsongs.Audio547323.PlaylistManager.action.SAVE", null, this,
				Audio547323_PlaylistManager.class);
		intent.putExtra("com.zalvador.newsongs.PlaylistManager.extra.FILENAME",
				"Audio547323_playlist.json");
		Audio547323_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Start blinking the current time.
	 */
	private void startNowPlayingBlink() {
		// The running flag prevents a second post while one is pending.
		if (blinker != null) {
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
				blinker.running = true;
			}
		}
	}

	/**
	 * Stop blinking the current time and leave it visible.
	 */
	private void resetNowPlayingBlink() {
		// Needs currentTimeView; without it the blinker is left as it is.
		if (this.blinker != null && currentTimeView != null) {
			blinker.handler.removeCallbacks(blinker.runnable);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Indicators follow the saved modes, not the playlist fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	@Override
	public final void onTrackClick(final int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Fill the context menu of a track.
	 *
	 * @param menu
	 * @param viewPosition
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu,
			final int viewPosition) {
		// Each entry's group id is the command and its item id is the track index, which
		// onContextItemSelected decodes; 6 is track info, 1 to 3 the sound types, 4 share. An
		// invalid index gets no entries.
		if (playlist != null && playlist.isValidIndex(viewPosition)) {
			final AudioItem item = playlist.getItem(viewPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, viewPosition, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setAsSound.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, viewPosition, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, viewPosition, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, viewPosition, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, viewPosition, 0,
						R.string.audio_context_menu_share);
			}
			// Groups 11 to 19 are the cache and playback commands.
			if (item != null && item.isCacheable() && !item.type.isLive()) {
				menu.add(11, viewPosition, 0,
						R.string.audio_context_menu_download_and_play);
				menu.add(12, viewPosition, 0,
						R.string.audio_context_menu_download);
				menu.add(19, viewPosition, 0,
						R.string.audio_context_menu_delete_from_cache);
			}
			// Cancel appears only while the cache reports the item as queued or downloading.
			if (item != null && audioCacheService != null) {
				final CacheItem.Status status = audioCacheService.getItem(item.uri).status;
				if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
					menu.add(13, viewPosition, 0,
							R.string.audio_context_menu_cancel_download);
				}
			}
			// Play, pause, stop and restart are always listed; onContextItemSelected decides
			// whether they apply to this track.
			menu.add(14, viewPosition, 0, R.string.audio_context_menu_play);
			menu.add(16, viewPosition, 0, R.string.audio_context_menu_pause);
			menu.add(17, viewPosition, 0, R.string.audio_context_menu_stop);
			menu.add(18, viewPosition, 0, R.string.audio_context_menu_restart);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio547323_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				 R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Called when the user returns from the write settings screen.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// 50 is the code used by requestWriteSettings. With write access granted, the pending
		// sound request continues into the storage permission step; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Repeat the sound request now that settings may be written.
				if (pendingPermissionType != -1 &&
						pendingPermissionTrack != -1) {
					requestSoundPermission(pendingPermissionType,
							pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * @param selected
	 *            View that was clicked
	 */
	@Override
	public void onClick(final View selected) {
		if (selected != null) {
			final int viewId = selected.getId();
			// Play hands the playlist to the service and starts its current track, or track 0
			// without a playlist; nothing happens before the service is connected.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.zalvador.newsongs.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zalvador.newsongs.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
					return;
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
					return;
				}
			} else if (viewId == R.id.prev) {
				// Previous and next go to the service only when it plays this playlist; otherwise
				// they only move the current index in the list, and without a playlist they show
				// an error toast.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
					return;
				}
				if (playlist != null) {
					// Not playing current playlist; only move the current item in the list
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
					return;
				}
				if (playlist != null) {
					// Not playing current playlist; only move the current item in the list
					playlist.next(Playlist.AdvanceType.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle, based on the saved mode rather than the
				// playlist field.
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			} else if (viewId == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
				// mode.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * Called when a context menu item is selected.
	 *
	 * @param menuItem
	 *
	 * @return true if the item was handled, false if further handling is
	 * necessary.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// The item id holds the track index set in onCreateTrackContextMenu; -1 goes to the
		// superclass.
		final int listIndex = menuItem.getItemId();
		if (listIndex != -1) {
			final int groupId = menuItem.getGroupId();
			// Group 6 starts the track info request; every other group goes through the switch
			// below.
			if (groupId != 6) {
				Intent intent = null;
				boolean changed = false;
				groups:
				switch (groupId) {
				// Sound entries first need permission to change system settings (API 23 and up),
				// then the storage permission; the request stays pending in the fields between the
				// steps.
				case 1: {
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(1, listIndex);
							return true;
						}
						requestWriteSettings(1, listIndex);
						return true;
					}
					break;
				}
				case 2: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(2, listIndex);
							return true;
						}
						requestWriteSettings(2, listIndex);
						return true;
					}
					break;
				}
				case 3: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(3, listIndex);
							return true;
						}
						requestWriteSettings(3, listIndex);
						return true;
					}
					break;
				}
				// Builds share text from the chosen track and opens the system share sheet; a
				// missing playlist or item shows an error toast instead.
				case 4: {
					if (shareMenuEnabled) {
						if (playlist != null) {
							final AudioItem item = playlist.getItem(listIndex);
							if (item != null) {
								final String nowPlayingText = buildNowPlayingText(item);
								final String sharedText = nowPlayingText.length() == 0
										? getString(R.string.listening_to,
										Android.getActivityTitle(this, activityIndex))
										: nowPlayingText;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, sharedText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				}
				// Groups 11 to 19 use a nested switch. Its break groups leaves the outer switch
				// and reaches the final return true, while a plain break calls the analytics
				// getters and returns true; an unknown group goes to the superclass.
				default: {
					switch (groupId) {
					case 11: {
						// Download and play
						if (playlist != null) {
							final AudioItem item = playlist.getItem(listIndex);
							if (item != null && item.isCacheable() && !item.type.isLive()) {
								// A fresh request code keeps each PendingIntent distinct, so an
								// earlier one for another track is not matched and reused.
								final int requestCode = IdGenerator.nextId();
								final Playlist sharedPlaylist = playlist;
								final String fileTitle = item.title;
								// The play intent carries the track index, playlist id, the
								// manager's action prefix, the title and a PendingIntent that
								// reloads the playlist file; the cache service receives it as the
								// intent to run after the download.
								final Intent playIntent = new Intent(
										"com.zalvador.newsongs.audio.action.PLAY", null, this,
										AudioService.class);
								playIntent.putExtra("com.zalvador.newsongs.extra.TRACK_INDEX", listIndex);
								playIntent.putExtra("com.zalvador.newsongs.extra.PLAYER_TYPE", 0);
								if (sharedPlaylist != null) {
									playIntent.putExtra("com.zalvador.newsongs.extra.PLAYLIST_ID",
											sharedPlaylist.id);
								}
								playIntent.putExtra("com.zalvador.newsongs.extra.PLAYLIST_MANAGER_PREFIX",
										Audio547323_PlaylistManager.getActionPrefix());
								if (fileTitle != null && !fileTitle.isEmpty()) {
									playIntent.putExtra("com.zalvador.newsongs.extra.TITLE", fileTitle);
								}
								final Intent loadIntent = Audio547323_PlaylistManager.createLoadIntent(this,
										"Audio547323_playlist.json");
								playIntent.putExtra("com.zalvador.newsongs.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
								final PendingIntent pendingIntent =
										PendingIntent.getService(this, requestCode, playIntent, 0);
								if (pendingIntent != null) {
									// A bound cache service takes the request directly; otherwise
									// a DOWNLOAD intent carrying the same PendingIntent starts the
									// cache service.
									if (audioCacheService != null) {
										audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
										break;
									}
									final Intent downloadIntent = new Intent(
											"com.zalvador.newsongs.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.zalvador.newsongs.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.zalvador.newsongs.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.zalvador.newsongs.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(downloadIntent);
									break;
								}
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break groups;
					}
					case 12: {
						// Download
						if (playlist != null) {
							final AudioItem item = playlist.getItem(listIndex);
							if (item != null && item.isCacheable() && !item.type.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.download(item.uri);
									return true;
								}
								intent = new Intent("com.zalvador.newsongs.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zalvador.newsongs.extra.FROM_URI", item.uri);
								intent.putExtra("com.zalvador.newsongs.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
						break groups;
					}
					case 13: {
						// Cancel a queued or running download
						if (playlist != null && audioCacheService != null) {
							final AudioItem item = playlist.getItem(listIndex);
							if (item != null) {
								final String uri = item.uri;
								if (audioCacheService.currentCache != null && uri != null && uri.length() > 0) {
									final CacheItem.Status status = audioCacheService.currentCache.getStatus(uri);
									// The cancel request goes to FileDownloader with the URI, the
									// current time and the open cache file name.
									if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
										final Intent cancelIntent = new Intent(
												"com.zalvador.newsongs.FileDownloader.action.CANCEL",
												null, audioCacheService.getApplicationContext(), FileDownloader.class);
										cancelIntent.putExtra("com.zalvador.newsongs.extra.FROM_URI", uri);
										cancelIntent.putExtra("com.zalvador.newsongs.extra.TIMESTAMP",
												System.currentTimeMillis());
										cancelIntent.putExtra("com.zalvador.newsongs.extra.AUDIO_CACHE_FILENAME",
												audioCacheService.currentFile);
										audioCacheService.startService(cancelIntent);
										return true;
									}
								}
							}
						}
						break groups;
					}
					// Groups 14 and 15 both play the chosen track.
					case 14:
					case 15: {
						playTrack(listIndex);
						break;
					}
					case 16: {
						// Pause
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(listIndex)) {
							audioService.errorCount = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass()));
							return true;
						}
						break groups;
					}
					case 17: {
						// Stop
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(listIndex)) {
							audioService.errorCount = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getStopAction(), null, this,
									audioService.getClass()));
							return true;
						}
						break groups;
					}
					case 18: {
						// Restart from the beginning
						if (audioService != null && playlist != null) {
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
								audioService.errorCount = 0;
								audioService.setAutoStart(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(listIndex), 0);
								}
								changed = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(listIndex), 0);
								changed = true;
							}
							if (changed) {
								final RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break groups;
					}
					case 19: {
						// Delete from cache
						if (playlist != null) {
							// Deleting uses the bound cache service when present, otherwise a
							// DELETE intent to it.
							final AudioItem item = playlist.getItem(listIndex);
							if (item != null) {
								if (audioCacheService != null) {
									audioCacheService.delete(item.uri);
									return true;
								}
								intent = new Intent("com.zalvador.newsongs.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zalvador.newsongs.extra.FROM_URI", item.uri);
								startService(intent);
								return true;
							}
						}
						break groups;
					}
					default: {
						return super.onContextItemSelected(menuItem);
					}
					}
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
				}
			} else if (playlist != null) {
				// Track info
				final AudioItem item = playlist.getItem(listIndex);
				if (item != null) {
					pendingItem = item;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio547323_activity_title);
		// The controls layout is inflated into the stub; setInflatedId(-1) leaves the inflated
		// root with the id from its own layout, and a failed inflate hides the stub.
		final ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The layout must contain R.id.recycler, since the list is used elsewhere without checking
		// for null.
		this.recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(this.layoutManager);
		// activityIndex stays -1 when the class name is not in the array.
		if (activityIndex == -1) {
			// Search activity_000_classes array for the current class name.
			final String[] nameArray = this.getResources().getStringArray(
					 R.array.activity_000_classes);
			final String className = this.getClass().getName();
			int index = -1;
			// Array entries are class names relative to the package. For example "Audio547323"
			// matches com.zalvador.newsongs.Audio547323.
			final String prefix = this.getPackageName() + '.';
			for (int i = 0, n = nameArray.length; i < n; i++) {
				if (className.equals(prefix + nameArray[i])) {
					index = i;
					break;
				}
			}
			activityIndex = index;
		}
		boolean trackInfoRequested;
		// Restores dialog, title and menu state; a restored pendingItem counts as a track info
		// request even when the dialog flag was false.
		if (savedInstanceState != null) {
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoRequested = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoRequested = false;
		}
		final Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent has no AutoPlayTrack extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		pendingAutoPlay = false;
		// If the manager is already expanding, no new load is started; the result reaches the new
		// receiver, and the refresh flags come from the saved state or are recomputed on a fresh
		// start.
		if (!Audio547323_PlaylistManager.isExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				// The limit is a day, or 0 while the track info dialog is showing or being restored.
				needRefreshAction = true;
				// Read playlist from storage
				loadPlaylist(!showingTrackInfo && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Build standard playlist.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A playlist that is not expandable is built directly from the resources, marked
				// EXPANDED, and shown at once without the manager.
				expander.playlistId = "Audio547323/playlist_989629_850642_547323";
				expander.state = Playlist.PlaylistExpander.ExpanderState.EXPANDED;
				final Resources resources = getResources();
				expander.setTracks(
						resources.getStringArray(R.array.Audio547323_track_files),
						resources.getStringArray(R.array.Audio547323_track_titles),
						resources.getStringArray(R.array.Audio547323_track_descriptions),
						resources.getStringArray(R.array.Audio547323_track_types));
				expander.creationMode = Playlist.CreationMode.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
			if (Audio547323_PlaylistManager.isLoading(this)) {
				showRefreshAction();
			}
		}
		/* volume controls adjust music volume when playing */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this,
				findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Colors come from the toolbar theme for now; onToolbarSwatchReady may apply palette
		// colors later.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Managed dialogs: 2 is track info and 3 is the progress shown while fetching;
		// onPrepareDialog fills both each time they are shown.
		switch (id) {
		case 2: { // Track information
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog,
								final int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		}
		case 3: { // Getting track information
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					// Cancel background task, if running.
					if (activeTask != null) {
						// Cancelling the progress dialog stops a running fetch and removes the
						// dialog so it is built afresh next time.
						activeTask.cancel(true);
						activeTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		default: {
			return super.onCreateDialog(id);
		}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Add share icon
		if (shareActionEnabled) {
			final MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Add refresh icon
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this,
				findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels any track info fetch; audioService is cleared only here, which lets onStop
		// unbind while keeping the reference.
		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// This entry only reports that there is no current track.
			case R.id.goto_current_track: {
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The list position is saved before expanding so refreshList can scroll back to
				// it.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.share: { // Share action icon and overflow menu
				String text = "";
				// Prefers the service's now-playing text when it is prepared; otherwise the text
				// is built from the playlist's current item. A remote stream gets its URI appended
				// after a space.
				if (audioService != null && audioService.isPrepared()) {
					// Share current item
					final String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem streamItem = audioService.getCurrentItem();
					if (streamItem != null && streamItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + streamItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				final String sharedText = text.length() == 0
						? getString(R.string.listening_to,
						Android.getActivityTitle(this, activityIndex))
						: text;
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			// Stop goes to the service when one is set; the item counts as handled either way.
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved whenever the activity leaves the foreground.
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Fill the rows of the track info dialog from the trackInfo fields.
	 */
	void updateTrackInfoViews() {
		// Works only while the dialog is flagged as showing and has been inflated. Artist, album,
		// year, stream info and description each show heading, line and text together, or hide all
		// three when the value is null or empty.
		if (showingTrackInfo && trackInfoView != null) {
			TextView textView = trackInfoView.findViewById(
					R.id.title_text);
			if (textView != null) {
				// An empty title falls back to track_has_no_title.
				String title = trackInfoTitle;
				if (title == null || title.length() <= 0) {
					title = getString(R.string.track_has_no_title);
				}
				textView.setText(title);
			}
			// Artist
			final View artistHeading = trackInfoView.findViewById(
					R.id.artist_heading);
			final View artistLine = trackInfoView.findViewById(
					R.id.artist_line);
			textView = trackInfoView.findViewById(
					R.id.artist_text);
			final String artist = trackInfoArtist;
			if (artist == null || artist.length() <= 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(artist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			// Album
			final View albumHeading = trackInfoView.findViewById(
					R.id.album_heading);
			final View albumLine = trackInfoView.findViewById(
					R.id.album_line);
			textView = trackInfoView.findViewById(
					R.id.album_text);
			final String album = trackInfoAlbum;
			if (album == null || album.length() <= 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(album);
					textView.setVisibility(View.VISIBLE);
				}
			}
			// Year
			final View yearHeading = trackInfoView.findViewById(
					R.id.year_heading);
			final View yearLine = trackInfoView.findViewById(
					R.id.year_line);
			textView = trackInfoView.findViewById(
					R.id.year_text);
			final String year = trackInfoYear;
			if (year == null || year.length() <= 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(year);
					textView.setVisibility(View.VISIBLE);
				}
			}
			// Shoutcast information
			final View shoutcastHeading = trackInfoView.findViewById(
					R.id.shoutcast_heading);
			final View shoutcastLine = trackInfoView.findViewById(
					R.id.shoutcast_line);
			textView = trackInfoView.findViewById(
					R.id.shoutcast_text);
			final String shoutcast = trackInfoShoutcast;
			if (shoutcast == null || shoutcast.length() <= 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(shoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			// Description
			final View descriptionHeading = trackInfoView.findViewById(
					R.id.description_heading);
			final View descriptionLine = trackInfoView.findViewById(
					R.id.description_line);
			textView = trackInfoView.findViewById(
					R.id.description_text);
			final String description = trackInfoDescription;
			if (description == null || description.length() <= 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(description);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView =
							trackInfoView.findViewById(
									R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after layout, when the description has
						// its height and the saved offset can apply.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Clear the pending track info request.
	 */
	void resetLoadingState() {
		// Drops the fetch and its item without touching the dialogs.
		activeTask = null;
		pendingItem = null;
	}

	/**
	 * Open the next track info at the top.
	 */
	void refreshTrackInfo() {
		// The next track info opens at the top.
		trackInfoScrollY = 0;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is refilled from the fields; dialog 3 starts a fetch that suits the kind of
		// item.
		if (id == 2) { // Track information
			updateTrackInfoViews();
		} else if (id == 3) { // Getting track information
			final AudioItem item = this.pendingItem;
			if (item != null) {
				// For a live stream its page is fetched for the stream status, unless the URI
				// equals lastBadHtml, in which case empty metadata is shown at once.
				if (item.type.isLive()) {
					if (isNewHtml(item.uri)) {
						// Live audio stream; get the stream status
						final HtmlFetchTask task = new HtmlFetchTask(new StreamInfoCallback(this, item));
						activeTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				// Assets are opened from the playlist folder inside the app's assets; folder music
				// and URI a.mp3 give music/a.mp3, and an empty folder uses the URI alone. When
				// opening fails, TrackInfoFallback is posted instead.
				if (item.isAsset()) {
					final AssetTrackFetchTask task = new AssetTrackFetchTask(new TrackDetailsCallback(this, item));
					activeTask = task;
					try {
						final String uri = item.uri;
						final String libraryFolder = playlist.folder;
						final String location = libraryFolder != null && !"".equals(libraryFolder)
								? libraryFolder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(location)});
						return;
					} catch (final IOException e) {
						e.printStackTrace();
						activeTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new TrackInfoFallback(this, item));
						}
						return;
					}
				}
				// Other items are fetched by URI, with TrackInfoFailure receiving any failure.
				final TrackFetchTask task = new TrackFetchTask(new TrackDetailsCallback(this, item), new TrackInfoFailure(this));
				activeTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no item to fetch, the progress dialog is removed in a posted runnable after
			// preparation finishes.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Each time the menu opens, the submenu entries matching the saved modes are checked.
		final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			final SubMenu submenu = shuffleModeMenuItem.getSubMenu();
			if (submenu != null) {
				int itemId;
				final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				final MenuItem item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			final SubMenu submenu = repeatModeMenuItem.getSubMenu();
			if (submenu != null) {
				int itemId;
				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case OFF: // Fall through
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				final MenuItem item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions,
			final int[] grantResults) {
		// Codes 1 to 3 come from requestSoundPermission, and the track index comes from
		// pendingPermissionTrack; an empty grantResults array, as with an interrupted request,
		// sets nothing.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode,
						permissions,
						grantResults);
				break;
			}
		}
		// Always clear pending permission, so can't re-run inadvertently.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are reloaded when the activity comes back.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			final PlaylistStatus status = Audio547323_PlaylistManager.getStatus(this);
			// EXPANDED expands the list again. SAVED reloads it with a one-day maximum age.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves everything onCreate restores; the scroll offset is read from the live dialog view
		// only while the dialog is showing.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is reread each time the activity becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to the audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent serviceIntent = new Intent(
					"com.zalvador.newsongs.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.zalvador.newsongs.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Bind to the audio cache service
		if (!cacheBound) {
			bindService(new Intent("com.zalvador.newsongs.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}
		// Receivers are registered once per start and removed in onStop; the null checks prevent
		// registering the same kind twice.
		if (audioServiceReceiver == null) {
			final IntentFilter audioIntentFilter = new IntentFilter(
					"com.zalvador.newsongs.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.zalvador.newsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.zalvador.newsongs.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.zalvador.newsongs.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.zalvador.newsongs.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						audioIntentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter ringtoneIntentFilter = new IntentFilter(
					"com.zalvador.newsongs.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.zalvador.newsongs.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						ringtoneIntentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter playlistIntentFilter = new IntentFilter(
					"com.zalvador.newsongs.Audio547323.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.zalvador.newsongs.Audio547323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.zalvador.newsongs.Audio547323.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.zalvador.newsongs.Audio547323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			// ERROR could be during save, load or expand
			playlistIntentFilter.addAction("com.zalvador.newsongs.Audio547323.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						playlistIntentFilter);
			}
		}
		// Controls update at once and again when the service connects.
		updateControls();
	}

	/**
	 * Called when activity is no longer visible to user.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving it.
		if (playlistExpandable && !Audio547323_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// Cancels the cache sync before the cache service is unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The audioService reference itself is kept until onDestroy.
		// A binding still waiting for its connection is ended too.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views are looked up again when the activity is started.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * @param swatch
	 *            integer color from palette swatch to use as background
	 * @param accentSwatch
	 *            integer color of accent swatch
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatch, final int accentSwatch) {
		// -1 means no background swatch; the accent swatch still goes to applyToolbarTheme, where
		// -1 selects the theme-derived accent.
		if (swatch != -1) {
			this.swatchColor = swatch;
			final LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarTheme(accentSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receiver for broadcasts sent by {@link SetRingtoneService}.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context,
				final Intent intent) {
			final String action = intent.getAction();
			if (!"com.zalvador.newsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zalvador.newsongs.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receiver for broadcasts sent by {@link Audio547323_PlaylistManager}.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// The local flag is computed before the playlist is replaced: false with no service or
			// when the service holds a different playlist; a service with no playlist counts as
			// playing this one.
			boolean isPlayingCurrentPlaylist = true;
			if ("com.zalvador.newsongs.Audio547323.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					isPlayingCurrentPlaylist = false;
				}
				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The manager's current playlist becomes the activity's, the saved modes override
				// the loaded ones, and it is then synced with the service, shown and saved.
				final Playlist sharedPlaylist = Audio547323_PlaylistManager.getCurrentPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					// When the service was on the old version of this playlist, it gets the new
					// object directly.
					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateControls();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						startNowPlayingBlink();
					}
				}
				return;
			}
			// A missing or unusable playlist file falls back to expanding from the resources.
			if ("com.zalvador.newsongs.Audio547323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Handled like a load, except that the playlist is not saved again here and the
			// refresh progress is hidden.
			if ("com.zalvador.newsongs.Audio547323.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					isPlayingCurrentPlaylist = false;
				}
				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				final Playlist sharedPlaylist = Audio547323_PlaylistManager.getCurrentPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				hideRefreshAction();
				return;
			}
			// Only ERROR broadcasts with a STATUS extra are inspected; ERROR_EXPANDING hides the
			// refresh progress and other statuses change nothing.
			if (!"com.zalvador.newsongs.Audio547323.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.zalvador.newsongs.Audio547323.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent
						.getStringExtra("com.zalvador.newsongs.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Hide the refresh progress shown while expanding
							hideRefreshAction();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Receiver for broadcasts sent by {@link AudioCacheService}.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Receiver for broadcasts sent by {@link AudioService}.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Broadcasts about another playlist are ignored entirely.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.zalvador.newsongs.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent
						.getStringExtra("com.zalvador.newsongs.extra.STATE");
				// The STATE extra must hold a State constant name; valueOf throws otherwise.
				switch (AudioService.State.valueOf(stateString)) {
					// A track being prepared shows the pause button, its title, a stopped blink
					// and a zeroed bar and time.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetNowPlayingBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					// A stopped player blanks a real track title; updateControls then sets
					// no_track because the service reports stopped.
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetNowPlayingBlink();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						updateControls();
						break;
					}
					case Playing: {
						updateControls();
						updatePlayPauseButtons(true);
						resetNowPlayingBlink();
						break;
					}
					// Paused shows the play button and makes the time text blink.
					case Paused: {
						updatePlayPauseButtons(false);
						startNowPlayingBlink();
						break;
					}
					default:
						break;
				}
				// Rows are redrawn after any state change.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Sets the bar and time text from the SEEK_POSITION extra, defaulting to 0.
			if ("com.zalvador.newsongs.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int currentTime = intent.getIntExtra(
							"com.zalvador.newsongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentTime);
					setCurrentTime(TimeFormatter.format(currentTime));
				}
				return;
			}
			// Empty or missing text shows no_track; nonempty text is blanked while the service is
			// stopped and a title other than no_track is shown.
			if ("com.zalvador.newsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.zalvador.newsongs.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.State.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// TRACK_CHANGED changes nothing here; ERROR shows its message as the title when it has
			// one.
			if (!"com.zalvador.newsongs.broadcast.TRACK_CHANGED".equals(action)
					&& "com.zalvador.newsongs.broadcast.ERROR".equals(action)) {
				final String errorText = intent
						.getStringExtra("com.zalvador.newsongs.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Task to bring the cache item states in line with the playlist and the player.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Activity to use in the task.
		 */
		Audio547323 activity;

		/**
		 * @return Boolean true if data was changed in the list; false otherwise.
		 */
		@Override
		protected final Object doInBackground(final Object[] params) {
			// Runs in the background but reads activity fields and calls the cache service
			// directly.
			final Playlist currentPlaylist = activity.playlist;
			boolean dataChanged = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				final String state = Environment.getExternalStorageState();
				boolean externalStorage;
				// Read-only storage still counts as available, since only whether the cached file
				// exists matters.
				if (!Environment.MEDIA_MOUNTED.equals(state) &&
						!Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					externalStorage = false;
				} else {
					externalStorage = true;
				}
				final boolean networkAllowed = NetworkChecker.isConnected();
				if (activity.audioService != null) {
					final boolean playlistPlaying =
							activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem audioItem;
					if (playlistPlaying) {
						audioItem = activity.audioService.getCurrentItem();
					} else {
						audioItem = AudioItem.empty();
					}
					final int n = activity.playlist.size();
					dataChanged = false;
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < n && !isCancelled(); i++) {
						final AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							final String uri = playlistItem.uri;
							// Compare normalized URIs; the items themselves may differ.
							boolean isAudioItem;
							// Matches by normalized, case-insensitive URI, so differently written
							// URIs of the same file count as the playing item.
							if (audioItem != null && playlistItem.uri != null && audioItem.uri != null) {
								isAudioItem = AudioItem.normalizeUri(playlistItem.uri)
										.equalsIgnoreCase(AudioItem.normalizeUri(audioItem.uri));
							} else {
								isAudioItem = false;
							}
							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Pinned items lose the pin when storage is unavailable or the
								// file is missing; downloaded unpinned items are pinned if the
								// file exists and reset to NONE otherwise.
								if (cacheItem.pinned) {
									// Unpin items whose file no longer exists
									if (!(externalStorage && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setPinned(uri, false);
										dataChanged = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (externalStorage && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									dataChanged = true;
								}
								final CacheItem.Status status = cacheItem.status;
								// Queued downloads are restarted when the network is connected;
								// items still marked playing or streaming that are not the current
								// item are set to STOPPED.
								if (networkAllowed && status == CacheItem.Status.QUEUED) {
									// Restart a queued download
									if (playlistItem.isCacheable() && !playlistItem.type.isLive()) {
										activity.audioCacheService.download(playlistItem.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING ||
										status == CacheItem.Status.STREAMING) &&
										(!playlistPlaying || !isAudioItem)) {
									// Item is marked as playing but is not the current item
									activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									dataChanged = true;
								}
							}
							// The current item's status follows the player: streaming, playing or
							// paused; in any other player state it is left alone.
							if (playlistPlaying && isAudioItem) {
								// Set status using the player status
								final CacheItem.Status newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.Status.STREAMING;
									} else {
										newStatus = CacheItem.Status.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.Status.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newStatus);
								dataChanged = true;
							}
						}
					}
				} else {
					// Service is not available
					final int n = activity.playlist.size();
					// Without a service only the pin and downloaded checks run, and dataChanged is
					// set for every cached item not skipped by continue.
					dataChanged = false;
					for (int i = 0; i < n && !isCancelled(); i++) {
						final AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							final String uri = playlistItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (externalStorage && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setPinned(uri, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (externalStorage && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								dataChanged = true;
							}
						}
					}
				}
			}
			// Boxed for the untyped AsyncTask; true means some cache state changed.
			return new Boolean(dataChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Notify the list of any changes.
		 */
		@Override
		protected final void onPostExecute(final Object aBoolean) {
			final Boolean dataChanged = (Boolean) aBoolean;
			// A cancelled task or a missing list skips the redraw.
			if (!isCancelled() && dataChanged && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

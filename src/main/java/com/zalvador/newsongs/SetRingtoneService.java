/*
 * Handles one request at a time on the IntentService worker thread. It checks the track and sound
 * type, builds a file name from the title, and streams the track from the app's assets or over
 * HTTP. From Android 10 on it stores the track as a pending media store entry; on earlier versions
 * it writes a file in the public folder and adds a media store row. It then makes the stored sound
 * the system default of that type and reads the setting back. Any failure removes what was stored
 * and sends one ERROR broadcast; success sends RINGTONE_SET.
 */
package com.zalvador.newsongs;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Saves a track as the ringtone, notification sound or alarm sound: copies it to the public folder
 * of that kind of sound, adds it to the media store as that kind of sound and makes it the default.
 * Reports with the RINGTONE_SET or the ERROR (with ERROR_MESSAGE) local broadcast.
 */
public class SetRingtoneService extends IntentService {
	static final String EXTRA_AUDIO_ITEM = "com.zalvador.newsongs.SetRingtoneService.AUDIO_ITEM";
	/**
	 * Asset folder that a local track's uri is resolved under; remote tracks ignore it.
	 */
	static final String EXTRA_AUDIO_FOLDER = "com.zalvador.newsongs.SetRingtoneService.AUDIO_FOLDER";
	/**
	 * Takes RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; a missing extra reads
	 * as -1, which getDirectoryType refuses.
	 */
	static final String EXTRA_RINGTONE_TYPE = "com.zalvador.newsongs.SetRingtoneService.RINGTONE_TYPE";
	static final String EXTRA_ERROR_MESSAGE = "com.zalvador.newsongs.SetRingtoneService.ERROR_MESSAGE";
	static final String ACTION_RINGTONE_SET = "com.zalvador.newsongs.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "com.zalvador.newsongs.SetRingtoneService.ERROR";

	/**
	 * Applied separately to connecting and to each read of a remote track.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// For a null intent every value falls back to null or -1, so the single check below
		// refuses it.
		final AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
		final int type = intent != null ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1) : -1;
		final String directoryType = getDirectoryType(type);
		if (item == null || item.uri == null || item.uri.length() == 0 || directoryType == null) {
			sendError("Nothing to set");
			return;
		}
		// Example: uri ".../tracks/Night Song.MP3" with title "Night: Song" gives extension "mp3"
		// and name "Night_ Song.mp3". A file name whose only dot is its first character, such as
		// ".ogg", gets no extension because dot must be above 0.
		final String segment = Uri.parse(item.uri).getLastPathSegment();
		final String fileName = segment != null ? segment : "";
		final int dot = fileName.lastIndexOf('.');
		final String extension = dot > 0 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
		String title = sanitize(item.title != null ? item.title : "");
		// When the title sanitizes to nothing, the file name without its extension is used
		// instead.
		if (title.length() == 0) {
			title = sanitize(dot > 0 ? fileName.substring(0, dot) : fileName);
		}
		final String name = extension.length() > 0 ? title + "." + extension : title;
		// Null for an unknown or empty extension; each save path below handles that case
		// differently.
		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		File file = null;
		final Uri soundUri;
		try {
			// intent is non-null here, because item can only be non-null when there was an intent.
			final InputStream in = openTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER));
			try {
				// From Android 10 on, the public folder is written through the media store rather
				// than through a File path.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					soundUri = saveToMediaStore(in, directoryType, name, title, mimeType, type);
				} else {
					file = new File(Environment.getExternalStoragePublicDirectory(directoryType), name);
					soundUri = saveToFolder(in, file, title, mimeType, type);
				}
			} finally {
				// copy closes only the output, so the input (asset or HTTP stream) is closed here
				// whether or not saving succeeded.
				in.close();
			}
		} catch (final IOException | RuntimeException e) {
			// Both save helpers have already removed their partial file or entry, so only the
			// report is left to do.
			sendError("Could not save " + item.uri + ": " + e.getMessage());
			return;
		}
		String failure = null;
		try {
			// Writes the system setting; the read-back below compares against this uri.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
			// Newer systems ignore, with only a log line, a sound whose type they cannot read.
			if (!soundUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
				failure = "The system did not take the sound";
			}
		} catch (final RuntimeException e) {
			failure = "Could not set the sound: " + e.getMessage();
		}
		// Undo the save so that a sound the system refused does not stay behind; file is only set
		// on the path before Android 10.
		if (failure != null) {
			deleteQuietly(soundUri);
			if (file != null) {
				file.delete();
			}
			sendError(failure);
			return;
		}
		// Sent only after the setting has read back as the new uri.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_RINGTONE_SET));
	}

	/**
	 * @return the public folder for the RingtoneManager sound type, null for an unknown type
	 */
	private static String getDirectoryType(final int type) {
		// Any value other than the three RingtoneManager types yields null, which onHandleIntent
		// reports as nothing to set.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return null;
		}
	}

	/**
	 * Replace the characters a file name cannot hold, and drop leading dots (hidden files).
	 */
	private static String sanitize(final String name) {
		// Example: "..My/Song?" becomes "..My_Song_" and then "My_Song_" once the leading dots are
		// dropped. A title made only of dots and spaces becomes empty.
		return name.replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", "_").replaceFirst("^[\\s.]+", "").trim();
	}

	/**
	 * Open the asset (under the playlist folder) or the remote file.
	 */
	private InputStream openTrack(final AudioItem item, final String folder) throws IOException {
		// Local tracks are asset paths; a null or empty folder means the uri is taken from the
		// asset root.
		if (!item.isRemote()) {
			return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
		}
		final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		final int status = connection.getResponseCode();
		// Anything outside 2xx is refused before the body is read, and the connection is released
		// because no stream will be handed back.
		if (status < 200 || status >= 300) {
			connection.disconnect();
			throw new IOException("HTTP status " + status);
		}
		// The caller owns this stream and closes it.
		return connection.getInputStream();
	}

	/**
	 * Copy the track into the folder and add the file to the media store (before Android 10).
	 * The file is removed again when that fails.
	 */
	private Uri saveToFolder(final InputStream in, final File file, final String title,
			final String mimeType, final int type) throws IOException {
		// The result of mkdirs is not checked; if the folder is still missing, the
		// FileOutputStream below throws and the finally block cleans up.
		file.getParentFile().mkdirs();
		final String path = file.getAbsolutePath();
		final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		// An earlier entry for the same file gives way to the new one.
		deleteEntries(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		Uri uri = null;
		try {
			// copy closes the FileOutputStream even when reading fails.
			copy(in, new FileOutputStream(file));
			final ContentValues values = getSoundValues(title, type);
			values.put(MediaStore.MediaColumns.DATA, path);
			// Falls back to a generic audio type when the extension gave none.
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			uri = getContentResolver().insert(contentUri, values);
			if (uri == null) {
				throw new IOException("The media store did not take " + file);
			}
			return uri;
		} finally {
			// uri is still null after any failure of copy or insert, so the half-written or
			// unregistered file is removed; on success the file is kept.
			if (uri == null) {
				file.delete();
			}
		}
	}

	/**
	 * Add a pending media store entry in the folder, write the track into it and publish it
	 * (Android 10 and later). The entry is removed again when that fails.
	 */
	@TargetApi(Build.VERSION_CODES.Q)
	private Uri saveToMediaStore(final InputStream in, final String directoryType,
			final String name, final String title, final String mimeType, final int type)
			throws IOException {
		final ContentResolver resolver = getContentResolver();
		final Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Example: DIRECTORY_RINGTONES gives "Ringtones/". The same string is used both in the
		// duplicate query and in the insert.
		final String relativePath = directoryType + "/";
		// An earlier entry of this app with the same name gives way to the new one.
		deleteEntries(collection, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
				+ MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{name, relativePath});
		final ContentValues values = getSoundValues(title, type);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
		if (mimeType != null) {
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		// While the entry is pending it is hidden from other apps, so no one sees a partly written
		// file.
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		final Uri uri = resolver.insert(collection, values);
		// Nothing has been created yet, so this failure needs no cleanup.
		if (uri == null) {
			throw new IOException("The media store did not take " + name);
		}
		try {
			final OutputStream out = resolver.openOutputStream(uri);
			if (out == null) {
				throw new IOException("Cannot write " + uri);
			}
			copy(in, out);
			final ContentValues published = new ContentValues();
			published.put(MediaStore.MediaColumns.IS_PENDING, 0);
			// Clearing the pending flag publishes the entry; the default is only set after this
			// returns.
			resolver.update(uri, published, null, null);
			return uri;
		} catch (final IOException | RuntimeException e) {
			// The entry, and whatever was written into it, is removed before the failure reaches
			// onHandleIntent's error report.
			deleteQuietly(uri);
			throw e;
		}
	}

	/**
	 * @return the title and the kind-of-sound flags: only the given type's flag is set
	 */
	private static ContentValues getSoundValues(final String title, final int type) {
		// Example: TYPE_ALARM gives IS_ALARM true and the other three flags, IS_MUSIC included,
		// false.
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return values;
	}

	/**
	 * Copy the stream into the output and close the output.
	 */
	private static void copy(final InputStream in, final OutputStream out) throws IOException {
		try {
			// Reads 8 KiB at a time until end of stream; a read or write failure still closes out
			// in the finally block, while in stays open for the caller.
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Delete the entries of the collection that match; entries this app may not delete stay.
	 */
	private void deleteEntries(final Uri collection, final String selection, final String[] selectionArgs) {
		Cursor rows = null;
		try {
			// Only the id column is read; each match is deleted through its own item uri.
			rows = getContentResolver().query(collection, new String[]{BaseColumns._ID}, selection, selectionArgs, null);
			while (rows != null && rows.moveToNext()) {
				// Rows are deleted one at a time, so a refused row does not stop the remaining
				// ones.
				deleteQuietly(ContentUris.withAppendedId(collection, rows.getLong(0)));
			}
		} catch (final RuntimeException e) {
			// None to replace, or not readable.
		} finally {
			if (rows != null) {
				rows.close();
			}
		}
	}

	/**
	 * Used both to replace old entries and to roll back new ones; a failing delete is ignored so
	 * that cleanup cannot replace the error being reported.
	 */
	private void deleteQuietly(final Uri uri) {
		try {
			getContentResolver().delete(uri, null, null);
		} catch (final RuntimeException e) {
			// Not ours to delete, or already gone.
		}
	}

	/**
	 * Every failure path calls this once and then returns, so each request yields exactly one
	 * broadcast.
	 */
	private void sendError(final String message) {
		final Intent intent = new Intent(ACTION_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}

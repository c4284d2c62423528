package com.zalvador.newsongs;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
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
 */
public class SetRingtoneService extends IntentService {
	static final String EXTRA_AUDIO_ITEM = "com.zalvador.newsongs.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.zalvador.newsongs.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.zalvador.newsongs.SetRingtoneService.RINGTONE_TYPE";
	static final String EXTRA_URI = "com.zalvador.newsongs.SetRingtoneService.URI";
	static final String EXTRA_ERROR_MESSAGE = "com.zalvador.newsongs.SetRingtoneService.ERROR_MESSAGE";
	static final String ACTION_RINGTONE_SET = "com.zalvador.newsongs.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "com.zalvador.newsongs.SetRingtoneService.ERROR";

	private static final int TIMEOUT_MILLIS = 15000;
	private static final int MAX_NAME_LENGTH = 100;

	/**
	 * An opened track and the MIME type its source names (null when unknown).
	 */
	private static final class TrackSource {
		final InputStream stream;
		final String mimeType;

		TrackSource(final InputStream stream, final String mimeType) {
			this.stream = stream;
			this.mimeType = mimeType;
		}
	}

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
		final String directoryType = getDirectoryType(type);
		if (item == null || item.uri == null || item.uri.length() == 0) {
			sendError("No track to set");
			return;
		}
		if (directoryType == null) {
			sendError("Unknown sound type " + type);
			return;
		}
		final String extension = getExtension(getLastSegment(item.uri));
		final String name = getFileName(item, extension);
		final String title = item.title != null && item.title.trim().length() > 0
				? item.title.trim() : getBaseName(name);
		final TrackSource source;
		try {
			source = openTrack(item, folder);
		} catch (final IOException e) {
			sendError("Could not read " + item.uri + ": " + e.getMessage());
			return;
		}
		String mimeType = extension.length() > 0
				? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US))
				: null;
		if (mimeType == null) {
			mimeType = source.mimeType;
		}
		File file = null;
		final Uri soundUri;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				soundUri = saveToMediaStore(source, directoryType, name, title, mimeType, type);
			} else {
				file = new File(Environment.getExternalStoragePublicDirectory(directoryType), name);
				soundUri = saveToFolder(source, file, title, mimeType, type);
			}
		} catch (final IOException | RuntimeException e) {
			sendError("Could not save " + name + ": " + e.getMessage());
			return;
		} finally {
			closeQuietly(source.stream);
		}
		String failure;
		try {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
			// Newer systems ignore, with only a log line, a sound whose type they cannot read.
			failure = soundUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))
					? null : "The system did not take the sound";
		} catch (final RuntimeException e) {
			failure = "Could not set the sound: " + e.getMessage();
		}
		if (failure != null) {
			deleteQuietly(soundUri, null, null);
			if (file != null) {
				file.delete();
			}
			sendError(failure);
			return;
		}
		final Intent result = new Intent(ACTION_RINGTONE_SET);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_RINGTONE_TYPE, type);
		result.putExtra(EXTRA_URI, soundUri.toString());
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * @return the public folder for the RingtoneManager sound type, null for an unknown type
	 */
	private static String getDirectoryType(final int type) {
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
	 * Open the asset (under the playlist folder) or the remote file.
	 */
	private TrackSource openTrack(final AudioItem item, final String folder) throws IOException {
		if (!item.isRemote()) {
			return new TrackSource(getAssets().open(folder == null || folder.length() == 0
					? item.uri : folder + "/" + item.uri), null);
		}
		final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		try {
			final int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP status " + status);
			}
			String contentType = connection.getContentType();
			if (contentType != null) {
				contentType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (contentType.startsWith("text/")) {
					throw new IOException("Not an audio file (" + contentType + ")");
				}
			}
			return new TrackSource(connection.getInputStream(),
					contentType != null && contentType.startsWith("audio/") ? contentType : null);
		} catch (final IOException e) {
			connection.disconnect();
			throw e;
		}
	}

	/**
	 * Copy the track into the folder and add the file to the media store (before Android 10).
	 * The file is removed again when that fails.
	 */
	private Uri saveToFolder(final TrackSource source, final File file, final String title,
			final String mimeType, final int type) throws IOException {
		final File directory = file.getParentFile();
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Cannot create the folder " + directory);
		}
		final String path = file.getAbsolutePath();
		final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		final File partFile = new File(directory, file.getName() + ".part");
		try {
			copy(source.stream, new FileOutputStream(partFile));
			if (file.exists() && !file.delete() || !partFile.renameTo(file)) {
				throw new IOException("Cannot write " + file);
			}
		} catch (final IOException e) {
			partFile.delete();
			throw e;
		}
		// An earlier entry for the same file gives way to the new one.
		deleteQuietly(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		final ContentValues values = getSoundValues(title, type);
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		Uri uri = null;
		try {
			uri = getContentResolver().insert(contentUri, values);
		} finally {
			if (uri == null) {
				file.delete();
			}
		}
		if (uri == null) {
			throw new IOException("The media store did not take " + file);
		}
		return uri;
	}

	/**
	 * Add a pending media store entry in the folder, write the track into it and publish it
	 * (Android 10 and later, where apps no longer write the shared folders by path). The entry
	 * is removed again when that fails.
	 */
	@TargetApi(Build.VERSION_CODES.Q)
	private Uri saveToMediaStore(final TrackSource source, final String directoryType,
			final String name, final String title, final String mimeType, final int type)
			throws IOException {
		final ContentResolver resolver = getContentResolver();
		final Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final String relativePath = directoryType + "/";
		// An earlier entry of this app with the same name gives way to the new one.
		deleteQuietly(collection, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
				+ MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{name, relativePath});
		final ContentValues values = getSoundValues(title, type);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
		if (mimeType != null) {
			// Otherwise the media store takes it from the name's extension.
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		final Uri uri = resolver.insert(collection, values);
		if (uri == null) {
			throw new IOException("The media store did not take " + name);
		}
		try {
			final OutputStream out = resolver.openOutputStream(uri);
			if (out == null) {
				throw new IOException("Cannot write " + uri);
			}
			copy(source.stream, out);
			final ContentValues published = new ContentValues();
			published.put(MediaStore.MediaColumns.IS_PENDING, 0);
			resolver.update(uri, published, null, null);
			return uri;
		} catch (final IOException | RuntimeException e) {
			deleteQuietly(uri, null, null);
			throw e;
		}
	}

	/**
	 * @return the title and the kind-of-sound flags: only the given type's flag is set
	 */
	private static ContentValues getSoundValues(final String title, final int type) {
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return values;
	}

	/**
	 * Copy the stream into the output and close the output.
	 */
	private static void copy(final InputStream in, final OutputStream out) throws IOException {
		try {
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}

	private static void closeQuietly(final InputStream in) {
		try {
			in.close();
		} catch (final IOException e) {
			// Fully read or abandoned already.
		}
	}

	/**
	 * Delete media store entries; entries this app may not delete stay.
	 */
	private void deleteQuietly(final Uri uri, final String selection, final String[] selectionArgs) {
		try {
			getContentResolver().delete(uri, selection, selectionArgs);
		} catch (final RuntimeException e) {
			// Not ours to delete, or already gone.
		}
	}

	private void sendError(final String message) {
		final Intent intent = new Intent(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * @return the uri's last path segment, without query or fragment
	 */
	static String getLastSegment(final String uri) {
		String path = uri;
		final int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		final int fragment = path.indexOf('#');
		if (fragment >= 0) {
			path = path.substring(0, fragment);
		}
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * @return the extension of a file name without the dot, "" when there is none
	 */
	static String getExtension(final String name) {
		final int dot = name.lastIndexOf('.');
		return dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1) : "";
	}

	private static String getBaseName(final String name) {
		final int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * Build the file name from the title (else the uri's last segment) with the uri's extension.
	 */
	static String getFileName(final AudioItem item, final String extension) {
		String base = item.title != null ? sanitize(item.title) : "";
		if (base.length() == 0) {
			base = sanitize(getBaseName(Uri.decode(getLastSegment(item.uri))));
		}
		if (base.length() == 0) {
			base = "sound";
		}
		if (base.length() > MAX_NAME_LENGTH) {
			base = base.substring(0, MAX_NAME_LENGTH).trim();
		}
		if (extension.length() == 0
				|| base.toLowerCase(Locale.US).endsWith("." + extension.toLowerCase(Locale.US))) {
			return base;
		}
		return base + "." + extension;
	}

	/**
	 * Replace the characters a file name cannot hold, and drop leading dots (hidden files).
	 */
	private static String sanitize(final String name) {
		final StringBuilder builder = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			final char c = name.charAt(i);
			builder.append(c < ' ' || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
		}
		String result = builder.toString().trim();
		while (result.startsWith(".")) {
			result = result.substring(1);
		}
		return result.trim();
	}
}

package com.zalvador.newsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * Saves a track as the ringtone, notification sound or alarm sound: copies it to the matching
 * public folder, adds it to the media store as that kind of sound and makes it the default.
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
		final File directory = Environment.getExternalStoragePublicDirectory(directoryType);
		if (directory == null || !directory.isDirectory() && !directory.mkdirs()) {
			sendError("Cannot create the folder " + directory);
			return;
		}
		final String extension = getExtension(getLastSegment(item.uri));
		final File file = new File(directory, getFileName(item, extension));
		final File partFile = new File(directory, file.getName() + ".part");
		String mimeType;
		try {
			mimeType = copyTrack(item, folder, partFile);
		} catch (final IOException e) {
			partFile.delete();
			sendError("Could not copy " + item.uri + ": " + e.getMessage());
			return;
		}
		if (file.exists() && !file.delete() || !partFile.renameTo(file)) {
			partFile.delete();
			sendError("Could not write " + file);
			return;
		}
		final String extensionType = extension.length() > 0
				? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US))
				: null;
		if (extensionType != null) {
			mimeType = extensionType;
		} else if (mimeType == null) {
			mimeType = "audio/*";
		}
		final Uri soundUri;
		try {
			soundUri = addToMediaStore(item, file, mimeType, type);
		} catch (final RuntimeException e) {
			file.delete();
			sendError("Could not add " + file + " to the media store: " + e.getMessage());
			return;
		}
		if (soundUri == null) {
			file.delete();
			sendError("Could not add " + file + " to the media store");
			return;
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
			removeFromMediaStore(soundUri);
			file.delete();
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
	 * Copy the asset or remote track to the file.
	 *
	 * @return the MIME type the server named for a remote audio file, else null
	 */
	private String copyTrack(final AudioItem item, final String folder, final File file)
			throws IOException {
		if (item.isRemote()) {
			final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
			try {
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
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
				copy(connection.getInputStream(), file);
				return contentType != null && contentType.startsWith("audio/") ? contentType : null;
			} finally {
				connection.disconnect();
			}
		}
		copy(getAssets().open(folder == null || folder.length() == 0
				? item.uri : folder + "/" + item.uri), file);
		return null;
	}

	/**
	 * Copy the stream to the file and close the stream.
	 */
	private static void copy(final InputStream in, final File file) throws IOException {
		try {
			final OutputStream out = new FileOutputStream(file);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Add the file to the media store as the given kind of sound, in place of an earlier entry
	 * for the same file.
	 *
	 * @return the new entry, null when the media store did not take it
	 */
	private Uri addToMediaStore(final AudioItem item, final File file, final String mimeType,
			final int type) {
		final String path = file.getAbsolutePath();
		final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		try {
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
					new String[]{path});
		} catch (final RuntimeException e) {
			// No earlier entry that may be removed; the insert decides.
		}
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.trim().length() > 0
				? item.title.trim() : getBaseName(file.getName()));
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return getContentResolver().insert(contentUri, values);
	}

	private void removeFromMediaStore(final Uri uri) {
		try {
			getContentResolver().delete(uri, null, null);
		} catch (final RuntimeException e) {
			// The entry stays; its file is deleted next.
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

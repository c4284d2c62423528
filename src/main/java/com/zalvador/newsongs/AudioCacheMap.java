/*
 * Holds the download state of remote tracks in a concurrent map from url to CacheItem, works out
 * the on-disk paths of cached audio files, and writes the map to a private app file and reads it
 * back. Setters create items on demand through obtain, so they never fail for an unknown url, and
 * readers return CacheItem.empty() instead of null. saveTo and loadFrom share FILE_LOCK, so one
 * service writing a file and another reading it never interleave. setPath deletes a replaced audio
 * file through a FileDeleteTask and reports the result through callback.
 */
package com.zalvador.newsongs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a CacheItem per url, the folder the downloaded files live in, and the file
 * format the saver, loader and updater services read and write. Safe to use from several threads.
 * <p>
 * File format (DataOutputStream, in app storage): int magic 0x4E534143 ("NSAC"), int version 1,
 * int item count, then per item: UTF url, UTF file name ("" when none), boolean pinned, UTF status
 * name, int progress. An unknown status name reads as NONE.
 */
public class AudioCacheMap {

  public interface MapCallback {
    /**
     * Called on the main thread after the map deleted a cached file it no longer refers to.
     *
     * @param file the url whose file it was
     * @param path the deleted file's path
     */
    void onFileDeleted(String file, String path, boolean success);
  }

  /**
   * A map that holds nothing; callers compare against it and never change it.
   */
  static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  private static final int FILE_MAGIC = 0x4e534143;
  /**
   * loadFrom refuses any file with a different version.
   */
  private static final int FILE_VERSION = 1;
  /**
   * Serialises reads and writes of cache files, which the saver and the updater may reach at once.
   */
  private static final Object FILE_LOCK = new Object();
  /**
   * A fixed encoding for hashing, so the same url gives the same file name whatever the platform
   * default is.
   */
  private static final Charset UTF_8 = Charset.forName("UTF-8");

  /**
   * Volatile, so a listener set on one thread is seen by services changing the map on another;
   * each is copied to a local before its null check so it cannot be cleared between the check and
   * the call.
   */
  volatile MapCallback callback;
  volatile StatusListener statusListener;

  /**
   * Keys are urls. The setters change items in place, and only mergeFrom replaces an item already
   * in the map.
   */
  private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

  public AudioCacheMap(MapCallback callback) {
    this.callback = callback;
  }

  public final boolean hasItem(String url) {
    return url != null && items.containsKey(url);
  }

  /**
   * True when the url's item is pinned or DOWNLOADED.
   */
  public final boolean isInCache(String url) {
    CacheItem item = (url != null) ? items.get(url) : null;
    return item != null && item.isCached();
  }

  /**
   * The map's own item, or a fresh CacheItem.empty() when the url has none.
   */
  public final CacheItem getItem(String url) {
    CacheItem item = (url != null) ? items.get(url) : null;
    // Changes made to the empty item returned for an unknown url do not reach the map, because
    // that item is not stored in items.
    return (item != null) ? item : CacheItem.empty();
  }

  public final CacheItem.Status getStatus(String url) {
    return getItem(url).status;
  }

  /**
   * Creates the item when needed and tells statusListener, if set, on the calling thread.
   */
  public final void setStatus(String url, CacheItem.Status status) {
    if (url == null || status == null) return;
    // Going through obtain lets setStatus work for a url never seen before: it inserts an item
    // first and then sets its status.
    obtain(url).status = status;
    StatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(url, status);
    }
  }

  public final void setPinned(String url, boolean pinned) {
    if (url == null) return;
    obtain(url).pinned = pinned;
  }

  public final void setProgress(String url, int progress) {
    if (url == null) return;
    obtain(url).progress = progress;
  }

  /**
   * A url key gives its item's file under getDirectory() ("" when the item has no file). A bare
   * file name that is not a key gives that name under getDirectory(); any other string gives "".
   */
  public final String getPath(String urlOrFileName) {
    if (urlOrFileName == null || urlOrFileName.length() == 0) return "";
    CacheItem item = items.get(urlOrFileName);
    String name;
    if (item != null) {
      name = item.fileName;
    } else if (urlOrFileName.indexOf('/') < 0 && urlOrFileName.indexOf('\\') < 0) {
      name = urlOrFileName;
    } else {
      name = "";
    }
    return (name != null && name.length() > 0) ? new File(getDirectory(), name).getPath() : "";
  }

  /**
   * Stores the bare name of path on the url's item. A different file the item named before is
   * deleted, if it exists, and reported to callback.
   */
  public final void setPath(final String url, String path) {
    if (url == null) return;
    // Only the last path component is stored, because getPath rebuilds the full path from
    // getDirectory(); e.g. "/sdcard/x/song.mp3" stores "song.mp3". A null path clears the name.
    String name = (path != null) ? new File(path).getName() : "";
    CacheItem item = obtain(url);
    String oldName = item.fileName;
    item.fileName = name;
    // The old file is deleted only when the name actually changes, so setting the same path twice
    // never deletes the file just recorded.
    if (oldName != null && oldName.length() > 0 && !oldName.equals(name)) {
      final String oldPath = new File(getDirectory(), oldName).getPath();
      if (new File(oldPath).exists()) {
        // The callback field is read when the delete reports, so the callback in effect at that
        // moment is the one told; url and oldPath are captured as they were at this call.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
          @Override
          public final void onDeleted(boolean deleted) {
            MapCallback mapCallback = callback;
            if (mapCallback != null) {
              mapCallback.onFileDeleted(url, oldPath, deleted);
            }
          }
        }).execute(oldPath);
      }
    }
  }

  /**
   * A path under getDirectory() named after the url's last path segment (kept to letters, digits,
   * '.', '-' and '_') plus the start of the url's SHA-1, e.g. "song-1f09a2c4b7e3.mp3". The same url
   * always gives the same path, different urls practically never do.
   */
  public final String createPath(String url) {
    String segment = (url != null) ? Uri.parse(url).getLastPathSegment() : null;
    String base = (segment != null) ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "";
    String extension = "";
    int dot = base.lastIndexOf('.');
    // A dot at index 0, or a tail longer than 8 characters, is not taken as an extension, e.g.
    // "file.verylongtail" (13 characters from the dot) stays whole in the base.
    if (dot > 0 && base.length() - dot <= 8) {
      extension = base.substring(dot);
      base = base.substring(0, dot);
    }
    // Leading dots and underscores are stripped, so the stored name never starts with a dot; e.g.
    // ".hidden" becomes "hidden".
    base = base.replaceAll("^[._]+", "");
    // Caps the base at 64 characters; the dash, hash and extension add at most 1 + 12 + 8 = 21
    // more.
    if (base.length() > 64) {
      base = base.substring(0, 64);
    }
    // For a null url, or a segment such as "__.mp3" that strips down to nothing, the base becomes
    // "audio", and the hash still tells such urls apart.
    if (base.length() == 0) {
      base = "audio";
    }
    return new File(getDirectory(), base + "-" + hashOf(url) + extension).getPath();
  }

  /**
   * The app's folder on external storage, Android/data/com.zalvador.newsongs/files/audio_cache,
   * the same folder Context.getExternalFilesDir("audio_cache") names, found without a context.
   */
  public final String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(),
                    "Android/data/com.zalvador.newsongs/files/audio_cache").getPath();
  }

  /**
   * Copies in the items of other that this map lacks. For a url both hold, other's item replaces
   * this one only when other's is pinned or DOWNLOADED and this one is neither.
   */
  public final void mergeFrom(AudioCacheMap other) {
    if (other == null || other == this) return;
    for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
      CacheItem mine = items.get(entry.getKey());
      CacheItem theirs = entry.getValue();
      // Example: if this map holds url A unpinned with status NONE and other holds A as
      // DOWNLOADED, this map's A is replaced by a copy of other's item; if both are cached, this
      // map's item is kept.
      if (mine == null || (!mine.isCached() && theirs.isCached())) {
        items.put(entry.getKey(), theirs.copy());
      }
    }
  }

  /**
   * Writes the map to the app file filename, through filename + ".part" so a failed write leaves
   * the old file whole.
   */
  final void saveTo(Context context, String filename) throws IOException {
    // The entries are copied before FILE_LOCK is taken, so the count written always equals the
    // number of entries written even if setters add urls during the write.
    List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet());
    synchronized (FILE_LOCK) {
      // Writing to a ".part" file and renaming it means a reader holding FILE_LOCK never sees a
      // half-written cache file.
      String partName = filename + ".part";
      File part = context.getFileStreamPath(partName);
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
          context.openFileOutput(partName, Context.MODE_PRIVATE)));
      try {
        try {
          out.writeInt(FILE_MAGIC);
          out.writeInt(FILE_VERSION);
          out.writeInt(entries.size());
          for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            String fileName = item.fileName;
            out.writeUTF(entry.getKey());
            out.writeUTF(fileName != null ? fileName : "");
            out.writeBoolean(item.pinned);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
          }
        } finally {
          // close flushes the buffer, so an error while flushing also lands in the catch below and
          // removes the part file.
          out.close();
        }
        // A false result from renameTo is turned into an IOException, so the part file is removed
        // and the caller sees the failure.
        if (!part.renameTo(context.getFileStreamPath(filename))) {
          throw new IOException("Unable to replace " + filename);
        }
      } catch (IOException e) {
        part.delete();
        throw e;
      }
    }
  }

  /**
   * Reads the app file filename into a new map with the given callback.
   *
   * @throws java.io.FileNotFoundException when there is no such file
   * @throws IOException when it cannot be read or is not a cache file
   */
  static AudioCacheMap loadFrom(Context context, String filename, MapCallback callback) throws IOException {
    AudioCacheMap map = new AudioCacheMap(callback);
    synchronized (FILE_LOCK) {
      // A missing file throws FileNotFoundException before the try and passes out unchanged, so
      // callers can tell an absent cache from a damaged one.
      DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
      try {
        // The magic and version checks reject foreign files before any count is trusted.
        if (in.readInt() != FILE_MAGIC) {
          throw new IOException(filename + " is not an audio cache file");
        }
        int version = in.readInt();
        if (version != FILE_VERSION) {
          throw new IOException(filename + " has unknown version " + version);
        }
        int count = in.readInt();
        // A negative count can only come from a damaged file; an oversized count makes readUTF hit
        // the end of the file and throw.
        if (count < 0) {
          throw new IOException(filename + " is damaged");
        }
        for (int i = 0; i < count; i++) {
          String url = in.readUTF();
          CacheItem item = new CacheItem();
          item.fileName = in.readUTF();
          item.pinned = in.readBoolean();
          item.status = statusOf(in.readUTF());
          item.progress = in.readInt();
          // An entry with an empty url is still read, which keeps the stream aligned, but it is
          // not stored.
          if (url.length() > 0) {
            map.items.put(url, item);
          }
        }
      } finally {
        in.close();
      }
    }
    return map;
  }

  /**
   * Two threads can both miss on get; putIfAbsent lets exactly one created item be stored and
   * returns it to the other thread, so every caller changes the same stored item.
   */
  private CacheItem obtain(String url) {
    CacheItem item = items.get(url);
    if (item == null) {
      CacheItem created = new CacheItem();
      item = items.putIfAbsent(url, created);
      if (item == null) {
        item = created;
      }
    }
    return item;
  }

  /**
   * An unknown status name reads as NONE, so the rest of the load still goes through.
   */
  private static CacheItem.Status statusOf(String name) {
    try {
      return CacheItem.Status.valueOf(name);
    } catch (IllegalArgumentException e) {
      return CacheItem.Status.NONE;
    }
  }

  /**
   * The first 12 hex digits of the SHA-1 of text.
   */
  private static String hashOf(String text) {
    try {
      // A null url is hashed as an empty string, so createPath(null) still produces a name.
      byte[] digest = MessageDigest.getInstance("SHA-1").digest((text != null ? text : "").getBytes(UTF_8));
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < 6; i++) {
        // Each of the first six digest bytes becomes two lowercase hex digits, high nibble first,
        // for 12 characters in all; e.g. byte 0x1f gives "1f".
        builder.append(Character.forDigit((digest[i] >> 4) & 0xf, 16));
        builder.append(Character.forDigit(digest[i] & 0xf, 16));
      }
      return builder.toString();
    } catch (NoSuchAlgorithmException e) {
      // every Java platform must provide SHA-1
      throw new IllegalStateException(e);
    }
  }
}

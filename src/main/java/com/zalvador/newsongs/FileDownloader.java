/*
 * Runs HTTP downloads, queued as intents, on the IntentService worker thread and reports each
 * stage to local broadcast receivers. onStartCommand stamps each request with a time on the main
 * thread and records cancels there. The static cancelTimes map is shared by every instance and
 * polled by the worker through isCancelled. Each broadcast echoes the request's routing extras
 * through newBroadcast, so a receiver can tell which request it belongs to.
 */
package com.zalvador.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports by local broadcast:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Bytes go to TO_PATH + ".part",
 * which is renamed to TO_PATH once complete, so TO_PATH only ever holds a whole file.
 * <p>
 * The CANCEL action (FROM_URI) is recorded on the main thread, before the request queue: it stops
 * every download of that url queued or running at that time (by TIMESTAMP), and no later one.
 * Stopping the service cancels the running download too.
 */
public class FileDownloader extends IntentService {

  /**
   * Intents with this action carry FROM_URI and optionally TIMESTAMP; they never download
   * anything.
   */
  private static final String ACTION_CANCEL = "com.zalvador.newsongs.FileDownloader.action.CANCEL";

  /**
   * Extras read from requests; FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
   * AUTOPLAY_INTENT are also copied into every broadcast.
   */
  private static final String EXTRA_FROM_URI = "com.zalvador.newsongs.extra.FROM_URI";
  private static final String EXTRA_TO_PATH = "com.zalvador.newsongs.extra.TO_PATH";
  private static final String EXTRA_ACCEPT_HEADER = "com.zalvador.newsongs.extra.ACCEPT_HEADER";
  private static final String EXTRA_AUTOPLAY = "com.zalvador.newsongs.extra.AUTOPLAY";
  private static final String EXTRA_AUTOPLAY_INTENT = "com.zalvador.newsongs.extra.AUTOPLAY_INTENT";
  private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.zalvador.newsongs.extra.AUDIO_CACHE_FILENAME";
  private static final String EXTRA_TIMESTAMP = "com.zalvador.newsongs.extra.TIMESTAMP";
  /**
   * When false (the default), an existing TO_PATH counts as already downloaded.
   */
  private static final String EXTRA_OVERWRITE = "com.zalvador.newsongs.extra.OVERWRITE";
  /**
   * The listed types are trimmed and lowercased before matching, e.g. "Text/HTML " matches a
   * text/html response.
   */
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zalvador.newsongs.extra.UNACCEPTABLE_MIME_TYPES";

  /**
   * Socket timeouts of 15 s to connect and 30 s per read; a stalled read throws an IOException and
   * ends as ERROR.
   */
  private static final int CONNECT_TIMEOUT_MILLIS = 15000;
  private static final int READ_TIMEOUT_MILLIS = 30000;
  /**
   * Half a second between PROGRESS broadcasts, measured with nanoTime so changes to the wall clock
   * don't affect it.
   */
  private static final long PROGRESS_INTERVAL_NANOS = 500000000L;

  /**
   * Latest cancel time by url. A download whose TIMESTAMP is not after it is cancelled. Static,
   * so a cancel reaches the download whichever instance of the service runs it.
   */
  private static final ConcurrentHashMap<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

  /**
   * Written by onDestroy on the main thread and read by the worker's loop, hence volatile; once
   * true, every isCancelled check returns true.
   */
  private volatile boolean destroyed;

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * Runs on the main thread: stamps the request with its arrival time when it has no TIMESTAMP and
   * records a cancel at once, so it reaches a download that is already queued or running.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if (!intent.hasExtra(EXTRA_TIMESTAMP)) {
        // Wall-clock milliseconds; a cancel stamped at or after this time stops the request, while
        // an earlier one does not.
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
      }
      // Recording here, before the intent waits in the queue, lets a cancel stamped 1500 stop a
      // download stamped 1000 that is running now, instead of only after it finishes.
      if (ACTION_CANCEL.equals(intent.getAction())) {
        recordCancel(intent);
      }
    }
    // The superclass queues the intent, a cancel too, for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // Set before the superclass stops the worker, so the running loop sees it on its next check
    // and deletes the part file.
    destroyed = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    if (ACTION_CANCEL.equals(intent.getAction())) {
      // Recording again does nothing when onStartCommand saw it already.
      recordCancel(intent);
    } else {
      download(intent);
    }
  }

  private static void recordCancel(Intent intent) {
    String uri = intent.getStringExtra(EXTRA_FROM_URI);
    // A cancel without a url has nothing to match and is dropped.
    if (uri == null || uri.length() == 0) return;
    long time = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
    // The read and the put must happen as one step; without the lock, two cancels racing could let
    // an older time overwrite a newer one.
    synchronized (cancelTimes) {
      Long known = cancelTimes.get(uri);
      // Only a later time replaces a stored one, so replaying the same cancel from onHandleIntent
      // changes nothing.
      if (known == null || known.longValue() < time) {
        cancelTimes.put(uri, Long.valueOf(time));
      }
    }
  }

  private boolean isCancelled(String uri, long timestamp) {
    Long cancelTime = cancelTimes.get(uri);
    // Equal times count as cancelled: a cancel stamped 1000 stops a download stamped 1000, while
    // one stamped 1001 runs.
    return destroyed || (cancelTime != null && cancelTime.longValue() >= timestamp);
  }

  private void download(Intent request) {
    String uri = request.getStringExtra(EXTRA_FROM_URI);
    String toPath = request.getStringExtra(EXTRA_TO_PATH);
    // Missing extras end as an ERROR broadcast, not an exception.
    if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0) {
      sendError(request, "No source or destination for the download");
      return;
    }
    long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
    File target = new File(toPath);
    // With OVERWRITE unset, an existing file is reported DOWNLOADED at once, with no connection
    // and no cancel check.
    if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
      send(newBroadcast("DOWNLOADED", request));
      return;
    }
    // Checked before connecting, so a request cancelled while queued sends CANCELLED without ever
    // sending DOWNLOADING.
    if (isCancelled(uri, timestamp)) {
      send(newBroadcast("CANCELLED", request));
      return;
    }
    send(newBroadcast("DOWNLOADING", request));

    // Written beside the target, so the later rename stays within one directory.
    File part = new File(toPath + ".part");
    URLConnection connection = null;
    try {
      connection = new URL(uri).openConnection();
      connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
      connection.setReadTimeout(READ_TIMEOUT_MILLIS);
      String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
      if (accept != null && accept.length() > 0) {
        connection.setRequestProperty("Accept", accept);
      }
      if (connection instanceof HttpURLConnection) {
        int code = ((HttpURLConnection) connection).getResponseCode();
        // Redirects across protocols are not followed, so a 3xx is refused too.
        if (code < 200 || code >= 300) {
          sendError(request, "HTTP " + code + " for " + uri);
          return;
        }
      }
      String mimeType = mimeTypeOf(connection.getContentType());
      ArrayList<String> unacceptables = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
      // An empty content type, e.g. when there is no Content-Type header, never matches the list.
      if (unacceptables != null && mimeType.length() > 0) {
        for (String unacceptable : unacceptables) {
          if (unacceptable != null && mimeType.equals(unacceptable.trim().toLowerCase(Locale.US))) {
            sendError(request, "Unacceptable content type " + mimeType + " for " + uri);
            return;
          }
        }
      }
      long total = contentLengthOf(connection);

      // A failure to create the folders surfaces when FileOutputStream throws, and ends as ERROR.
      File directory = target.getParentFile();
      if (directory != null) {
        directory.mkdirs();
      }
      boolean cancelled = false;
      long bytes = 0;
      InputStream in = connection.getInputStream();
      try {
        OutputStream out = new FileOutputStream(part);
        try {
          byte[] buffer = new byte[16384];
          long lastReport = System.nanoTime();
          int count;
          // The cancel check runs before each read, so a cancel takes effect within one 16 KiB
          // read or one read timeout; cancelled keeps the answer for after the loop.
          while (!(cancelled = isCancelled(uri, timestamp)) && (count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            bytes += count;
            long now = System.nanoTime();
            // Progress goes out only after a read completes, so no broadcast is sent during a
            // stall.
            if (now - lastReport >= PROGRESS_INTERVAL_NANOS) {
              sendProgress(request, bytes, total);
              lastReport = now;
            }
          }
        } finally {
          out.close();
        }
      } finally {
        in.close();
      }

      if (cancelled) {
        part.delete();
        send(newBroadcast("CANCELLED", request));
        return;
      }
      // Checked only when Content-Length was known: e.g. 900 of 1000 bytes from a connection that
      // closed early ends as ERROR and drops the part file.
      if (total >= 0 && bytes != total) {
        part.delete();
        sendError(request, "Incomplete download of " + uri + ": " + bytes + " of " + total + " bytes");
        return;
      }
      // A final PROGRESS with the whole count always precedes DOWNLOADED, whatever the interval.
      sendProgress(request, bytes, total);
      // The old file is removed before the rename; this happens only when OVERWRITE was set or the
      // file appeared meanwhile.
      if (target.exists()) {
        target.delete();
      }
      if (!part.renameTo(target)) {
        part.delete();
        sendError(request, "Unable to store " + toPath);
        return;
      }
      send(newBroadcast("DOWNLOADED", request));
    } catch (IOException | SecurityException e) {
      part.delete();
      sendError(request, "Unable to download " + uri + ": " + e);
    } finally {
      // Runs on every path, including the early returns for a bad status or content type.
      if (connection instanceof HttpURLConnection) {
        ((HttpURLConnection) connection).disconnect();
      }
    }
  }

  /**
   * "audio/mpeg; charset=x" gives "audio/mpeg"; null gives "".
   */
  private static String mimeTypeOf(String contentType) {
    if (contentType == null) return "";
    int semicolon = contentType.indexOf(';');
    if (semicolon >= 0) {
      contentType = contentType.substring(0, semicolon);
    }
    return contentType.trim().toLowerCase(Locale.US);
  }

  /**
   * The Content-Length header, -1 when absent or unreadable.
   */
  private static long contentLengthOf(URLConnection connection) {
    // Read as a header string rather than through getContentLength, which returns an int, so
    // lengths over 2 GB still parse as a long.
    String length = connection.getHeaderField("Content-Length");
    if (length != null) {
      try {
        return Long.parseLong(length.trim());
      } catch (NumberFormatException e) {
        // treated as unknown
      }
    }
    return -1;
  }

  /**
   * TOTAL_BYTES is left out when the length is unknown.
   */
  private void sendProgress(Intent request, long bytes, long total) {
    Intent intent = newBroadcast("PROGRESS", request);
    intent.putExtra("com.zalvador.newsongs.extra.PROGRESS_BYTES", bytes);
    // Receivers must treat an absent TOTAL_BYTES as an unknown length.
    if (total >= 0) {
      intent.putExtra("com.zalvador.newsongs.extra.TOTAL_BYTES", total);
    }
    send(intent);
  }

  private void sendError(Intent request, String message) {
    Intent intent = newBroadcast("ERROR", request);
    intent.putExtra("com.zalvador.newsongs.extra.ERROR_MESSAGE", message);
    send(intent);
  }

  /**
   * A broadcast carrying the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and,
   * when present, AUTOPLAY_INTENT.
   */
  private static Intent newBroadcast(String name, Intent request) {
    // Each action name is this prefix plus the stage, e.g. ...broadcast.PROGRESS; receivers
    // register for each stage they want.
    Intent intent = new Intent("com.zalvador.newsongs.FileDownloader.broadcast." + name);
    // A filter matches only if it holds every category of the intent, so receivers' IntentFilters
    // must list CATEGORY_DEFAULT too.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
    intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
    // AUTOPLAY is always present in broadcasts, false when the request lacked it.
    intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
    Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
    if (autoplayIntent != null) {
      intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
    }
    return intent;
  }

  private void send(Intent intent) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}

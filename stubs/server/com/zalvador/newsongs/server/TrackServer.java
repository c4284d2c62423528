/*
 * Stand-in for the remote track host and SHOUTcast-style stream server of the app's playlist:
 * serves files from a folder (/files/NAME), a live stream of audio bytes (/stream) and the
 * stream's status page (/7.html), on 127.0.0.1 only. Used by the tests and the README's start.
 */
package com.zalvador.newsongs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** A small HTTP file, stream and /7.html status server for the tests and the README's start. */
public class TrackServer {

	/** Bytes per stream chunk, sent every CHUNK_MILLIS: 16000 bytes/s, the page's 128 kbit/s. */
	private static final int CHUNK_BYTES = 2000;
	private static final long CHUNK_MILLIS = 125;
	/** A stream connection ends after this long or this many bytes. */
	private static final long STREAM_MAX_MILLIS = 30000;
	private static final long STREAM_MAX_BYTES = 5L * 1024 * 1024;
	private static final int MAX_LISTENERS = 32;
	private static final int BITRATE = 128;

	private final int requestedPort;
	private final File folder;
	private final boolean statusPage;
	private final AtomicInteger currentListeners = new AtomicInteger();
	private final AtomicInteger peakListeners = new AtomicInteger();
	private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
	private volatile String songTitle = "Morning Show, Part 1";
	private HttpServer server;
	private ExecutorService executor;

	/** A server on port (0 picks a free one) serving folder; statusPage false makes /7.html a plain page. */
	public TrackServer(final int port, final File folder, final boolean statusPage) {
		this.requestedPort = port;
		this.folder = folder;
		this.statusPage = statusPage;
	}

	/** Binds to 127.0.0.1 and starts answering on a small thread pool. */
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
		executor = Executors.newFixedThreadPool(8, runnable -> {
			Thread thread = new Thread(runnable, "TrackServer");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Stops the server and ends running streams. */
	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The full address of path on this server, e.g. url("/files/a.wav"). */
	public String url(final String path) {
		return "http://127.0.0.1:" + getPort() + path;
	}

	/** Sets the song title the status page reports. */
	public void setSongTitle(final String songTitle) {
		this.songTitle = songTitle;
	}

	private void handle(final HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			if (!method.equals("GET") && !method.equals("HEAD")) {
				send(exchange, 405, "text/plain", "Method not allowed");
			} else if (path.startsWith("/files/")) {
				serveFile(exchange, path.substring("/files/".length()));
			} else if (path.equals("/stream")) {
				serveStream(exchange);
			} else if (path.equals("/7.html")) {
				// The stream status field is always 1 here, while a SHOUTcast server reports 0
				// when no source is connected; the listener counts are this server's own /stream
				// connections.
				send(exchange, 200, "text/html", statusPage ? "<html><body>" + currentListeners.get() + ",1,"
						+ peakListeners.get() + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE + ","
						+ songTitle + "</body></html>" : "<html><body><h1>It works</h1></body></html>");
			} else {
				send(exchange, 404, "text/plain", "Not found");
			}
		} finally {
			exchange.close();
		}
	}

	private void serveFile(final HttpExchange exchange, final String name) throws IOException {
		File file = new File(folder, name);
		if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..") || !file.isFile()) {
			send(exchange, 404, "text/plain", "Not found");
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", contentType(name));
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-Length", Long.toString(body.length));
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}

	private void serveStream(final HttpExchange exchange) throws IOException {
		File[] wavs = folder.listFiles((dir, name) -> name.endsWith(".wav"));
		File source = new File(folder, "stream.wav");
		if (!source.isFile() && wavs != null && wavs.length > 0) {
			Arrays.sort(wavs);
			source = wavs[0];
		}
		if (!source.isFile()) {
			send(exchange, 404, "text/plain", "No stream");
			return;
		}
		byte[] audio = Files.readAllBytes(source.toPath());
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.getResponseHeaders().set("icy-name", "Stand-in Stream");
		if (exchange.getRequestMethod().equals("HEAD") || audio.length == 0) {
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		peakListeners.accumulateAndGet(currentListeners.incrementAndGet(), Math::max);
		uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		try {
			// Answers with an HTTP 200 status line, not the "ICY 200 OK" a SHOUTcast v1 server
			// sends, and never inserts in-stream metadata, even when a client asks for it with
			// Icy-MetaData.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			long end = System.currentTimeMillis() + STREAM_MAX_MILLIS;
			long sent = 0;
			int offset = 0;
			while (sent < STREAM_MAX_BYTES && System.currentTimeMillis() < end) {
				int length = Math.min(CHUNK_BYTES, audio.length - offset);
				out.write(audio, offset, length);
				out.flush();
				sent += length;
				offset = (offset + length) % audio.length;
				Thread.sleep(CHUNK_MILLIS);
			}
		} catch (IOException | InterruptedException closed) {
			// the listener went away or the server stops
		} finally {
			currentListeners.decrementAndGet();
		}
	}

	private static void send(final HttpExchange exchange, final int code, final String type, final String text)
			throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}

	private static String contentType(final String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".wav")) {
			return "audio/wav";
		} else if (lower.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (lower.endsWith(".m3u")) {
			return "audio/x-mpegurl";
		} else if (lower.endsWith(".pls")) {
			return "audio/x-scpls";
		} else if (lower.endsWith(".html")) {
			return "text/html";
		}
		return "application/octet-stream";
	}

	/** Runs a server until killed: args port (default 8765) and folder (default stubs/server/files). */
	public static void main(final String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File folder = new File(args.length > 1 ? args[1] : "stubs/server/files");
		TrackServer trackServer = new TrackServer(port, folder, true);
		trackServer.start();
		System.out.println("TrackServer on http://127.0.0.1:" + trackServer.getPort() + " serving " + folder.getPath());
	}
}

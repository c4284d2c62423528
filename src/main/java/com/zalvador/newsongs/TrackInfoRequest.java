/*
 * Turns a stream URL into its /7.html status page address, fetches that page with a browser user
 * agent and timeouts, and parses it with TrackMetadata. fetch blocks and signals failure by
 * returning null, leaving an error code in the instance. Read getErrorCode only after fetch
 * returns. A page above the size cap and a body that does not parse both count as not a status
 * page.
 */
package com.zalvador.newsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Fetches the SHOUTcast status page (/7.html) of a live stream and parses it.
 */
final class TrackInfoRequest {
	/**
	 * Receives the track info, or the reason there is none.
	 */
	interface TrackCallback extends com.zalvador.newsongs.TrackCallback {
		/**
		 * @param url
		 *            The stream URL whose status could not be read.
		 * @param errorCode
		 *            {@link #ERROR_NOT_STATUS_PAGE}, {@link #ERROR_NETWORK} or {@link #ERROR_HTTP_STATUS}.
		 */
		void onError(String url, int errorCode);
	}

	/**
	 * The server answered with something that is not a status page.
	 */
	static final int ERROR_NOT_STATUS_PAGE = -1;
	/**
	 * The page could not be fetched (bad URL, no connection, timeout).
	 */
	static final int ERROR_NETWORK = -2;
	/**
	 * The server answered with an HTTP error status.
	 */
	static final int ERROR_HTTP_STATUS = -3;

	/**
	 * Applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT_MILLIS = 10000;
	/**
	 * A status page is a few hundred bytes; a longer answer (say, the stream itself) is not one.
	 */
	private static final int MAX_PAGE_BYTES = 16 * 1024;

	private final String streamUrl;
	/**
	 * 0 after a successful fetch; only fetch sets it.
	 */
	private int errorCode;

	TrackInfoRequest(final String streamUrl) {
		this.streamUrl = streamUrl;
	}

	String getStreamUrl() {
		return streamUrl;
	}

	/**
	 * @return the error code of the last {@link #fetch()} that returned null, 0 otherwise
	 */
	int getErrorCode() {
		return errorCode;
	}

	/**
	 * Derive the status page address: scheme://host:port/7.html of the stream URL.
	 *
	 * @throws MalformedURLException
	 *             when the stream URL is not an http(s) URL
	 */
	static String getStatusUrl(final String streamUrl) throws MalformedURLException {
		if (streamUrl == null) {
			throw new MalformedURLException("No stream URL");
		}
		final URL url = new URL(streamUrl.trim());
		final String protocol = url.getProtocol().toLowerCase(Locale.US);
		// Read as (neither http nor https) or empty host, so an ftp URL or a URL with no host is
		// refused.
		if (!"http".equals(protocol) && !"https".equals(protocol) || url.getHost().length() == 0) {
			throw new MalformedURLException("Not an HTTP stream: " + streamUrl);
		}
		final int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
		return new URL(protocol, url.getHost(), port, "/7.html").toString();
	}

	/**
	 * Fetch and parse the status page; blocks, so run it off the main thread.
	 *
	 * @return the metadata, or null with {@link #getErrorCode()} telling why
	 */
	TrackMetadata fetch() {
		// Reset first, so a code from an earlier failed fetch does not outlive a success.
		errorCode = 0;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(getStatusUrl(streamUrl)).openConnection();
			// SHOUTcast v1 servers answer the page only to a browser; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setUseCaches(false);
			// getResponseCode sends the request; a connect or read timeout surfaces as an
			// IOException and becomes ERROR_NETWORK.
			final int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				errorCode = ERROR_HTTP_STATUS;
				return null;
			}
			final String body = readPage(connection);
			// An oversized body (null from readPage) and an unparsable one both end as
			// ERROR_NOT_STATUS_PAGE.
			final TrackMetadata metadata = body != null ? TrackMetadata.parse(body) : null;
			if (metadata == null) {
				errorCode = ERROR_NOT_STATUS_PAGE;
			}
			return metadata;
		} catch (final IOException e) {
			// Also covers the MalformedURLException from getStatusUrl, which is an IOException.
			errorCode = ERROR_NETWORK;
			return null;
		} finally {
			if (connection != null) {
				// Runs on every path, the early returns above included.
				connection.disconnect();
			}
		}
	}

	/**
	 * @return the page text, or null when it is longer than a status page can be
	 */
	private static String readPage(final HttpURLConnection connection) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final InputStream in = connection.getInputStream();
		try {
			final byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
				// Checked after every chunk, so reading stops at the first chunk that takes the
				// total past 16384 bytes; a stream answered in place of the page ends here.
				if (bytes.size() > MAX_PAGE_BYTES) {
					return null;
				}
			}
		} finally {
			in.close();
		}
		// Bytes are decoded only once the whole page is in, so a multi-byte character split across
		// two chunks still decodes correctly.
		return new String(bytes.toByteArray(), charsetOf(connection.getContentType()));
	}

	/**
	 * @return the charset a Content-Type names, UTF-8 when it names none or an unknown one
	 */
	private static Charset charsetOf(final String contentType) {
		if (contentType != null) {
			// Example: "text/html; charset=\"ISO-8859-1\"" yields ISO-8859-1 after trimming, a
			// case-insensitive prefix match and removal of the quotes.
			for (final String parameter : contentType.split(";")) {
				final String trimmed = parameter.trim();
				if (trimmed.toLowerCase(Locale.US).startsWith("charset=")) {
					final String name = trimmed.substring("charset=".length()).replace("\"", "").trim();
					try {
						return Charset.forName(name);
					} catch (final IllegalArgumentException e) {
						// An unknown or illegal name ends the search and falls back to UTF-8;
						// forName throws subclasses of IllegalArgumentException in both cases.
						break;
					}
				}
			}
		}
		return Charset.forName("UTF-8");
	}
}

/*
 * Runs as a MetadataTask. doInBackground fetches the status page on the stream's host, reads it as
 * UTF-8 and parses it, recording an error code whenever it gets no status. onPostExecute then
 * gives that code to an ErrorCallback before passing the result, which may be null, to
 * onMetadataLoaded. url and errorCode carry state between the background and main-thread halves,
 * so one task serves one address.
 */
package com.mivorio.dev546104.app980555;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast server's 7.html page, whose body is the line
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * The callback gets the {@link LoadedItem}, or null when there is none; a callback that is also an
 * {@link ErrorCallback} first hears why.
 */
public class StreamMetadataTask extends MetadataTask<String, LoadedItem> {
	/** Takes a stream's status, on the main thread. */
	public interface StreamMetadataCallback {
		void onMetadataLoaded(LoadedItem loadedItem);
	}

	/** Hears why a stream gave no status, on the main thread, with the stream's address. */
	public interface ErrorCallback {
		void onError(String url, int errorCode);
	}

	/** The page is not a status line: the server is no Shoutcast server. */
	public static final int ERROR_NOT_STATUS_LINE = -1;
	/** The server could not be reached or read; it may answer later. */
	public static final int ERROR_CONNECTION = -2;
	/** The address has no status page. */
	public static final int ERROR_NO_STATUS_PAGE = -3;

	private final StreamMetadataCallback callback;
	private String url;
	private int errorCode;

	public StreamMetadataTask(StreamMetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected LoadedItem doInBackground(String... urls) {
		// Only the first address is used.
		url = urls[0];
		HttpURLConnection connection;
		try {
			// The absolute path replaces the stream's path, so host:8000/live becomes
			// host:8000/7.html. openConnection sends no request yet.
			connection = (HttpURLConnection)new URL(new URL(url), "/7.html").openConnection();
		}
		catch (MalformedURLException e) {
			// Thrown for an address that does not parse or has an unknown protocol.
			errorCode = ERROR_NO_STATUS_PAGE;
			return null;
		}
		catch (IOException e) {
			errorCode = ERROR_CONNECTION;
			return null;
		}
		try {
			// Shoutcast serves the status page to browsers only, and the stream itself to others.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any code but 200 means the server has no status page at this address.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_NO_STATUS_PAGE;
				return null;
			}
			// A null result here means the body was read but was not a status line.
			LoadedItem loadedItem = parse(read(connection.getInputStream()));
			if (loadedItem == null) {
				errorCode = ERROR_NOT_STATUS_LINE;
			}
			return loadedItem;
		}
		catch (IOException e) {
			errorCode = ERROR_CONNECTION;
			return null;
		}
		finally {
			connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(LoadedItem loadedItem) {
		// The error goes first and the result second, so the callback knows the reason before it
		// sees the null.
		if (loadedItem == null && callback instanceof ErrorCallback) {
			((ErrorCallback)callback).onError(url, errorCode);
		}
		callback.onMetadataLoaded(loadedItem);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				page.write(buffer, 0, count);
			}
			return page.toString("UTF-8");
		}
		finally {
			in.close();
		}
	}

	/** Null for a page that is not a status line. */
	private static LoadedItem parse(String page) {
		// Tags are stripped, then the limit of 7 keeps commas inside the song title.
		// "<body>3,1,10,100,5,128,Artist - Song, Live</body>" gives the numbers 3, 1, 10, 100, 5
		// and 128 and the title "Artist - Song, Live".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven fields, as on an HTML error page without commas, means the page is not
		// a status line.
		if (fields.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++) {
				// Any non-numeric field among the first six rejects the whole page.
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		}
		catch (NumberFormatException e) {
			return null;
		}
		return new LoadedItem(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
	}
}

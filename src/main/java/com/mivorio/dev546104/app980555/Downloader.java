/*
 * Streams one HTTP(S) response into a file, first rejecting error statuses and unwanted MIME
 * types. The callback learns the total size when the server sends one and gets progress at
 * intervals of its step, and it can end the copy early. The connection is always disconnected,
 * whether the copy finishes, fails or is stopped.
 */
package com.mivorio.dev546104.app980555;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP(S), reporting progress to a {@link ProgressCallback}.
 */
public final class Downloader {
	public interface ProgressCallback {
		void setTotalBytes(long total);

		int getProgressStep();

		/**
		 * @return true to stop the download
		 */
		boolean onProgress(long progress);
	}

	private Downloader() {
	}

	/**
	 * Throws an IOException for an error status, or for a MIME type listed in unacceptableMimeTypes.
	 */
	public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback progressCallback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
		try {
			// A null Accept header leaves the connection's default request unchanged.
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int status = connection.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String contentType = connection.getContentType();
			// Parameters are dropped and case folded, so "Audio/MPEG; charset=x" compares as
			// "audio/mpeg"; the listed types must be lower case to match.
			String mimeType = contentType == null ? null : contentType.split(";")[0].trim().toLowerCase();
			if (mimeType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
			}
			long total = connection.getContentLengthLong();
			// An unknown length (-1) is never reported, so the callback must cope with having no
			// total.
			if (total >= 0) {
				progressCallback.setTotalBytes(total);
			}

			File parent = toFile.getParentFile();
			if (parent != null) {
				// The file's directories are created first; a mkdirs failure surfaces as the
				// FileOutputStream's exception.
				parent.mkdirs();
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
				byte[] buffer = new byte[8192];
				long progress = 0;
				long reported = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progress += count;
					// The step is read on every pass. With a step of 65536 and 8192-byte reads, a
					// report comes every eighth read, and a step of 0 reports after each read.
					if (progress - reported >= progressCallback.getProgressStep()) {
						reported = progress;
						if (progressCallback.onProgress(progress)) {
							// Stopping returns normally, with the streams closed and the file
							// holding what was written so far.
							return;
						}
					}
				}
			}
		}
		finally {
			connection.disconnect();
		}
	}
}

/*
 * Downloads one URI at a time to a file or directory on the IntentService worker thread, and
 * reports each step as a local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or
 * CANCELLED. Each report carries a copy of the request's extras. Cancel intents are read in
 * onStartCommand on the main thread, before they are queued. A cancel for the running request sets
 * the volatile cancelled flags on the service and its ProgressListener. A cancel for a URI not yet
 * running goes into queuedCancels, which onHandleIntent checks when that request comes up.
 * Optional timestamps make a cancel older than its request do nothing.
 */
package com.mivorio.dev546104.app980555;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
	// ============================================================================================
	// Constants

	public static final String ACTION_CANCEL = "com.mivorio.dev546104.app980555.FileDownloader.action.CANCEL";
	/**
	 * Each broadcast holds every extra of its request intent, so receivers can match a report to
	 * the request that caused it.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev546104.app980555.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev546104.app980555.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev546104.app980555.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev546104.app980555.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev546104.app980555.FileDownloader.broadcast.PROGRESS";

	public static final String EXTRA_FROM_URI = "com.mivorio.dev546104.app980555.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev546104.app980555.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev546104.app980555.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev546104.app980555.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev546104.app980555.extra.OVERWRITE";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev546104.app980555.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev546104.app980555.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev546104.app980555.extra.TOTAL_BYTES";
	/**
	 * Zero, the default when absent, means no timestamp and turns off every age comparison below.
	 */
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev546104.app980555.extra.TIMESTAMP";


	// ============================================================================================
	// Properties - Private

	ProgressListener progressListener;
	/**
	 * Set in onCreate, before any intent is handled, since every broadcast helper depends on it.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread for the request being handled, and read by onStartCommand on
	 * the main thread; volatile makes the new value visible across threads.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy, then read after downloadFile returns.
	 */
	private volatile boolean cancelled;
	/** Cancels of queued URIs, by the time of the cancel, until their request comes up. */
	private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();

	// ============================================================================================
	// Private Class

	final class ProgressListener implements Downloader.ProgressCallback {
		private String fromUri;
		private long totalBytes;
		private Intent requestIntent;

		/**
		 * Written from the main thread while the worker thread is in onProgress.
		 */
		volatile boolean cancelled;

		ProgressListener(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final void setTotalBytes(long total) {
			this.totalBytes = total;
		}

		@Override
		public final int getProgressStep() {
			// The step is 5% of the total but never below 2 MiB. For 100 MiB it is 5 MiB. For 10
			// MiB, 0.5 MiB is under the floor, so it is 2 MiB. It is also 2 MiB while totalBytes
			// is still 0.
			return Math.max((int)(this.totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long progress) {
			// Once cancelled, no more progress is broadcast, and the flag is handed back to
			// Downloader as the result.
			if (!cancelled) {
				broadcastProgress(fromUri, progress, totalBytes, requestIntent);
			}
			return cancelled;
		}
	}

	// ============================================================================================
	// Constructors

	public FileDownloader() {
		// The name is given to the IntentService worker thread.
		super("FileDownloader");
	}

	// ============================================================================================
	// Overrides

	@Override
	protected void onHandleIntent(Intent intent) {
		// onStartCommand has already handled a cancel; it is no download request.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// The fields outlive one request, so a cancel of the previous download must not carry over
		// to this one.
		cancelled = false;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		// A queued request cancelled before it came up is answered CANCELLED, unless it is newer
		// than the cancel.
		Long cancelTimestamp = fromUri == null ? null : queuedCancels.remove(fromUri);
		// The stored cancel applies unless both timestamps are nonzero and the cancel is older.
		// For a cancel at 100 and a request at 200, the download runs. For a cancel at 300, or
		// with either value 0, CANCELLED is sent. In both cases remove has already used up the
		// entry.
		if (cancelTimestamp != null && !(cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp)) {
			broadcastCancelled(fromUri, intent);
			return;
		}

		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// When absent, an existing target is replaced.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// A missing URI or target path is answered with ERROR and no download.
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
		else {
			// A null result means an IOException that has already been reported as ERROR, so
			// neither branch below sends anything.
			File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

			// Cancel is checked before success, so an interrupted download is never reported as
			// downloaded, and leaves no partial file.
			if (cancelled) {
				if (downloadedFile != null) {
					downloadedFile.delete();
				}
				broadcastCancelled(fromUri, intent);
			}
			else if (downloadedFile != null) {
				broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// This marks any running download as cancelled before the service goes away.
		cancelled = true;

		if (progressListener != null) {
			progressListener.cancelled = true;
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may still be busy, so a cancel reaches the
		// running download instead of waiting behind it in the queue.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_CANCEL)) {
					String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
					long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

					// a cancel request older than the running download is ignored
					boolean timestampOk = !(cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp);

					// A null URI cancels whatever is running, whatever its timestamp. A matching
					// URI cancels only when timestampOk holds. An empty URI fails both branches,
					// so it cancels nothing.
					if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && timestampOk)) {
						cancelled = true;

						if (progressListener != null) {
							progressListener.cancelled = true;
						}
						// onHandleIntent reports the CANCELLED, and the queue goes on.
					}
					else if (cancelFromUri.length() > 0) {
						// This also stores a matching URI whose cancel was too old. A second
						// cancel for the same URI replaces the stored timestamp.
						queuedCancels.put(cancelFromUri, cancelTimestamp);
					}
				}
			}
		}

		// Cancel intents are queued too, and onHandleIntent skips them.
		return super.onStartCommand(intent, flags, startId);
	}

	// ============================================================================================
	// Private Methods

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
		// Stays null when an argument is missing or an IOException is caught.
		File downloadedFile = null;

		if (fromUri != null && toPath != null) {
			File toFile = new File(toPath);
			// For a directory, the file name is guessed from the URI and placed inside it.
			if (toFile.isDirectory()) {
				String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				toFile = new File(toFile, fileName);
			}

			// An existing file with overwrite off is returned without a download, so
			// onHandleIntent reports it as DOWNLOADED.
			if (overwrite || !toFile.exists()) {
				WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				// Keeps Wi-Fi on during the transfer. Without reference counting, one release
				// frees the lock however often it was acquired.
				WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
				if (wifiLock != null) {
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					}
					catch (UnsupportedOperationException e) {
						// The download still goes ahead without the lock.
						e.printStackTrace();
					}
				}

				try {
					String toAbsolutePath = toFile.getAbsolutePath();

					// Sent before the transfer starts, with the final absolute path, even when the
					// target was a directory.
					broadcastDownloading(fromUri, toAbsolutePath, requestIntent);

					// Kept in a field so that onStartCommand and onDestroy can set its cancelled
					// flag. It gets its own copy of the request intent.
					progressListener = new ProgressListener(fromUri, new Intent(requestIntent));

					Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

					// Reached only when download returns without an IOException. Whether it ended
					// by cancel is decided by onHandleIntent.
					downloadedFile = toFile;
				}
				catch (IOException e) {
					e.printStackTrace();
					broadcastError(fromUri, e.getMessage(), requestIntent);
				}
				finally {
					// Released in finally so an error also frees the lock. isHeld covers the case
					// where acquire failed.
					if (wifiLock != null && wifiLock.isHeld()) {
						wifiLock.release();
					}
				}
			}
			else {
				downloadedFile = toFile;
			}
		}

		return downloadedFile;
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			// The request extras are copied first, so the URI and path put in below replace any
			// request extras with the same keys.
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		// A total of 0 goes out as sent when setTotalBytes was never called.
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(intent);
	}
}

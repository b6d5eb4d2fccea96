/*
 * Works on the IntentService worker thread, one intent at a time. onHandleIntent maps the
 * requested RingtoneManager type to a public folder and a MediaStore flag. It then opens the track
 * as a stream, downloading a remote track to a temporary cache file first. It inserts a MediaStore
 * audio row, copies the bytes into it and makes it the default sound for that type. Each intent
 * ends with exactly one local broadcast, and the temporary file is deleted on every path.
 */
package com.mivorio.dev546104.app980555;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it (an asset of
 * the playlist's folder, or a remote file) into the shared folder for that kind of sound,
 * registers it with the MediaStore as that kind and sets it as the default sound of the type.
 * The result is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	// ============================================================================================
	// Constants

	public static final String AUDIO_ITEM = "com.mivorio.dev546104.app980555.SetRingtoneService.AUDIO_ITEM";
	/**
	 * Extra naming the asset folder; an asset track is opened at folder + "/" + uri.
	 */
	public static final String AUDIO_FOLDER = "com.mivorio.dev546104.app980555.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.mivorio.dev546104.app980555.SetRingtoneService.RINGTONE_TYPE";

	public static final String RINGTONE_SET = "com.mivorio.dev546104.app980555.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.mivorio.dev546104.app980555.SetRingtoneService.ERROR";

	/**
	 * Extra on an ERROR broadcast that holds a message to show the user.
	 */
	public static final String ERROR_MESSAGE = "com.mivorio.dev546104.app980555.extra.ERROR_MESSAGE";

	// ============================================================================================
	// Constructors

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	// ============================================================================================
	// Overrides

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		// A missing type reads as 0, which matches no RingtoneManager type and is reported as
		// invalid parameters.
		int type = intent.getIntExtra(RINGTONE_TYPE, 0);
		String directory;
		String flag;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.AudioColumns.IS_ALARM;
				break;
			default:
				directory = null;
				flag = null;
		}
		if (item == null || directory == null) {
			broadcast(new Intent(ERROR).putExtra(ERROR_MESSAGE, getString(R.string.error_invalid_parameters)));
			return;
		}

		// Declared outside the try so finally can delete the temporary copy whatever happens.
		File download = null;
		try {
			// The track is read before anything is registered, so an unreadable one changes nothing.
			String fileName;
			InputStream source;
			if (item.isRemote()) {
				// The name comes from the URL and decides both the MIME type and the stored file
				// name.
				fileName = URLUtil.guessFileName(item.uri, null, null);
				download = File.createTempFile("ringtone", null, getCacheDir());
				Downloader.download(item.uri, download, null, null, new Downloader.ProgressCallback() {
					@Override
					public void setTotalBytes(long total) {
					}

					@Override
					public int getProgressStep() {
						return Integer.MAX_VALUE;
					}

					@Override
					public boolean onProgress(long progress) {
						return false;
					}
				});
				source = new FileInputStream(download);
			}
			else {
				fileName = new File(item.uri).getName();
				// With folder "music" and uri "a.mp3", this opens "music/a.mp3". Without the
				// extra, the path becomes "null/a.mp3" and opening it fails.
				source = getAssets().open(intent.getStringExtra(AUDIO_FOLDER) + "/" + item.uri);
			}

			// try-with-resources closes the source on every path, whether it is the downloaded
			// file or the asset.
			try (InputStream in = source) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.TITLE, item.title);
				// MIME type looked up from the file extension; an unknown extension gives null.
				values.put(MediaStore.MediaColumns.MIME_TYPE,
						MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
				// Marks the row as a ringtone, notification or alarm sound, according to the
				// requested type.
				values.put(flag, true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Since Android 10 the MediaStore places the file in the shared folder itself.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				}
				else {
					// Before Android 10 the absolute path goes into DATA, under the public folder
					// for the type, and mkdirs makes that folder if it is missing.
					File file = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
					file.getParentFile().mkdirs();
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				}
				// A null uri means no row was created; the file name becomes the error text.
				Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					throw new IOException(fileName);
				}
				// Copies in 8 KB blocks into the stream the resolver opens for the new row.
				try (OutputStream out = getContentResolver().openOutputStream(uri)) {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				}
				// Done last, after all bytes are written, so a failed copy leaves the current
				// default sound unchanged.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			}
			broadcast(new Intent(RINGTONE_SET));
		}
		catch (IOException | RuntimeException e) {
			broadcast(new Intent(ERROR).putExtra(ERROR_MESSAGE, getString(R.string.unable_to_set_sound, e.getMessage())));
		}
		finally {
			// Only remote tracks create a temporary file; for assets download stays null.
			if (download != null) {
				download.delete();
			}
		}
	}

	// ============================================================================================
	// Private Methods

	private void broadcast(Intent broadcast) {
		// Every category of an intent must appear in a receiver's filter for it to match, so
		// filters must list CATEGORY_DEFAULT.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}

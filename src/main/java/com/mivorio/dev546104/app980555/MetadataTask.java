/*
 * Gives the screens' background readers a shared base: the source is read off the main thread, and
 * the result goes to a listener on the main thread. TagTask fills this in for track tags, and a
 * subclass supplies only how the retriever opens its source.
 */
package com.mivorio.dev546104.app980555;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The background task behind a screen's track info: it reads one source off the main thread and
 * hands the result to the screen's callback on the main thread. The screens hold it while the
 * progress dialog shows and stop it with cancel(true); a cancelled task calls nothing back.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

	/**
	 * Reads a track's tags with the platform's MediaMetadataRetriever and hands them to a
	 * {@link TrackInfoListener}: a track without tags gives empty tags, a source that can't be
	 * opened gives null.
	 */
	abstract static class TagTask<P> extends MetadataTask<P, TrackInfo> {
		private final TrackInfoListener listener;

		TagTask(TrackInfoListener listener) {
			this.listener = listener;
		}

		abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

		@Override
		protected final TrackInfo doInBackground(P... sources) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// Only the first source is read; any others passed to execute are ignored.
				setDataSource(retriever, sources[0]);
				return new TrackInfo(retriever);
			}
			catch (IOException | RuntimeException e) {
				// An opening failure, checked or runtime, becomes a null result rather than a
				// crash in the background thread.
				return null;
			}
			finally {
				try {
					// Always released, and an IOException from release is swallowed so it cannot
					// replace the result.
					retriever.release();
				}
				catch (IOException ignored) {
				}
			}
		}

		@Override
		protected void onPostExecute(TrackInfo trackInfo) {
			// Runs on the main thread and only for a task not cancelled, so the listener must
			// accept null.
			listener.onTrackInfo(trackInfo);
		}
	}
}

/*
 * TagTask is the shared tag reader: doInBackground opens a MediaMetadataRetriever, lets the
 * subclass point it at the first parameter, pulls four keys into an array in a fixed order, and
 * onPostExecute spreads that array into the MetadataCallback on the main thread.
 */
package com.mivorio.dev473781.app884054;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup that the screens keep while it runs and cancel when its dialog goes. Each
 * task calls back exactly once, on the main thread, unless it was cancelled.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	interface MetadataCallback {
		/** Values the source does not hold, or all of them when it cannot be read, are null. */
		void onResult(String title, String artist, String album, String year);
	}

	/** Reads title, artist, album and year with MediaMetadataRetriever; subclasses set its source. */
	abstract static class TagTask<Params> extends TrackInfoTask<Params, String[]> {
		private final MetadataCallback callback;

		TagTask(MetadataCallback callback) {
			this.callback = callback;
		}

		/**
		 * Any exception it throws is caught in doInBackground and turns into four null values.
		 */
		abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws Exception;

		@Override
		protected String[] doInBackground(Params... sources) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				setDataSource(retriever, sources[0]);
				return new String[] {
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
			} catch (Exception e) {
				e.printStackTrace();
				// An empty array of length four keeps onPostExecute's indexing valid, so a failed
				// read reports nulls instead of crashing.
				return new String[4];
			} finally {
				try {
					// Release has its own try so a failure there cannot replace the array already
					// being returned.
					retriever.release();
				} catch (Exception ignored) {
				}
			}
		}

		@Override
		protected void onPostExecute(String[] tags) {
			callback.onResult(tags[0], tags[1], tags[2], tags[3]);
		}
	}
}

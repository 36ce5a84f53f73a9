/*
 * Runs File.delete for the first path on an AsyncTask worker and passes the result to the callback
 * on the main thread.
 */
package com.mivorio.dev473781.app884054;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and tells on the main thread whether it was deleted. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface ResultCallback {
		void onResult(boolean success);
	}

	private final ResultCallback callback;

	FileDeleteTask(ResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only paths[0] is used; false means the file was not removed, which includes a file that
		// did not exist.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// Never null, since doInBackground always returns a boxed boolean.
		callback.onResult(success);
	}
}

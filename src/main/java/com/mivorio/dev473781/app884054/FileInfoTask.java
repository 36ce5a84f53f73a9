/*
 * Chooses the retriever's data source by URI kind, for use by the shared tag task.
 */
package com.mivorio.dev473781.app884054;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;

/** Reads the tags of a remote file by its URL, or of a local file by its path. */
class FileInfoTask extends TrackInfoTask.TagTask<String> {

	FileInfoTask(TrackInfoTask.MetadataCallback callback) {
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String uri) {
		// Network URLs use the overload that takes a header map, here with no headers; anything
		// else is treated as a local path.
		if (URLUtil.isNetworkUrl(uri)) {
			retriever.setDataSource(uri, new HashMap<String, String>());
		} else {
			retriever.setDataSource(uri);
		}
	}
}

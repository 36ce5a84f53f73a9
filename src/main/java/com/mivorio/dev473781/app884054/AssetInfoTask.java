/*
 * Passes a packaged asset's byte range to MediaMetadataRetriever, so the shared tag task can read
 * the asset's metadata.
 */
package com.mivorio.dev473781.app884054;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads an asset's tags through its file descriptor, which it closes. */
class AssetInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {

	AssetInfoTask(TrackInfoTask.MetadataCallback callback) {
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) throws Exception {
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		} finally {
			// Closing in finally releases the descriptor whether or not setDataSource throws.
			descriptor.close();
		}
	}
}

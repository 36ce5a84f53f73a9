/*
 * Opens one connection and checks the status and the content type. It then streams the body into
 * target.part, reporting progress at every chunk mark, and renames the file into place only after
 * a final progress call lets it finish. Every exit disconnects, and any exit short of completion
 * deletes the partial file.
 */
package com.mivorio.dev473781.app884054;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP into a file for {@link FileDownloader}. The body is written to a
 * temporary file beside the target and renamed only when complete, so a cancelled or failed
 * download never leaves a partial file at the target path.
 */
final class HttpDownloader {

	interface DownloadListener {
		/** Bytes between two progress calls; asked after the total is set. */
		int getChunkSize();

		/** The body's length, or 0 when the server does not tell it. */
		void setTotalBytes(long totalBytes);

		/** Called with the bytes read so far; true cancels the download. */
		boolean onProgress(long progressBytes);
	}

	private HttpDownloader() {
	}

	/**
	 * Downloads url into target. A cancel from the listener returns normally with no file written;
	 * an HTTP error, a refused content type or an I/O failure throws.
	 */
	static void download(String url, File target, String acceptMimeType, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (acceptMimeType != null) {
				connection.setRequestProperty("Accept", acceptMimeType);
			}
			// getResponseCode sends the request, so the Accept header has to be set before this.
			int code = connection.getResponseCode();
			// Only 200 to 299 pass; any other code throws before any file is opened.
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Example: "Audio/MPEG; charset=x" becomes "audio/mpeg" and is then compared,
				// ignoring case, with each refused type.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				for (String refused : unacceptableMimeTypes) {
					if (mimeType.equalsIgnoreCase(refused)) {
						throw new IOException("Unacceptable content type " + mimeType + " for " + url);
					}
				}
			}
			// getContentLength gives -1 when the length is unknown, and max turns that into 0.
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
			// Asked after setTotalBytes, so the listener can size its chunks from the total.
			final int chunkSize = listener.getChunkSize();
			File partial = new File(target.getPath() + ".part");
			boolean complete = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				// Example: with chunkSize 100000, reports come when bytes first reach 100000, then
				// 200000, and so on, and an 8192-byte read may overshoot each mark. A chunkSize of
				// 0 or less reports after every read.
				long nextProgress = chunkSize;
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					bytes += read;
					if (bytes >= nextProgress) {
						nextProgress += chunkSize;
						if (listener.onProgress(bytes)) {
							// Returning here leaves complete false, so the finally block deletes
							// the partial file.
							return;
						}
					}
				}
				// This last report carries the full count, so the listener can still cancel after
				// the final byte, and a small body that never reached a mark still reports once.
				if (listener.onProgress(bytes)) {
					return;
				}
				complete = true;
			} finally {
				// Also runs when a read or write throws, so no partial file is left behind.
				if (!complete) {
					partial.delete();
				}
			}
			// Renaming comes after both streams have closed, so target receives the complete body.
			if (!partial.renameTo(target)) {
				partial.delete();
				throw new IOException("Unable to write " + target);
			}
		} finally {
			// Runs on every exit, including a cancel return and an exception.
			connection.disconnect();
		}
	}
}

/*
 * Runs off the main thread as a TrackInfoTask: doInBackground builds the status-page address from
 * the stream URL, reads the whole body, strips the HTML and splits it into the fields of a
 * ShoutcastInfo, and onPostExecute passes that result, or null, to the Callback on the main
 * thread.
 */
package com.mivorio.dev473781.app884054;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast v1 status page, 7.html at the stream's host and port, whose body
 * is "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * Hands back null on any failure: no answer, or a page that is not one.
 */
class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

	interface Callback {
		void onResult(ShoutcastInfo info);
	}

	private final Callback callback;

	StreamInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected ShoutcastInfo doInBackground(String... urls) {
		try {
			URL stream = new URL(urls[0]);
			// Keeps the stream's protocol, host and port and replaces only the path; when the
			// stream URL has no explicit port, getPort gives -1 and the URL constructor then uses
			// the protocol's default.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// A SHOUTcast v1 server answers 7.html only to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[1024];
				for (int read; (read = in.read(buffer)) != -1; ) {
					page.write(buffer, 0, read);
				}
			} finally {
				connection.disconnect();
			}
			// The song title is last and may itself hold commas.
			String[] values = Html.fromHtml(page.toString("UTF-8")).toString().trim().split(",", 7);
			// A body with fewer than seven fields has no values[6], so the resulting exception
			// ends in the catch and the task yields null.
			ShoutcastInfo info = new ShoutcastInfo(values[6]);
			// For the body "2,1,3,5,4,128,Title" this gives 2 current listeners, online 1, peak 3,
			// max 5, 4 unique and bitrate 128; a non-numeric field throws NumberFormatException
			// and likewise yields null.
			info.currentListeners = Integer.parseInt(values[0].trim());
			info.online = Integer.parseInt(values[1].trim());
			info.peakListeners = Integer.parseInt(values[2].trim());
			info.maxListeners = Integer.parseInt(values[3].trim());
			info.uniqueListeners = Integer.parseInt(values[4].trim());
			info.bitrate = Integer.parseInt(values[5].trim());
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		callback.onResult(info);
	}
}

/*
 * Runs queued download requests on the IntentService worker thread and reports each stage as a
 * local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED), each carrying the
 * request's extras and its source URI. onHandleIntent reads the request extras, records the
 * current url and timestamp, and hands off to downloadFile. downloadFile resolves the target file,
 * holds a wifi lock and calls HttpDownloader with a ProgressListener. A CANCEL intent is matched
 * in onStartCommand on the main thread against the recorded url and timestamp, and sets both the
 * service's and the listener's cancelled flags. The volatile fields carry this state between the
 * two threads.
 */
package com.mivorio.dev473781.app884054;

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

/**
 * An {@link IntentService} subclass for handling file download requests.
 * Start, progress, completion, errors and cancellation are reported
 * through local broadcasts.
 */
public class FileDownloader extends IntentService {

	/**
	 * Source URI and timestamp of the request being handled; onStartCommand reads them on the main
	 * thread to decide whether a CANCEL targets this download.
	 */
	private volatile String url;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy; onHandleIntent checks it after downloadFile
	 * returns, and onProgress folds it into the listener's own flag.
	 */
	private volatile boolean cancelled;
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each request; volatile so a cancel arriving on the main thread reaches the
	 * listener in use.
	 */
	volatile ProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	/*
	 * Downloads the file from the given url and returns it.
     * Returns null if there was an error.
	 */
	private File downloadFile(String urlString, String filePath, String acceptMimeType, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent extrasIntent) {
		// A null url or path returns null without any broadcast.
		if (urlString != null && filePath != null) {
			File file = new File(filePath);
			if (file.isDirectory()) {
				// For a directory path the filename is guessed from the URL; for example a URL
				// ending in report.pdf would place report.pdf inside that directory.
				String filename = URLUtil.guessFileName(urlString, null, null);
				if (filename != null) {
					file = new File(file, filename);
				} else {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}
			// With overwrite false an existing file is returned at once, with no download and no
			// DOWNLOADING broadcast; onHandleIntent still reports it as DOWNLOADED.
			if (overwrite || !file.exists()) {
                WifiManager.WifiLock wifiLock = null;
                try {
                    // keep wifi awake while the download runs
                    wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees the lock;
                        // a failed acquire is only logged and the download goes on without the
                        // lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    final String filepath = file.getAbsolutePath();
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev473781.app884054.FileDownloader.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (extrasIntent != null){
                        broadcast.putExtras(extrasIntent.getExtras());
                    }
                    broadcast.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", urlString);
                    broadcast.putExtra("com.mivorio.dev473781.app884054.extra.TO_PATH", filepath);
                    broadcastManager.sendBroadcast(broadcast);

                    // The listener gets an Intent built from the request, whose extras it copies
                    // into every PROGRESS broadcast.
                    progressListener = new ProgressListener(urlString, new Intent(extrasIntent));
                    // When this returns without throwing the file is returned; onHandleIntent
                    // checks the cancelled flag before treating the file as downloaded.
                    HttpDownloader.download(urlString, file, acceptMimeType, unacceptableMimeTypes, progressListener);
                    // return the file
                    return file;
                } catch (IOException e) {
                    // An IOException becomes an ERROR broadcast, and the method then falls through
                    // to return null.
                    e.printStackTrace();
                    broadcastError(urlString, e.getMessage(), extrasIntent);
                } finally {
                    // Released in finally so the lock is freed on success and on every exception;
                    // isHeld skips release when the lock was never acquired.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
			} else {
				// return the file because it exists
				return file;
			}
		}
		return null;
	}

	/**
	 * Used both by a matching cancel in onStartCommand and after a cancelled download in
	 * onHandleIntent.
	 */
	private void broadcastCancelled(String fromUri, Intent extrasIntent) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev473781.app884054.FileDownloader.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (extrasIntent != null){
			broadcast.putExtras(extrasIntent.getExtras());
		}
		broadcast.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String fromUri, final String errorMessage, Intent extrasIntent) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev473781.app884054.FileDownloader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (extrasIntent != null){
			broadcast.putExtras(extrasIntent.getExtras());
		}
		broadcast.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev473781.app884054.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper relies on this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags the service and the current listener, so an in-flight download sees the cancel at
		// its next onProgress call.
		cancelled = true;
		// tell a running download to stop
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel is handled in onStartCommand alone. It is queued here as well, but is no
		// download request.
		if ("com.mivorio.dev473781.app884054.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		// Stored before the download so onStartCommand can compare a cancel against them; a
		// missing timestamp reads as 0, which turns off the timestamp check.
		this.url = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.FROM_URI");
		this.timestamp = intent.getLongExtra("com.mivorio.dev473781.app884054.extra.TIMESTAMP", 0);
		String path = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.TO_PATH");
		String accept = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev473781.app884054.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default when the request leaves OVERWRITE out.
		boolean shouldOverwrite = intent.getBooleanExtra("com.mivorio.dev473781.app884054.extra.OVERWRITE", true);
		if (url != null && path != null) {
			File file = downloadFile(url, path, accept, unacceptableMimeTypes, shouldOverwrite, intent);
			// Checked before the result, so a cancelled request reports CANCELLED instead of
			// DOWNLOADED, even when a file was returned.
			if (cancelled) {
				broadcastCancelled(url, intent);
				return;
			}
			if (file != null) {
				final String fromUri = this.url;
				final String filepath = file.getAbsolutePath();
				final Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev473781.app884054.FileDownloader.broadcast.DOWNLOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null){
					broadcast.putExtras(intent.getExtras());
				}
				broadcast.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", fromUri);
				broadcast.putExtra("com.mivorio.dev473781.app884054.extra.TO_PATH", filepath);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else {
			// Reached when url or path is missing; url itself may be null in this broadcast.
			broadcastError(url, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev473781.app884054.FileDownloader.action.CANCEL")) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.FROM_URI");
				final long cancelTimestamp = intent.getLongExtra("com.mivorio.dev473781.app884054.extra.TIMESTAMP", 0);
				// A cancel is rejected only when both timestamps are nonzero and the cancel's is
				// older: a cancel stamped 100 against a download stamped 200 does not match, while
				// a cancel stamped 0 or a download stamped 0 always matches.
				final boolean timestampMatch = !((cancelTimestamp != 0) && (this.timestamp != 0) 
						&& (cancelTimestamp < this.timestamp));
				// A cancel without FROM_URI stops whatever is running; an empty FROM_URI never
				// matches; otherwise the URI must equal the current url and the timestamps must
				// match.
				if (fromUri == null 
						|| (fromUri.length() > 0 
							&& fromUri.equals(this.url) 
							&& timestampMatch)) {
					// then cancel
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					broadcastCancelled(this.url, intent);
					// Asks the system to stop the service, which leads to onDestroy.
					stopSelf();
				}
			}
		}
		// Every intent, cancels included, is passed on so IntentService queues it for
		// onHandleIntent, which returns early on cancels.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Per-download callback for HttpDownloader: it supplies the chunk size, receives the total
	 * size, and broadcasts PROGRESS on each call until cancelled.
	 */
	private final class ProgressListener implements HttpDownloader.DownloadListener {

		private String url;
		volatile boolean cancelled;
		private long totalBytes;
		private Intent intent;

		ProgressListener(String url, Intent intent) {
			this.url = url;
			this.intent = intent;
		}

		@Override
		public final int getChunkSize() {
			// Five percent of the total, but never under 2 MiB: a 100,000,000-byte total gives
			// 5,000,000, while 10,000,000 gives 500,000, so 2,097,152 is used; an unknown total of
			// 0 also yields 2,097,152.
			final int fivePercent = (int) (totalBytes * 0.05);
			return Math.max(fivePercent, 0x200000 /* 2M bytes */);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// A cancel that landed before this listener was set flagged only the service.
			cancelled |= FileDownloader.this.cancelled;
			if (!cancelled) {
				final Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev473781.app884054.FileDownloader.broadcast.PROGRESS");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null){
					broadcast.putExtras(intent.getExtras());
				}
				broadcast.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", url);
				broadcast.putExtra("com.mivorio.dev473781.app884054.extra.PROGRESS_BYTES", progressBytes);
				broadcast.putExtra("com.mivorio.dev473781.app884054.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(broadcast);
			}
			// The cancelled state goes back to HttpDownloader, and no PROGRESS broadcast is sent
			// once it is set.
			return cancelled;
		}
	}
}

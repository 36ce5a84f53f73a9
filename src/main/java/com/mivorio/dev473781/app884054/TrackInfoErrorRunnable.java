/*
 * Runnable that removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev473781.app884054;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio457048 activity;
	
	TrackInfoErrorRunnable(Audio457048 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

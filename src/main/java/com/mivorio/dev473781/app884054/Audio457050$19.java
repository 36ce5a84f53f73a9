package com.mivorio.dev473781.app884054;

import android.widget.Toast;

final class Audio457050$19 implements Runnable {

	final Audio457050 activity;

	Audio457050$19(Audio457050 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the failure toast appears.
		activity.removeDialog(3);
		Toast
				.makeText(activity, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}

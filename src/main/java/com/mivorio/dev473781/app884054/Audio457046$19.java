package com.mivorio.dev473781.app884054;

import android.widget.Toast;

final class Audio457046$19 implements Runnable {
	final Audio457046 this$0;

	Audio457046$19(Audio457046 activity) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure with a long toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

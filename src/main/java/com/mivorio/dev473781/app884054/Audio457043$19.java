package com.mivorio.dev473781.app884054;

import android.widget.Toast;

final class Audio457043$19 implements Runnable {
	Audio457043$19(Audio457043 Audio457043_) {
		this$0 = Audio457043_;
  }

	@Override
	public void run() {
    // Removes dialog 3 and shows a long toast; no track info fields change.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

	final Audio457043 this$0;
}

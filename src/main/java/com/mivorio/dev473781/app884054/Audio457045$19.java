package com.mivorio.dev473781.app884054;

import android.widget.Toast;

final class Audio457045$19 implements Runnable {
	Audio457045$19(Audio457045 Audio457045_) {
		this$0 = Audio457045_;
  }

	@Override
	public void run() {
    // Removes dialog 3 and shows a long toast; no track info fields change.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

	final Audio457045 this$0;
}

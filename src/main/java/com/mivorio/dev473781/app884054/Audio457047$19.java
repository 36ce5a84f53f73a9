package com.mivorio.dev473781.app884054;

import android.widget.Toast;

final class Audio457047$19 implements Runnable {
	final Audio457047 audio;
	
	Audio457047$19(Audio457047 cardActivity) {
		audio = cardActivity;
	}

	@Override
	public final void run() {
		// Changes no track info fields; only the dialog is removed and a message is shown.
		audio.removeDialog(3);
		
		// put up message telling user that no track info could be retrieved
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.mivorio.dev473781.app884054;

import android.widget.Toast;

final class Audio457040$19 implements Runnable {
    final Audio457040 this$0;
    
    Audio457040$19(final Audio457040 this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        // Removes dialog 3, then shows a long toast (duration 1).
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

package com.mivorio.dev473781.app884054;

final class Audio457040$16 implements ShoutcastInfoDownloader.DownloadListener {
    final Audio457040 this$0;
    final AudioItem val$item;
    
    Audio457040$16(final Audio457040 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        // Passes the result on together with the item captured when the download started.
        Audio457040.access$3300(this.this$0, this.val$item, shoutcastInfo);
    }
    
    @Override
    public final void onStatus(final String message, final int n) {
        // Only status codes -3 and -1 replace the status message; all other codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.statusMessage = message;
        }
    }
}

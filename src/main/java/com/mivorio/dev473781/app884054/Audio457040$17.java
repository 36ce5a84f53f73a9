package com.mivorio.dev473781.app884054;

final class Audio457040$17 implements TrackInfoCallback {
    final Audio457040 this$0;
    final AudioItem val$item;
    
    Audio457040$17(final Audio457040 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio457040.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoHeading = trackInfo.heading;
            this.this$0.infoSubheading = trackInfo.subheading;
            this.this$0.infoCaption = trackInfo.caption;
        }
        else {
            this.this$0.infoHeading = "";
            this.this$0.infoSubheading = "";
            this.this$0.infoCaption = "";
        }
        this.this$0.infoExtra = "";
        this.this$0.infoDetails = this.val$item.details;
        Audio457040.access$5100(this.this$0);
        // Every info field is assigned before showDialog(2) runs.
        this.this$0.infoReady = true;
        Audio457040.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}

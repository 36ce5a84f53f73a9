package com.mivorio.dev473781.app884054;

final class Audio457040$18 implements Runnable {
    final Audio457040 this$0;
    final AudioItem val$item;
    
    Audio457040$18(final Audio457040 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Shows the info dialog with only the item's title and details; every other field is
        // empty.
        this.this$0.removeDialog(3);
        Audio457040.access$5300(this.this$0);
        Audio457040.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoHeading = "";
        this.this$0.infoSubheading = "";
        this.this$0.infoCaption = "";
        this.this$0.infoExtra = "";
        this.this$0.infoDetails = this.val$item.details;
        Audio457040.access$5100(this.this$0);
        // infoReady is set after all fields are filled and before dialog 2 opens.
        this.this$0.infoReady = true;
        this.this$0.showDialog(2);
    }
}

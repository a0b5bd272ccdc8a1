package com.valterio.broery_marantika.offline;

/**
 * Fallback that shows the item with empty track metadata; same steps as AudioPlayer$17 without the
 * info values.
 */
final class AudioPlayer$18 implements Runnable {
    final AudioPlayer this$0;
    final AudioItem val$item;

    AudioPlayer$18(AudioPlayer player, AudioItem item) {
        this$0 = player;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        AudioPlayer.access$4500(this$0);
        // Here access$4700 runs before the fields are set, whereas AudioPlayer$17 calls it after
        // setting buffering.
        AudioPlayer.access$4700(this$0);
        this$0.itemTitle = val$item.title;
        this$0.trackTitle = "";
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackComment = "";
        this$0.itemDescription = val$item.description;
        AudioPlayer.access$4300(this$0);
        this$0.buffering = true;
        this$0.showDialog(2);
    }
}

package com.valterio.broery_marantika.offline;

/**
 * Applies track metadata for the item once it arrives and moves the player into buffering.
 */
final class AudioPlayer$17 implements TrackInfoListener {
    final AudioPlayer this$0;
    final AudioItem val$item;

    AudioPlayer$17(AudioPlayer player, AudioItem item) {
        this$0 = player;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closes dialog 3 before opening dialog 2 so only one of them is shown.
        this$0.removeDialog(3);
        AudioPlayer.access$4500(this$0);
        this$0.itemTitle = val$item.title;
        if (info != null) {
            this$0.trackTitle = info.title;
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
        } else {
            this$0.trackTitle = "";
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
        }
        this$0.trackComment = "";
        this$0.itemDescription = val$item.description;
        AudioPlayer.access$4300(this$0);
        this$0.buffering = true;
        AudioPlayer.access$4700(this$0);
        this$0.showDialog(2);
    }
}

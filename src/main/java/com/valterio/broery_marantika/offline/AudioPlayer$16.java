package com.valterio.broery_marantika.offline;

/**
 * Resolver callback bound to one AudioPlayer and the item whose stream is being resolved.
 */
final class AudioPlayer$16 implements StreamResolver.Callback {
    final AudioPlayer this$0;
    final AudioItem val$item;

    AudioPlayer$16(AudioPlayer player, AudioItem item) {
        this$0 = player;
        val$item = item;
    }

    @Override
    public final void onResolved(ResolvedStream result) {
        AudioPlayer.access$2900(this$0, val$item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Remember the URL that could not be resolved
        if (errorCode == -3 || errorCode == -1) {
            this$0.failedUrl = url;
        }
    }
}

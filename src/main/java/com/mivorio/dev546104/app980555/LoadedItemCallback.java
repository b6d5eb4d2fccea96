package com.mivorio.dev546104.app980555;

/**
 * Passes results for one item to Audio539260.
 */
final class LoadedItemCallback implements StreamMetadataTask.StreamMetadataCallback,
        StreamMetadataTask.ErrorCallback {

    final Audio539260 this_outer;
    final AudioItem item;

    LoadedItemCallback(Audio539260 this_outer, AudioItem item) {
        this.this_outer = this_outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(LoadedItem loadedItem) {
        this_outer.showTrackInfo(item, loadedItem);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 store the stream, so it is not asked again, and tell the user; all
        // other error codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this_outer.lastBadHtml = errorMessage;
            new UnableToGetInfoRunnable(this_outer).run();
        }
    }

}

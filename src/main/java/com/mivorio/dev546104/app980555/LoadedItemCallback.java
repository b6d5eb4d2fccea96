package com.mivorio.dev546104.app980555;

/**
 * Passes results for one item to Audio539260.
 */
final class LoadedItemCallback implements StreamMetadataTask.StreamMetadataCallback,
        StreamMetadataTask.ErrorCallback {

    final Audio539260 activity;
    final AudioItem item;

    LoadedItemCallback(Audio539260 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(LoadedItem loadedItem) {
        activity.showTrackInfo(item, loadedItem);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only a missing status page or a page that is no status line store the stream, so it is
        // not asked again, and tell the user; all other error codes are ignored.
        if (errorCode == StreamMetadataTask.ERROR_NO_STATUS_PAGE
                || errorCode == StreamMetadataTask.ERROR_NOT_STATUS_LINE) {
            activity.lastBadHtml = url;
            new UnableToGetInfoRunnable(activity).run();
        }
    }

}

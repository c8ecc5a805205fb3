/*
 * Takes the outcome of a stream metadata lookup for one item and passes it to the owner's
 * showTrackInfo. Errors go there too, with StationInfo.none(), so the dialog appears either way.
 */
package com.ixlerel.dev14624.app1071807;

/**
 * Callback holding the owner and item. A result is passed to showTrackInfo.
 */
final class Podcast_1608104154_fcb1f494d0_StationInfoCallback implements StreamMetadataTask.Listener {
    final Podcast_1608104154_fcb1f494d0 owner;
    final AudioItem item;

    Podcast_1608104154_fcb1f494d0_StationInfoCallback(Podcast_1608104154_fcb1f494d0 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StationInfo stationInfo) {
        owner.showTrackInfo(item, stationInfo);
    }

    @Override
    public final void onError(String link, int statusCode) {
        // Only a bad link or a link to no station is remembered. Every error shows the item's own info.
        if (statusCode == StreamMetadataTask.ERROR_BAD_LINK || statusCode == StreamMetadataTask.ERROR_NO_STATION) {
            // Overwrites any earlier bad link on the owner; other error codes leave it as it was.
            owner.lastBadLink = link;
        }
        owner.showTrackInfo(item, StationInfo.none());
    }
}

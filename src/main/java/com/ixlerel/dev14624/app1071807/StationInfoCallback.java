/*
 * Both outcomes end in owner.applyTrackInfo, so the dialog is always filled. A failure fills it
 * with StationInfo.none(), and some failures are also recorded on the owner.
 */
package com.ixlerel.dev14624.app1071807;

/**
 * Shows a live stream's station info in the podcast screen's track-info dialog. A link that gave no station info
 * for a reason asking again would not change is remembered, so the screen does not ask it again.
 */
final class StationInfoCallback implements StreamMetadataTask.Listener {
    final Podcast_1608104154_b2647be859 owner;
    final AudioItem item;

    StationInfoCallback(Podcast_1608104154_b2647be859 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(StationInfo info) {
        owner.applyTrackInfo(item, info);
    }

    @Override
    public void onError(String link, int code) {
        // Only these two codes mark the link in owner.lastBadLink. An ERROR_NETWORK failure is not
        // kept, so a later request for the same link asks the server again.
        if (code == StreamMetadataTask.ERROR_BAD_LINK || code == StreamMetadataTask.ERROR_NO_STATION) {
            owner.lastBadLink = link;
        }
        owner.applyTrackInfo(item, StationInfo.none());
    }
}

/*
 * The owner's trackInfo fields are the dialog's content. They are all overwritten here, and the
 * scroll position is reset, before TRACK_INFO_DIALOG is shown, so nothing from an earlier track
 * remains.
 */
package com.ixlerel.dev14624.app1071807;

/**
 * Shows the tags read from a track in the podcast screen's track-info dialog, in place of the progress
 * dialog; a track that could not be read shows its title and description only.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Podcast_1608104154_b2647be859 owner;
    final AudioItem item;

    TrackInfoCallback(Podcast_1608104154_b2647be859 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        owner.removeDialog(Podcast_1608104154_b2647be859.PROGRESS_DIALOG);
        // Clearing the pending task and item before the dialog opens marks the lookup as finished
        // on the owner.
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // Only a null info gives empty texts. A tag that is missing from a track that was read
        // stays null.
        owner.trackInfoArtist = info != null ? info.artist : "";
        owner.trackInfoAlbum = info != null ? info.album : "";
        owner.trackInfoYear = info != null ? info.year : "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Podcast_1608104154_b2647be859.TRACK_INFO_DIALOG);
    }
}

/*
 * Shows the track-info dialog for an item using only the item's own title and description, with
 * the artist, album, year and Shoutcast fields blank.
 */
package com.ixlerel.dev14624.app1071807;

/**
 * Same display as a null lookup result, but without any lookup.
 */
final class Podcast_1608104154_fcb1f494d0_ItemInfoTask implements Runnable {
    final Podcast_1608104154_fcb1f494d0 owner;
    final AudioItem item;

    Podcast_1608104154_fcb1f494d0_ItemInfoTask(Podcast_1608104154_fcb1f494d0 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // The progress dialog is removed first. The owner's fields are then reset and refilled,
        // and the views are updated before showingTrackInfo is set and dialog 2 is shown, so the
        // dialog opens on the new values.
        this.owner.removeDialog(Podcast_1608104154_fcb1f494d0.trackInfoProgressDialogId);
        Podcast_1608104154_fcb1f494d0.resetTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Podcast_1608104154_fcb1f494d0.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}

/*
 * Takes the tag lookup result for one item and fills the owner's track-info fields from it before
 * showing the info dialog. The title and description always come from the item itself, and the
 * Shoutcast field is always left blank.
 */
package com.ixlerel.dev14624.app1071807;

/**
 * Fills the owner's track fields from the lookup and shows dialog 2.
 */
final class Podcast_1608104154_fcb1f494d0_TrackInfoCallback implements TrackInfoListener {
    final Podcast_1608104154_fcb1f494d0 owner;
    final AudioItem item;

    Podcast_1608104154_fcb1f494d0_TrackInfoCallback(Podcast_1608104154_fcb1f494d0 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the fields are reset and refilled.
        owner.removeDialog(Podcast_1608104154_fcb1f494d0.trackInfoProgressDialogId);
        Podcast_1608104154_fcb1f494d0.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year instead of leaving earlier values.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Blanked on every result, so a Shoutcast value set by an earlier display does not carry
        // over into this one.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast_1608104154_fcb1f494d0.updateTrackInfoViews(owner);
        // Set only after updateTrackInfoViews, so the flag goes up once the views hold the new
        // values.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

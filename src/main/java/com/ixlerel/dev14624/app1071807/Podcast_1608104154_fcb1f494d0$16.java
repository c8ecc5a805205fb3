package com.ixlerel.dev14624.app1071807;

/**
 * Fills the owner's track fields from the lookup and shows dialog 2.
 */
final class Podcast_1608104154_fcb1f494d0$16 implements TrackInfoCallback {
    final Podcast_1608104154_fcb1f494d0 owner;
    final AudioItem val$item;

    Podcast_1608104154_fcb1f494d0$16(Podcast_1608104154_fcb1f494d0 activity, AudioItem audioItem) {
        this.owner = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are reset and refilled.
        owner.removeDialog(3);
        Podcast_1608104154_fcb1f494d0.resetTrackInfo(owner);
        owner.trackTitle = val$item.title;
        // A null trackInfo blanks artist, album and year instead of leaving earlier values.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = val$item.description;
        Podcast_1608104154_fcb1f494d0.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are set.
        Podcast_1608104154_fcb1f494d0.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}

/*
 * Fills the player's track info fields from a finished lookup and shows them. The title and
 * description always come from the audio item; artist, album and genre come from the result, or
 * are empty when it is null; and the comment is always cleared. The progress dialog is removed
 * first, the fields are reset before being set and applied after, and prepareTrackInfo runs only
 * once trackInfoLoaded is true, just before the track info dialog opens.
 */
package com.ixlerel.dev14624.app1071807;

final class AudioItemInfoCallback implements TrackInfoListener {
    final Audioplayer_1608104154_6031455467 player;
    final AudioItem item;

    AudioItemInfoCallback(Audioplayer_1608104154_6031455467 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(Audioplayer_1608104154_6031455467.PROGRESS_DIALOG);
        player.resetTrackInfo();
        player.infoTitle = item.title;
        if (info != null) {
            player.infoArtist = info.artist;
            player.infoAlbum = info.album;
            player.infoGenre = info.genre;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoComment = "";
        player.infoDescription = item.description;
        player.applyTrackInfo();
        player.trackInfoLoaded = true;
        player.prepareTrackInfo();
        player.showDialog(Audioplayer_1608104154_6031455467.TRACK_INFO_DIALOG);
    }
}

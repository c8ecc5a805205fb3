/*
 * Shows the track info dialog with only the audio item's title and description, leaving artist,
 * album, genre and comment empty; AudioItemLoadCallback runs it after a metadata error. Unlike
 * AudioItemInfoCallback, it calls prepareTrackInfo before setting the fields, and it sets
 * trackInfoLoaded before the dialog opens.
 */
package com.ixlerel.dev14624.app1071807;

final class ShowTrackInfoTask implements Runnable {
    final Audioplayer_1608104154_6031455467 player;
    final AudioItem item;

    ShowTrackInfoTask(Audioplayer_1608104154_6031455467 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1608104154_6031455467.PROGRESS_DIALOG);
        player.resetTrackInfo();
        player.prepareTrackInfo();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        player.applyTrackInfo();
        player.trackInfoLoaded = true;
        player.showDialog(Audioplayer_1608104154_6031455467.TRACK_INFO_DIALOG);
    }
}

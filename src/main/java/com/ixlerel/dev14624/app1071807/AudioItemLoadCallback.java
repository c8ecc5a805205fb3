package com.ixlerel.dev14624.app1071807;

final class AudioItemLoadCallback implements StreamMetadataTask.Listener {
    final Audioplayer_1608104154_6031455467 player;
    final AudioItem item;

    AudioItemLoadCallback(Audioplayer_1608104154_6031455467 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(StationInfo info) {
        player.onShoutcastInfoLoaded(item, info);
    }

    @Override
    public final void onError(String link, int code) {
        // Only a bad link and no station there keep the link, which the player does
        // not ask again. Every error shows the track's own title and description.
        switch (code) {
            default:
                break;
            case StreamMetadataTask.ERROR_BAD_LINK:
            case StreamMetadataTask.ERROR_NO_STATION:
                player.noStationInfoLink = link;
        }
        new ShowTrackInfoTask(player, item).run();
    }
}

package com.ixlerel.dev14624.app1071807;

final class AudioItemLoadCallback implements ShoutcastInfoLoader.Listener {
    final Audioplayer_1608104154_6031455467 player;
    final AudioItem item;

    AudioItemLoadCallback(Audioplayer_1608104154_6031455467 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        player.onShoutcastInfoLoaded(item, info);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 store the message as the player's status text. All other codes are
        // dropped.
        switch (code) {
            default:
                return;
            case -3:
            case -1:
                player.shoutcastStatusMessage = message;
        }
    }
}

package com.ixlerel.dev14624.app1071807;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1608104154_6031455467 player;

    TrackInfoErrorTask(Audioplayer_1608104154_6031455467 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}

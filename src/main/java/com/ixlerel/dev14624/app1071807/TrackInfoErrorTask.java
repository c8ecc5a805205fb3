/*
 * Removes the player's progress dialog and shows a long toast saying the track info could not be
 * got, with the player as the toast's context.
 */
package com.ixlerel.dev14624.app1071807;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1608104154_6031455467 player;

    TrackInfoErrorTask(Audioplayer_1608104154_6031455467 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1608104154_6031455467.PROGRESS_DIALOG);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

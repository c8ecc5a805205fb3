/*
 * Ends a failed track-info request: it removes the progress dialog and shows a long toast saying
 * the track info could not be got, leaving the owner's fields untouched.
 */
package com.ixlerel.dev14624.app1071807;

import android.widget.Toast;

final class Podcast_1608104154_fcb1f494d0_TrackInfoErrorTask implements Runnable {
    final Podcast_1608104154_fcb1f494d0 owner;

    Podcast_1608104154_fcb1f494d0_TrackInfoErrorTask(Podcast_1608104154_fcb1f494d0 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Podcast_1608104154_fcb1f494d0.trackInfoProgressDialogId);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

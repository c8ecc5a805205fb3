/*
 * Keeps the screen and the item so it can be posted and run later; it passes StationInfo.none() in
 * place of tags that could not be read.
 */
package com.ixlerel.dev14624.app1071807;

/**
 * Shows the track-info dialog of a bundled track whose file could not be opened: its title and description only.
 */
final class AssetFailureRunnable implements Runnable {
    final Podcast_1608104154_b2647be859 owner;
    final AudioItem item;

    AssetFailureRunnable(Podcast_1608104154_b2647be859 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.applyTrackInfo(item, StationInfo.none());
    }
}

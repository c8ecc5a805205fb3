/*
 * Holds the owning screen and, when run, removes its PROGRESS_DIALOG; the screen stays referenced
 * for as long as the runnable is kept.
 */
package com.ixlerel.dev14624.app1071807;

/**
 * Closes the podcast screen's progress dialog when it has no track to get the info of.
 */
final class NoItemRunnable implements Runnable {
    final Podcast_1608104154_b2647be859 owner;

    NoItemRunnable(Podcast_1608104154_b2647be859 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(Podcast_1608104154_b2647be859.PROGRESS_DIALOG);
    }
}

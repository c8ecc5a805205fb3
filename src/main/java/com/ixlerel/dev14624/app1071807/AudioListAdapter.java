/*
 * Holds only two callback interfaces, so a row adapter can report taps and context-menu requests
 * by index without knowing its screen's class.
 */
package com.ixlerel.dev14624.app1071807;

import android.view.ContextMenu;

/**
 * What a list of audio tracks tells its screen: a row was tapped, or a row's context menu is being built. The
 * podcast screens' PodcastAdapter calls its screen through these.
 */
public final class AudioListAdapter {

    /**
     * Never instantiated; it only groups the interfaces.
     */
    private AudioListAdapter() {
    }

    public interface OnItemClickListener {
        /** The row of the index was tapped; a negative index is a row no longer bound to a track. */
        void onItemClick(int index);
    }

    public interface OnItemContextMenuListener {
        /** Fills the context menu of the row of the index. */
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }
}

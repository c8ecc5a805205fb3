package com.ixlerel.dev14624.app1071807;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's audio player service. A running service plays the list with id playlistId; when it has lost that
 * list (the process was restarted), a playlist manager that loads or expands the list of that id hands it back
 * through onPlaylistLoaded / onPlaylistExpanded.
 */
public class AudioService extends Service {

    private static AudioService running;

    volatile String playlistId;
    volatile Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (AudioService.class) {
            running = this;
        }
    }

    @Override
    public void onDestroy() {
        synchronized (AudioService.class) {
            if (running == this) {
                running = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called by a playlist manager, on its worker thread, with a list it has loaded from its file. */
    static void onPlaylistLoaded(Playlist loaded) {
        takeBack(loaded);
    }

    /** Called by a playlist manager, on its worker thread, with the list it has just expanded (as it was before). */
    static void onPlaylistExpanded(Playlist original) {
        takeBack(original);
    }

    private static synchronized void takeBack(Playlist list) {
        if (running != null && running.playlist == null && list != null && list.id.equals(running.playlistId)) {
            running.playlist = list;
        }
    }
}

/*
 * Keeps at most one MediaPlayer: startTrack releases the old one, builds a new one and prepares it
 * asynchronously, and onPrepared seeks and starts it, after which a main-thread ticker reports the
 * position every second. Every state change goes through setState, which writes the play state to
 * the cache, mirrors it into the playlist, broadcasts STATE_CHANGED and moves the foreground
 * notification. The static running field lets playlist managers reach the live instance; takeBack,
 * onPlay and setPlaylist change playlist, playlistId and the pending track under the AudioService
 * class lock. The cache service is bound in onCreate and may still be null, so every cache call
 * checks it first.
 */
package com.ixlerel.dev14624.app1071807;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * The app's audio player service. The screens bind it (START), hand it their playlist and start it with PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT; the ad helper pauses and resumes it around an interstitial (PAUSE_IF_PLAYING,
 * PLAY_IF_PAUSED). It plays the list's tracks with MediaPlayer (a file the audio cache has downloaded instead of
 * the network, an asset of the list's folder, or the uri by streaming), follows the list's repeat and shuffle
 * modes at the end of a track, keeps each track's position and play state in the cache, holds a foreground
 * notification with its controls while it plays, and tells the screens by local broadcasts.
 * A running service plays the list with id playlistId; when it has lost that list (the process was restarted),
 * a playlist manager that loads or expands the list of that id hands it back through onPlaylistLoaded /
 * onPlaylistExpanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Playing and Paused always have a prepared player; every change to Stopped follows
     * releasePlayer, so Stopped means there is no player.
     */
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.ixlerel.dev14624.app1071807.";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PAUSED = PREFIX + "broadcast.PAUSED";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_FILE = PREFIX + "extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    /**
     * Milliseconds between position reports.
     */
    private static final int POSITION_INTERVAL = 1000;

    /**
     * The instance between onCreate and onDestroy, read and written under the class lock so the
     * static takeBack can find it.
     */
    private static AudioService running;

    /** The kind of screen whose list plays (2: a podcast or the audio player); echoed in STATE_CHANGED. */
    public int playerType;
    /** The index of the service's current track in its list; -1 when there is none. */
    public volatile int trackIndex = -1;

    /**
     * The id of the list meant to play; it is kept while playlist is null and a load is under way.
     */
    volatile String playlistId;
    volatile Playlist playlist;

    private volatile State state = State.Stopped;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    private MediaPlayer player;
    /** Where the track being prepared starts, or -1 for its start. */
    private int startPosition = -1;
    /** The track and position to play once the list of playlistId is handed back. */
    private int pendingIndex = -1;
    private int pendingSeek = -1;
    private String loadingTitle;
    /**
     * Starts true, so a list uses the cache until the service is told otherwise.
     */
    private boolean playlistActive = true;
    private AudioCacheService cacheService;
    /**
     * Bound to the main looper, so the ticker and a handed-back play run on the main thread even
     * when takeBack is called from a manager's worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a ServiceBinder carries the service reference; any other binder leaves
            // cacheService null.
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** While a track plays: its position to the screens and to the cache, once a second. */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once the state leaves Playing, so pause needs no removeCallbacks
            // of its own.
            if (isPlaying()) {
                reportPosition(player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    private final Runnable playPending = new Runnable() {
        @Override
        public void run() {
            // Plays only if the list is still the one wanted: a PLAY for another id between the
            // post and the run changes playlistId, and this pending play is dropped.
            if (playlist != null && playlist.id.equals(playlistId)) {
                play(pendingIndex, pendingSeek);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (AudioService.class) {
            running = this;
        }
        // On O and later the channel must exist before the first startForeground; IMPORTANCE_LOW
        // keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE creates the cache service when needed; cacheService stays null until
        // onServiceConnected.
        bindService(new Intent(AudioCacheService.AUDIO_CACHE_ACTION_START, null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        synchronized (AudioService.class) {
            // Clears the field only if no newer instance has already replaced it.
            if (running == this) {
                running = null;
            }
        }
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // A new track starts only when previous() returns true, at the index the list then
            // holds as current.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex(), -1);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex(), -1);
            }
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            if (isPlaying()) {
                pause();
                // Tells the screens which item was paused, so a later PLAY_IF_PAUSED can name it
                // back.
                broadcast(new Intent(BROADCAST_PAUSED).putExtra(EXTRA_AUDIO_ITEM, currentItem));
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            // Resumes only the item that was paused: a different track started meanwhile stays as
            // it is. getCurrentItem() is never null, and matches(null) is false.
            if (isPaused() && getCurrentItem().matches((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM))) {
                resume();
            }
        }
        // START_NOT_STICKY: a service killed by the system is not recreated with a null intent;
        // the next PLAY brings the list back.
        return START_NOT_STICKY;
    }

    /**
     * Plays the intent's track of the list the screen has handed over; a list named by PLAYLIST_ID that the
     * service does not hold is loaded by its manager first (PLAYLIST_LOAD_INTENT), TITLE standing for it meanwhile.
     */
    private void onPlay(Intent intent) {
        // playerType keeps its earlier value when the extra is absent.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // No id, or the id of the list already held: it plays straight from that list.
        if (id == null || (playlist != null && id.equals(playlist.id))) {
            play(index, seekTo);
            return;
        }
        // Another list is wanted: the old track stops first, keeping its position in the cache,
        // before the list is dropped.
        halt();
        // Changed together under the class lock, so takeBack never sees the new id with the old
        // list.
        synchronized (AudioService.class) {
            playlistId = id;
            playlist = null;
            pendingIndex = index;
            pendingSeek = seekTo;
        }
        // With no current item, getNowPlayingText shows the loading title in the meantime.
        currentItem = null;
        loadingTitle = intent.getStringExtra(EXTRA_TITLE);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            if (load != null) {
                // The manager it starts hands the list back through takeBack; without a load
                // intent the service just waits for a matching list to arrive.
                load.send();
            }
        } catch (PendingIntent.CanceledException e) {
            Log.w("AudioService", e);
            // A cancelled PendingIntent ends in the error broadcast, naming the loading title.
            fail();
        }
    }

    /** Resumes the paused track when it is the one asked for, else starts the track (the list's current one for -1). */
    private void play(int index, int seekTo) {
        // An empty or missing list plays nothing and changes no state.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An invalid index such as -1 falls back to the list's current index, e.g. 3, and to 0
            // when that is invalid too.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The same track already prepared is not reloaded: a paused one resumes, a playing one
        // goes on untouched.
        if (hasMedia() && playlist.getItem(index).matches(currentItem)) {
            playlist.setCurrentIndex(index);
            trackIndex = index;
            if (isPaused()) {
                if (seekTo >= 0) {
                    // A seek applies only when resuming from pause; a track already playing
                    // ignores seekTo.
                    player.seekTo(seekTo);
                }
                resume();
            }
            return;
        }
        startTrack(index, seekTo);
    }

    /** Prepares the list's track at the index and plays it from seekTo (its start for -1) once prepared. */
    private void startTrack(int index, int seekTo) {
        // Releasing first stops the ticker and the old player, so the old track's callbacks can no
        // longer reach the new one.
        releasePlayer();
        playlist.setCurrentIndex(index);
        trackIndex = index;
        AudioItem item = playlist.getItem(index);
        // Runs while currentItem and state still describe the old track, so the old track is
        // marked STOPPED in the cache; saveState skips it when nothing was prepared.
        saveState(State.Stopped); // the track that played before
        currentItem = item;
        loadingTitle = null;
        startPosition = seekTo;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String downloaded = downloadedFile(item);
            // A downloaded file always wins over the uri; streaming is true only for a remote or
            // live track with no usable download.
            streaming = downloaded == null && item.isRemote();
            if (downloaded != null) {
                player.setDataSource(downloaded);
            } else if (item.isAsset()) {
                // Assets are read from the list's folder inside the APK; MediaPlayer lets the
                // caller close the descriptor once setDataSource has returned.
                AssetFileDescriptor asset = getAssets().openFd(Playlist.assetPath(playlist.folder, item));
                try {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                } finally {
                    asset.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            Log.w("AudioService", e);
            fail();
            return;
        }
        // Preparing is set only once prepareAsync has been called without error; a failure has
        // already gone through fail() and returned.
        setState(State.Preparing);
    }

    /** The file the audio cache has downloaded for the item, or null when it is to be played from its uri. */
    private String downloadedFile(AudioItem item) {
        // Used only when the list uses the cache, the cache service is bound and it marks the uri
        // as cached.
        if (playlistActive && cacheService != null && cacheService.isCachedFile(item.uri)) {
            String path = cacheService.getFilePath(item.uri);
            // The cache can mark a uri as cached after its file has gone; the uri is then played
            // instead.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only a positive position seeks; -1 and 0 both start at the beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        resume();
    }

    /** At the end of a track: the next one under the list's repeat and shuffle modes, or a stop at the list's end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        releasePlayer();
        // Stored as 0, so a finished track starts over next time; currentItem is still the
        // finished track here.
        savePosition(0);
        // The state is still Playing at this point, so hasMedia() is true and the finished track
        // is written to the cache as STOPPED when the list ends.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex(), -1);
        } else {
            setState(State.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w("AudioService", "MediaPlayer error " + what + ", " + extra);
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /** The track can't be played: the player stops and the screens get the reason. */
    private void fail() {
        releasePlayer();
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, getNowPlayingText())));
    }

    private void resume() {
        // Needs a prepared player: it is called from onPrepared or for a paused track.
        player.start();
        setState(State.Playing);
        // Removing first keeps a single ticker even when resume runs twice.
        handler.removeCallbacks(positionTicker);
        handler.postDelayed(positionTicker, POSITION_INTERVAL);
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            // The position is kept at each pause, so the screens can resume there.
            savePosition(player.getCurrentPosition());
            setState(State.Paused);
        }
    }

    private void stop() {
        halt();
        stopSelf();
    }

    /** Ends the current track where it is, keeping its position. */
    private void halt() {
        if (hasMedia()) {
            // The position is read before the release, while the player still has it.
            savePosition(player.getCurrentPosition());
        }
        releasePlayer();
        // Skips a second STATE_CHANGED and notification change when already stopped.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Keeps the position of the current track in the cache, for the screens to resume it there. */
    private void savePosition(int position) {
        // Needs all three: a list that uses the cache, a bound cache service and a current track.
        if (playlistActive && cacheService != null && currentItem != null) {
            cacheService.setItemProgress(currentItem.uri, position);
        }
    }

    /** The current track's position to the cache and, by POSITION_CHANGED, to the screens. */
    private void reportPosition(int position) {
        savePosition(position);
        // currentItem is non-null here: the ticker and seekTo call this only with a prepared
        // track.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_FILE, currentItem.uri)
                .putExtra(EXTRA_SEEK_POSITION, position));
    }

    /**
     * Keeps the current track's play state in the cache, as the screens read it: STREAMING or PLAYING while it plays,
     * PAUSED when paused, STOPPED once it has stopped after playing.
     */
    private void saveState(State newState) {
        // Preparing writes nothing, and neither does Stopped without a prepared track, so a track
        // that never got prepared keeps the state it had in the cache.
        if (!playlistActive || cacheService == null || currentItem == null || newState == State.Preparing
                || (newState == State.Stopped && !hasMedia())) {
            return;
        }
        // Playing while streaming gives STREAMING; Playing from a file gives PLAYING.
        cacheService.setItemState(currentItem.uri, newState == State.Stopped ? CacheItem.State.STOPPED
                : newState == State.Paused ? CacheItem.State.PAUSED
                : streaming ? CacheItem.State.STREAMING : CacheItem.State.PLAYING);
    }

    private void setState(State newState) {
        // saveState runs before the field changes, since its hasMedia() check must see the old
        // state.
        saveState(newState);
        state = newState;
        // Read once into a local, as another thread may set playlist to null meanwhile.
        Playlist list = playlist;
        if (list != null) {
            list.state = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, getCurrentItem()));
        // Stopped drops the notification along with the foreground; Paused leaves the foreground
        // but keeps an updated notification with a Play button; Preparing and Playing hold the
        // foreground with a fresh notification.
        if (newState == State.Stopped) {
            stopForeground(true);
        } else if (newState == State.Paused) {
            stopForeground(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(R.id.audio_player_notification, buildNotification());
        } else {
            startForeground(R.id.audio_player_notification, buildNotification());
        }
    }

    /** The now-playing text and the list's title, opening the list's screen, with the player's controls. */
    private Notification buildNotification() {
        // the screen that is open comes back, rather than another copy of it
        Intent screen = new Intent().putExtra("fromNotification", true)
                .setClassName(this, AudioService.class.getPackage().getName() + "." + playlist.folder)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The screen's class is this package plus the list's folder, so a list's folder must equal
        // its screen's simple class name; playlist must be held here, as folder and title are read
        // from it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(isPaused() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.title)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, 0))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_previous),
                        controlIntent(ACTION_PREVIOUS, 1));
        // The middle button follows the state: Play while paused, Pause otherwise.
        if (isPaused()) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_play),
                    controlIntent(ACTION_PLAY, 2));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_pause),
                    controlIntent(ACTION_PAUSE, 3));
        }
        return builder
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_stop),
                        controlIntent(ACTION_STOP, 4))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next),
                        controlIntent(ACTION_NEXT, 5))
                .build();
    }

    /**
     * Sends the action straight to this service, so a tap arrives in onStartCommand; each control
     * has a request code of its own.
     */
    private PendingIntent controlIntent(String action, int requestCode) {
        return PendingIntent.getService(this, requestCode, new Intent(action, null, this, AudioService.class), 0);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Installs the list the next PLAY plays from; what plays goes on. */
    public void setPlaylist(Playlist list) {
        synchronized (AudioService.class) {
            // A list from another source replaces the old one, whose state is set to Stopped since
            // nothing plays from it any more; a list from the same source keeps its state.
            if (playlist != null && !playlist.sameSource(list)) {
                // the list that was playing is no longer the service's
                playlist.state = State.Stopped;
            }
            playlist = list;
            // A null list clears the id too, so no list handed back will match.
            playlistId = list != null ? list.id : null;
        }
    }

    /**
     * Whether the list uses the audio cache: its downloaded files play, and positions are kept. It does from the
     * start, whichever path plays it first.
     */
    public void setPlaylistActive(boolean active) {
        // Read on every cache access: with false, downloadedFile returns null and no position or
        // state is written.
        playlistActive = active;
    }

    public State getPlayerState() {
        return state;
    }

    /** The current track; the empty item when there is none. */
    public AudioItem getCurrentItem() {
        AudioItem item = currentItem;
        return item != null ? item : AudioItem.empty();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /** The current track's title (its uri when it has none), the title of a list being loaded, else no_track. */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item != null) {
            // A track with an empty or null title shows its uri.
            return item.title != null && item.title.length() > 0 ? item.title : item.uri;
        }
        return loadingTitle != null && loadingTitle.length() > 0 ? loadingTitle : getString(R.string.no_track);
    }

    /** True when a track is prepared: its position and duration are known. */
    public boolean hasMedia() {
        return state == State.Playing || state == State.Paused;
    }

    /** The position in the current track in ms; -1 when no track is prepared. */
    public int getCurrentPosition() {
        return hasMedia() ? player.getCurrentPosition() : -1;
    }

    /** The length of the current track in ms; 0 when no track is prepared. */
    public int getDuration() {
        return hasMedia() ? player.getDuration() : 0;
    }

    public void seekTo(int position) {
        if (hasMedia()) {
            player.seekTo(position);
            reportPosition(position);
        } else if (state == State.Preparing) {
            startPosition = position;
        }
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while a track is played from the network rather than from a file. */
    public boolean isStreaming() {
        // streaming keeps its value from the last startTrack, so the state check is what makes it
        // false once stopped.
        return state != State.Stopped && streaming;
    }

    /** True while a track is played from a file: an asset, a local file or a downloaded one. */
    public boolean isLocalPlayback() {
        return state != State.Stopped && !streaming;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no list, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** Called by a playlist manager, on its worker thread, with a list it has loaded from its file. */
    static void onPlaylistLoaded(Playlist loaded) {
        takeBack(loaded);
    }

    /** Called by a playlist manager, on its worker thread, with the list it has just expanded. */
    static void onPlaylistExpanded(Playlist expanded) {
        takeBack(expanded);
    }

    /** A running service waiting for the list of playlistId takes it, and plays the track it was asked for. */
    private static synchronized void takeBack(Playlist list) {
        // a list without tracks is not taken: the service waits on for one that has them
        if (running != null && running.playlist == null && list != null && list.size() > 0
                && list.id.equals(running.playlistId)) {
            // Holds the same class lock as onPlay and setPlaylist, so the id check and this
            // assignment cannot interleave with a new PLAY. Only a waiting service, one whose
            // playlist is null, takes the list; a service already holding one ignores later lists.
            running.playlist = list;
            // Posted to the main handler because managers call this on their worker thread;
            // playPending checks the id again when it runs.
            running.handler.post(running.playPending);
        }
    }
}

/*
 * Shows one podcast episode taken from a shared playlist, and lets the user play, pause, rewind,
 * stream or download it. On start the screen takes the playlist from the playlist manager and
 * picks the track index from saved state or from the TRACK_INDEX extra. It then binds the audio
 * and cache services and registers three local broadcast receivers; onStop undoes each of these
 * steps. Playback commands reach the audio service as intents or direct calls, while downloads and
 * saved positions go to the cache service. Each receiver acts only on broadcasts for the shown
 * track's URI, and updates the status text, seek bar, play/pause buttons and menu items.
 */
package com.ixlerel.dev14624.app1071807;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Several view fields are filled lazily with findViewById and some are cleared in onStop, so the
 * helpers look views up again when they find null. Because binding is asynchronous, most methods
 * also check that each service is bound.
 */
public class Podcast_1608104154_b2647be859_Episode extends AndromoActivity {
    // Current playlist and track.
    private Playlist playlist;
    /**
     * Index into the playlist of the episode shown here, with -1 meaning none has been loaded.
     * Only loadTrack sets it, and only after playlist.getItem returned an item.
     * onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * Static, so one value is shared by every instance of this screen. When false, the download
     * options-menu items stay hidden and the download context entries are never added. Nothing in
     * this class assigns it.
     */
    private static boolean downloadEnabled = true;

    // Menu items.
    private MenuItem gotoTrackMenuItem;
    /**
     * These menu items are captured in onCreateOptionsMenu and stay null until the menu exists, so
     * every use checks for null first.
     */
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;

    /**
     * The seek bar works in the units the audio service reports for position and duration.
     * loadTrack sets its max to item.duration * 1000, so a duration of 90 gives a max of 90000.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView, timeTotalView;
    private TextView statusView;
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    /**
     * Found lazily by hideDownloadProgress and scaleAndShowDownloadProgress. It is shown only
     * while the download broadcasts report a known total size.
     */
    private ProgressBar downloadProgress;

    // UI state.
    private PlayMode playMode = PlayMode.STREAM;

    // Service binding state.
    private AudioService audioService;
    /**
     * The "requested" flag is set before bindService, so a second onStart can't bind twice, and
     * onStop uses it to decide whether to unbind even if the connection never arrived. The "bound"
     * flag becomes true only when the connection delivers a non-null service.
     */
    private boolean audioServiceBound, audioBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Same pair of flags for the cache service. Here the bound flag is set as soon as the
     * connection fires, even when the service reference turns out to be null.
     */
    private boolean cacheServiceBound, cacheBindRequested;

    // Broadcast receivers.
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Broadcasts here are in-process only. The three receivers are registered in onStart and
     * unregistered in onStop, so updates arrive only while the screen is started.
     */
    private LocalBroadcastManager broadcastManager;

    // Current playback indicator blinking.
    private BlinkController blinkTask;
    /**
     * The blink runnable flips this flag on each tick to alternate the current-time label between
     * visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Handler on the thread that creates the activity. It is used to restore the status text 4500
     * ms after a delete message is shown.
     */
    private final Handler handler = new Handler();

    /**
     * Set from the toolbar swatch and used as the background of the controls bar and the episode
     * header.
     */
    private int toolbarColor;

    /**
     * Default tint for the play/pause icons and the text labels, used until applyToolbarTint
     * replaces it with the swatch tint or the theme's colour.
     */
    private int toolbarTint = 0xDFFFFFFF;

    // Navigation helper.
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Resource id of the host title, resolved once in onCreate. It is only used to build the
     * analytics name in loadTrack.
     */
    int hostId = -1;
    /**
     * Chooses in onCreateOptionsMenu between promoting the Share item and removing it. Nothing in
     * this class assigns it.
     */
    private boolean showShareOption = true;

    // Click listeners for the play and pause buttons.
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Single listener instances. updatePlayPauseButtons swaps them onto the shared buttons area,
     * so tapping that area plays or pauses depending on the current state.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Runs when the audio service binds. It makes this screen's playlist and the service's
     * playlist agree, then syncs the seek bar, the menu and the paused-blink indicator.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder that holds a reference to the service. If that
            // reference has been cleared, the method returns without marking the service bound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            // Done first so the seek bar reflects the player as soon as the service is known,
            // before the playlist is reconciled.
            setupSeekBar();

            if (playlist != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // There are three cases. If both lists come from the same source, the screen
                    // adopts the service's instance so both share the current index and state. If
                    // the service holds another list but isn't preparing, playing or paused, this
                    // list replaces it. If the service is busy with another list, it is left
                    // untouched.
                    if (playlist.sameSource(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.state != AudioService.State.Preparing
                            && servicePlaylist.state != AudioService.State.Playing
                            && servicePlaylist.state != AudioService.State.Paused) {
                        // The service is idle, hand over this playlist.
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the value this screen sends in its PLAYER_TYPE extras
                        // and requires in STATE_CHANGED broadcasts. Setting it marks the
                        // handed-over playlist as belonging to this kind of player.
                        audioService.playerType = 2;
                    }
                } else {
                    // The service has no playlist or an empty one, so this screen's playlist is
                    // handed over unconditionally.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu, which re-runs onPrepareOptionsMenu so the go-to-track
                // item reflects the reconciled playlist.
                supportInvalidateOptionsMenu();

                // Resumes the paused indicator on connect. Example: the playlist's current index
                // is 3, this screen shows track 3, the player is Paused and the current items
                // match, so the time label starts blinking.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.getPlayerState() == AudioService.State.Paused) {
                    final AudioItem current = playlist.getCurrentItem();
                    if (current != null && current.matches(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
                return;
            }

            // No playlist yet: adopt the service's playlist if it belongs to this screen.
            final Playlist servicePlaylist = audioService.getPlaylist();
            // No playlist has been loaded yet. The service's list is adopted only if it is
            // non-empty, was set by player type 2, and its owner class name equals this class or
            // is contained in this class's name.
            if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {
                final String className = Podcast_1608104154_b2647be859_Episode.this.getClass().getName();
                if (className.equals(servicePlaylist.ownerClassName)
                        || className.contains(servicePlaylist.ownerNamePart)) {
                    playlist = servicePlaylist;
                    // Shows whichever track the adopted playlist marks as current.
                    loadTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The bind-requested flag is left as it is, so onStop still calls unbindService for
            // this connection.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Runs when the cache service binds. It selects the shared cache file, merges this podcast's
     * cache into it, then refreshes status, progress and menu for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // Marked bound even if the reference is gone. Only the block below depends on a live
            // service.
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // The shared file is selected first and the podcast-specific file is then merged
                // into it. onStart repeats the same two calls when the service is already bound.
                audioCacheService.switchCurrentFile("audio_cache.dat");
                audioCacheService.requestMerge("Podcast_1608104154_b2647be859_cache.dat");
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // Take the stored position unless the player is on this track.
                        if (!isCurrentTrackActive()) {
                            // When the player is on this track, setupSeekBar has already shown the
                            // live position. The stored cache position is applied only otherwise,
                            // so it cannot overwrite the live one.
                            restoreProgress(item.uri);
                        }
                    }
                    // Download, cancel and delete visibility depends on cache state that only
                    // became readable now.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The blinking runnable flips the current-time label on each tick and does nothing until
        // that view has been looked up. startBlink and stopBlink control it through the
        // BlinkController.
        blinkTask = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        setToolbarTitle(R.string.Podcast_1608104154_b2647be859_activity_title);

        // Inflate the playback controls.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls stub may be absent from the layout. When present it is inflated with
        // episode_controls, and it is hidden if inflation yields no view.
        if (stub != null) {
            // Set layout ID.
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID leaves the inflated view with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            final View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play/pause buttons.
        if (playButton == null) {
            // Registering for a context menu lets a long press on play, pause or the buttons area
            // open the menu built in onCreateContextMenu.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (hostId == -1) {
            // Resolved only once per instance, while hostId still holds its -1 default.
            hostId = AppInfo.getTitleResId(this, "com.ixlerel.dev14624.app1071807.Podcast_1608104154_b2647be859");
        }

        // The index saved by onSaveInstanceState comes back here. loadTrack only runs at this
        // point if a playlist is already assigned; otherwise onStart loads the restored index
        // after fetching the playlist.
        if (savedInstanceState != null) {
            // Restore track index.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Handle intent extras.
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                // Replaces the playlist with the manager's current one and loads the index from
                // the intent's TRACK_INDEX extra, using -1 when the extra is absent.
                playlist = Podcast_1608104154_b2647be859_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 means no swatch colour yet, so the tint is read from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTint(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only fetched when missing, so a playlist adopted from the service or set by onNewIntent
        // survives a stop/start cycle.
        if (playlist == null) {
            playlist = Podcast_1608104154_b2647be859_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A restored index (not -1) wins; otherwise the intent's TRACK_INDEX extra is used,
            // and nothing is loaded when it is also -1.
            int trackIndex = this.trackIndex;
            if (trackIndex != -1) {
                // Value restored from saved instance state.
                loadTrack(trackIndex);
            } else {
                // From Intent on start.
                final Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Load the preferred play mode.
        playMode = PodcastPreferences.getPlayMode(this);

        // Binding to Audio Service.
        if (!audioServiceBound && !audioBindRequested) {
            // Bound with the START action and player type 2, and BIND_AUTO_CREATE creates the
            // service if needed. It is not started here; startAndBindAudio starts it when playback
            // begins.
            audioBindRequested = true;
            final Intent audioIntent = new Intent("com.ixlerel.dev14624.app1071807.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Binding to Cache Service.
        if (!cacheServiceBound && !cacheBindRequested) {
            // The cache service is both started and bound, so it keeps running after this screen
            // unbinds; BIND_IMPORTANT is passed with the binding. When already bound, the else
            // branch redoes the file switch and merge that the connection callback normally does.
            cacheBindRequested = true;
            final Intent cacheIntent = new Intent("com.ixlerel.dev14624.app1071807.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Start caching service.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            // Switch AudioCache to "audio_cache.dat" file.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            // Restore Podcast-specific cache.
            audioCacheService.requestMerge("Podcast_1608104154_b2647be859_cache.dat");
        }

        // Start listening for audio service broadcasts.
        if (audioReceiver == null) {
            // Receivers are created and registered only while their field is null. onStop nulls
            // them after unregistering, so each start registers exactly once.
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev14624.app1071807.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev14624.app1071807.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev14624.app1071807.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev14624.app1071807.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev14624.app1071807.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Start listening for file download broadcasts.
        if (fileDownloadReceiver == null) {
            // Download broadcasts: progress, done, cancelled and error, each keyed by the FROM_URI
            // extra.
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev14624.app1071807.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev14624.app1071807.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev14624.app1071807.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev14624.app1071807.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                broadcastManager.registerReceiver(fileDownloadReceiver, filter);
            }
        }

        // Start listening for cache broadcasts.
        if (audioCacheReceiver == null) {
            // Cache broadcasts. LOADED is keyed by cache file name, STATUS_CHANGE by the FILE
            // extra and the rest by FROM_URI.
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.ERROR");
            filter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Does nothing unless the audio service connection has already arrived; otherwise the
        // connection callback calls it.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the cache state.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind services.
        if (audioBindRequested) {
            // The requestSave call above runs while audioCacheService still refers to the bound
            // service; after this block it is null. The unbind depends on the requested flag
            // because bindService was called even if the connection never arrived.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister broadcast receivers.
        if (audioReceiver != null) {
            // Each receiver is unregistered and nulled so the next onStart registers a fresh one.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloadReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Dropping the cached views makes later helpers look them up again. With seekBar null,
        // progressUpdater stops rescheduling itself.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int navigationBarColor, int textIconTint) {
        // Apply the swatch colors to the controls and the header.
        if (navigationBarColor != -1) {
            // -1 means the swatch has no colour, and then the current backgrounds stay.
            toolbarColor = navigationBarColor;

            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

            final LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }

        // textIconTint may also be -1, in which case applyToolbarTint falls back to the theme
        // colour.
        applyToolbarTint(textIconTint);
    }

    private void applyToolbarTint(int tintColor) {
        // With -1 the tint comes from the toolbar theme attribute. If that resolves to id 0, the
        // previous toolbarTint is kept.
        if (tintColor == -1) {
            // No swatch color was extracted.
            // Take value specified at the theme.
            final int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarTint = ThemeUtils.extractColor(ThemeUtils.resolveTypedValue(this, toolbarThemeId));
            }
        } else {
            toolbarTint = tintColor;
        }

        final ImageView ivPlay = (ImageView)findViewById(R.id.play);
        if (ivPlay != null) {
            // SRC_IN keeps the icon's shape and replaces its colour with the tint.
            ivPlay.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView ivPause = (ImageView)findViewById(R.id.pause);
        if (ivPause != null) {
            ivPause.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final TextView tvTimeCurrent = (TextView)findViewById(R.id.time_current);
        if (tvTimeCurrent != null) {
            tvTimeCurrent.setTextColor(toolbarTint);
        }

        final TextView tvStatus = (TextView)findViewById(R.id.status_text);
        if (tvStatus != null) {
            tvStatus.setTextColor(toolbarTint);
        }

        final TextView tvTimeTotal = (TextView)findViewById(R.id.time_total);
        if (tvTimeTotal != null) {
            tvTimeTotal.setTextColor(toolbarTint);
        }

        final TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarTint);
        }

        final TextView tvDateText = (TextView)findViewById(R.id.date_text);
        if (tvDateText != null) {
            tvDateText.setTextColor(toolbarTint);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities that count as parents for up navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1608104154_b2647be859_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Read back in onCreate under the same key and applied once a playlist exists.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as onStart's, see the new extras. The
            // playlist is replaced only when the manager has one, and a track is loaded only when
            // TRACK_INDEX is present.
            setIntent(intent);

            final Playlist playlist = Podcast_1608104154_b2647be859_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Captures the download, cancel, delete and go-to-track items so updateMenuItems and
        // updateGotoTrackItem can toggle them without a menu argument.
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);

        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        if (showShareOption) {
            // Share is promoted to the action bar when a Share item exists; the second block also
            // sets its icon.
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Promote Share action always.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set icon resource for Share.
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackMenuItem != null) {
            // Go-to-track is shown only when both lists come from the same source and their
            // current index is neither -1 nor this screen's track. Example: shown track 2 and
            // current index 5 makes it visible; current index 2 hides it.
            if (playlist != null && audioService != null) {
                final boolean listsEqual = playlist.sameSource(audioService.getPlaylist());
                final int currentIndex = playlist.getCurrentIndex();
                gotoTrackMenuItem.setVisible(listsEqual && (currentIndex != -1 && currentIndex != trackIndex));
            } else {
                gotoTrackMenuItem.setVisible(false);
            }
        }

        // Download-related items need download enabled, a bound cache service and a playlist;
        // otherwise all three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            final String currentFileUri = getCurrentFileUri();

            boolean shouldBeVisible = false;
            final AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel are candidates only for a remote item that isn't in the cache
            // yet.
            if (item != null && item.isRemote()) {
                if (!audioCacheService.isCachedFile(currentFileUri)) {
                    shouldBeVisible = true;
                }
            }

            // Menu visibility depends on download status. Only visible for supported links.
            if (downloadMenuItem != null) {
                // canDownload rules out items already queued, downloading, downloaded or playing.
                downloadMenuItem.setVisible(shouldBeVisible && canDownload(currentFileUri));
            }

            if (cancelDownloadMenuItem != null) {
                // Cancel is offered while the item is queued or downloading.
                cancelDownloadMenuItem.setVisible(shouldBeVisible && isQueuedOrDownloading(currentFileUri));
            }

            if (deleteMenuItem != null) {
                // Delete is shown only for a remote item whose file is in the cache.
                deleteMenuItem.setVisible(item != null && item.isRemote() && audioCacheService.isCachedFile(getCurrentFileUri()));
            }
        } else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }

            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }

            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    final int currentIndex = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track.
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    // The false argument matches the fallback intent below, which sends AUTOPLAY
                    // false.
                    audioCacheService.downloadFile(getCurrentFileUri(), false);
                } else {
                    // Service is not bound, send an intent for delayed processing.
                    final Intent downloadIntent = new Intent("com.ixlerel.dev14624.app1071807.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    // Cancelling needs the bound service; there is no intent fallback.
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUri());
                } else {
                    // Service is not bound, send an intent for delayed processing.
                    final Intent cacheIntent = new Intent("com.ixlerel.dev14624.app1071807.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI", getCurrentFileUri());
                    startService(cacheIntent);
                }
                return true;
            case R.id.rewind:
                // Works only when the service holds this playlist. It seeks the player to zero and
                // stores zero progress for the playlist's current item; the seek bar and time
                // reset only if that item is the shown track.
                if (isPlaylistActive()) {
                    // Always seek to zero.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            audioCacheService.setItemProgress(current.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    // Stopping goes through a STOP intent, so it works whether or not the binding
                    // is live.
                    startService(new Intent("com.ixlerel.dev14624.app1071807.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            case R.id.share:
                // The share text is inserted into the listening_to string and sent as plain text
                // to any app that handles ACTION_SEND.
                final String text = buildSharedMessage();
                // Build share content.
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                startActivity(intent);
                break;
            case R.id.preferences:
                final Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                break;
            default:
                // Items not handled here, such as home or up, go to the base activity.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // These ids match the ones onCreateContextMenu adds through addMenuItem: 11 download and
        // play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
        // delete.
        switch (menuItem.getItemId()) {
            case 14:
                // Stream.
                startPlayback(PlayMode.STREAM);
                break;
            case 12:
                // Download.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUri(), false);
                } else {
                    // Service is not bound, send an intent for delayed processing.
                    final Intent serviceIntent = new Intent("com.ixlerel.dev14624.app1071807.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI", getCurrentFileUri());
                    serviceIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case 11:
                // Autoplay the track when download is completed.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // A new request code is taken for each autoplay PendingIntent, which
                        // buildAudioPendingIntent builds for this playlist and track.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent autoplayIntent = Podcast_1608104154_b2647be859.buildAudioPendingIntent(this, playlist, trackIndex, item.title, requestCode);

                        // Pass the autoplay intent to the downloader.
                        if (audioCacheService != null) {
                            // The downloader gets the autoplay PendingIntent along with an
                            // autoplay flag of true. The fallback intent carries the same two
                            // values as extras.
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, autoplayIntent);
                        } else {
                            // Service is not bound, send an intent for delayed processing.
                            final Intent serviceIntent = new Intent("com.ixlerel.dev14624.app1071807.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI", getCurrentFileUri());
                            serviceIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(serviceIntent);
                        }
                        break;
                    }
                }
                return true;
            case 13:
                // Cancel download.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case 16:
                // Pause.
                if (isCurrentTrackActive()) {
                    // Pauses only when the player is on this playlist and this track.
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop.
                if (isPlaylistActive()) {
                    startService(new Intent("com.ixlerel.dev14624.app1071807.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            case 18:
                // Rewind.
                if (isPlaylistActive()) {
                    // Always seek to zero.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            audioCacheService.setItemProgress(current.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 15:
                // Play.
                startPlayback(playMode);
                break;
            case 19:
                // Delete.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUri());
                } else {
                    // Service is not bound, send an intent for delayed processing.
                    final Intent cacheIntent = new Intent("com.ixlerel.dev14624.app1071807.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI", getCurrentFileUri());
                    startService(cacheIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Only cases that end with break reach this point: stream, play, and download-and-play
        // when the item exists.
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The header is set before the bind check, so without services the menu shows only its
        // title.
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }

        final AudioItem item = playlist.getItem(trackIndex);
        // Remote item that isn't cached yet: offer download, cancel and stream options.
        if (item != null && item.isRemote() && !audioCacheService.isCachedFile(getCurrentFileUri())) {
            // Download required.
            final String currentFile = getCurrentFileUri();
            // Download entries appear only when downloads are enabled and the item isn't already
            // queued, downloading, downloaded or playing.
            if (downloadEnabled && canDownload(currentFile)) {
                // Download and play.
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                // Download only.
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(currentFile)) {
                // Cancel.
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            // Stream.
            final CacheItem.State status;
            // Stream is offered unless the cache already reports the file as streaming,
            // downloading, downloaded, playing or paused.
            if (audioCacheService != null
                    && (status = audioCacheService.getItemState(currentFile)) != CacheItem.State.STREAMING
                    && status != CacheItem.State.DOWNLOADING
                    && status != CacheItem.State.DOWNLOADED
                    && status != CacheItem.State.PLAYING
                    && status != CacheItem.State.PAUSED) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            // Pause.
            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            // Stop.
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            // Play.
            if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
        } else {
            // Play.
            if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            // Pause.
            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            // Stop.
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Rewind to beginning.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete the cached file.
        if (audioCacheService.isCachedFile(getCurrentFileUri())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * An entry is added only if its id is absent, so each id appears at most once.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        // Avoid unwanted duplicates of menu items.
        final MenuItem existing = menu.findItem(id);
        if (existing == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default handling.
        finish();
        super.onBackPressed();
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Starts playback with the preferred mode.
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. The receivers and
     * isCurrentFile reject empty URIs, so "" never matches a broadcast.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Receives audio service broadcasts, updating state, position and track for the shown episode,
     * and clearing the playback display when the player is on another track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev14624.app1071807.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.STATE");
                final int playerType = intent.getIntExtra("com.ixlerel.dev14624.app1071807.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev14624.app1071807.extra.CURRENT_ITEM");
                // A state change counts only if it comes from player type 2, the broadcast
                // includes the current item, the playlist's current index is this track, and the
                // items match. Example: the player moves to track 4 while this screen shows 3, so
                // the else branch clears the display.
                if (playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.matches(playlist.getCurrentItem())) {
                    // stateName must be the exact name of an AudioService.State constant. Enum.valueOf
                    // throws for any other name, and also for null.
                    handlePlaybackStateChange(AudioService.State.valueOf(stateName));
                    // On Playing, the go-to-track item is refreshed, since the player's track may
                    // now differ from the shown one.
                    if (AudioService.State.valueOf(stateName) == AudioService.State.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // The player is busy with another track.
                    resetProgress();
                    // The player is busy elsewhere, so this screen shows the play button and stops
                    // blinking.
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
                return;
            }

            if ("com.ixlerel.dev14624.app1071807.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates the seek bar and time for the shown file only, and stores the position
                // in the cache so a later restore or play starts there.
                final String fileUri = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FILE");
                if (isCurrentFile(fileUri)) {
                    final int position = intent.getIntExtra("com.ixlerel.dev14624.app1071807.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatPosition(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(fileUri, position);
                    }
                }
                return;
            }

            if ("com.ixlerel.dev14624.app1071807.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not shown on this screen.
                return;
            }

            if ("com.ixlerel.dev14624.app1071807.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the player to its new track, unless the screen already shows that index.
                final int newIndex = intent.getIntExtra("com.ixlerel.dev14624.app1071807.extra.TRACK_INDEX", -1);
                if (newIndex != trackIndex) {
                    loadTrack(newIndex);
                }
                return;
            }

            // Player errors are shown only while the audio service is bound.
            if ("com.ixlerel.dev14624.app1071807.broadcast.ERROR".equals(action) && audioService != null) {
                showCacheStatus(CacheItem.State.ERROR);
            }
        }
    }

    /**
     * Receives cache service broadcasts about the shown file's cache state and refreshes the
     * status text and the download menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.LOADED".equals(action)) {
                // Only react to the cache files used here.
                final String filename = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FILENAME");
                // Reacts only when the shared cache file or this podcast's cache file was loaded.
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast_1608104154_b2647be859_cache.dat")) {
                        updateMenuItems();
                    }
                }
                return;
            }

            if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Make sure the currently playing file is affected.
                final String fileUri = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI");
                // Every branch below acts only when the URI is non-empty and equals the shown
                // track's URI.
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // Update menu item.
                    updateMenuItems();
                }
                return;
            }

            if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev14624.app1071807.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Make sure the currently playing file is affected.
                final String fileUri = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // On finished or already-cached downloads, the progress bar is hidden, the
                    // menu switches to delete, and DOWNLOADED is stored with the player's position
                    // when the service is bound.
                    hideDownloadProgress();

                    // Update menu item.
                    updateMenuItems();
                    // Update status view.
                    showCacheStatus(CacheItem.State.DOWNLOADED);
                    setItemState(fileUri, CacheItem.State.DOWNLOADED);
                }
                return;
            }

            if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.DELETED".equals(action)) {
                // Make sure the currently playing file is affected.
                final String fileUri = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // Show cache status message.
                    showStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted message stays for 4500 ms. After that the status shows playing
                    // or paused from the player, otherwise the cache's state for the file, and the
                    // menu is refreshed.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Restore status.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.State.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.State.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getItemState(getCurrentFileUri()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getItemState(getCurrentFileUri()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // Show a message.
                    Toast.makeText(Podcast_1608104154_b2647be859_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }

            if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Make sure the currently playing file is affected.
                final String fileUri = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // Show cache status message.
                    showCacheStatus(CacheItem.State.CANCELLED);
                    // Update menu items.
                    updateMenuItems();
                }
                return;
            }

            if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.ERROR".equals(action)) {
                // Make sure the currently playing file is affected.
                final String fileUri = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    final String errorMessage = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is shown inside the error_message string;
                    // otherwise the generic error label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Show custom error message.
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        // Show default error message.
                        showCacheStatus(CacheItem.State.ERROR);
                    }
                    // Update menu items.
                    updateMenuItems();
                }
                return;
            }

            // Unlike the other cache broadcasts, this one names the file in FILE and the new state
            // in STATUS.
            if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Make sure the currently playing file is affected.
                final String fileUri = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FILE");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // Show cache status message.
                    final String stateName = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.STATUS");
                    if (stateName != null) {
                        // The STATUS extra must be an exact CacheItem.State constant name, or valueOf
                        // throws.
                        final CacheItem.State state = CacheItem.State.valueOf(stateName);
                        showCacheStatus(state);
                        // Update menu items.
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives file download broadcasts and turns progress, cancel and error reports for the shown
     * file into status text, the progress bar and menu updates.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String broadcastAction = intent.getAction();

            if ("com.ixlerel.dev14624.app1071807.FileDownloader.broadcast.PROGRESS".equals(broadcastAction)) {
                // Make sure the currently playing file is affected.
                final String fileUri = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    final long progress = intent.getLongExtra("com.ixlerel.dev14624.app1071807.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.ixlerel.dev14624.app1071807.extra.TOTAL_BYTES", 0);

                    // With a known total, the text reads "x of y" and the bar is updated. Example:
                    // progress 5 MB with total 20 MB shows both sizes and keeps the bar visible. A
                    // total of 0 shows only the downloaded size and leaves the bar as it is.
                    if (total > 0) {
                        // Show progress.
                        showStatusMessage(TimeFormatter.formatProgress(context, progress,
                                total, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Update progress bar.
                        scaleAndShowDownloadProgress(progress, total);
                    } else {
                        // Show progress with only one value provided.
                        showStatusMessage(TimeFormatter.formatSizeProgress(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Update menu items.
                    updateMenuItems();
                }
                return;
            }

            // A cancelled download shows the cancelled status, hides the bar and re-enables the
            // download items.
            if ("com.ixlerel.dev14624.app1071807.FileDownloader.broadcast.CANCELLED".equals(broadcastAction)) {
                final String fileUri = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // Show cache status message.
                    showCacheStatus(CacheItem.State.CANCELLED);
                    // Hide progress bar.
                    hideDownloadProgress();
                    // Update menu items.
                    updateMenuItems();
                }
                return;
            }

            if ("com.ixlerel.dev14624.app1071807.FileDownloader.broadcast.ERROR".equals(broadcastAction)) {
                final String fileUri = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    final String errorMessage = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Show custom error message.
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        // Show default error message.
                        showCacheStatus(CacheItem.State.ERROR);
                    }
                    // Hide progress bar.
                    hideDownloadProgress();
                    // Update menu items.
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Looks the bar up if needed and hides it.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Builds share text as the title, then artist, album and formatted date in parentheses where
     * present, then the URI. Example: title "Ep 5", no artist, album "Show" and a parseable date
     * give "Ep 5 (Show, <date>) <uri>". Without a playlist the activity title is used; with a
     * playlist but no item the text is "".
     */
    private String buildSharedMessage() {
        String shareText = getTitle().toString();
        if (playlist != null) {
            String itemText = "";
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                String title = item.title;
                final String artist = item.artist;
                final String album = item.album;
                final String date = item.date;

                // Append details, if available.
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasDate) {
                            // A date that DateParser can't parse is left out, not shown raw.
                            final Date parsedDate = DateParser.parse(date);
                            if (parsedDate != null) {
                                final String formattedDate =
                                        DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                details += ", " + formattedDate;
                            }
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasDate) {
                            final Date parsedDate = DateParser.parse(date);
                            if (parsedDate != null) {
                                final String formattedDate =
                                        DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                details += ", " + formattedDate;
                            }
                        }
                    } else if (hasDate) {
                        final Date parsedDate = DateParser.parse(date);
                        if (parsedDate != null) {
                            final String formattedDate =
                                    DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            details += formattedDate;
                        }
                    }
                    details += ")";
                    title = details;
                }

                // Append link (with extra space added).
                itemText = title + " " + item.uri;
            }
            shareText = itemText;
        }
        return shareText;
    }

    /**
     * True when the service holds a playlist from the same source, whatever track it is on.
     * isCurrentTrackActive also requires the service's track to be this one.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.sameSource(audioService.getPlaylist()));
    }

    /**
     * False when unbound. Otherwise any state except queued, downloading, downloaded or playing
     * allows a download.
     */
    private boolean canDownload(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheItem.State state = audioCacheService.getItemState(fileUri);
        return state != CacheItem.State.QUEUED
                && state != CacheItem.State.DOWNLOADING
                && state != CacheItem.State.DOWNLOADED
                && state != CacheItem.State.PLAYING;
    }

    private boolean isDownloading(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheItem.State status = audioCacheService.getItemState(fileUri);
        return status == CacheItem.State.DOWNLOADING;
    }

    /**
     * Compares with the playlist's own current index, not the service's trackIndex.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheItem.State status = audioCacheService.getItemState(fileUri);
        return status == CacheItem.State.QUEUED
                || status == CacheItem.State.DOWNLOADING;
    }

    private boolean isCurrentTrackActive() {
        return (audioService != null && playlist != null && playlist.sameSource(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex);
    }

    /**
     * Empty or null URIs never match, so broadcasts without a file are ignored.
     */
    private boolean isCurrentFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0 &&
                fileUri.equals(getCurrentFileUri());
    }

    /**
     * Both values go through the same TimeFormatter.scaleBytes, so bar max and progress share one
     * unit. The bar is hidden once scaled progress is no longer below the scaled total, for
     * example at completion.
     */
    private void scaleAndShowDownloadProgress(long progress, long total) {
        int progressScaled = TimeFormatter.scaleBytes(progress);
        int totalScaled = TimeFormatter.scaleBytes(total);

        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(totalScaled);
            downloadProgress.setProgress(progressScaled);
            downloadProgress.setVisibility(progressScaled < totalScaled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns NONE while the cache service is unbound.
     */
    private CacheItem.State getCacheStatus(String fileUri) {
        if (audioCacheService != null) {
            return audioCacheService.getItemState(fileUri);
        }
        return CacheItem.State.NONE;
    }

    /**
     * The PAUSED state is stored before the PAUSE intent is sent, so cache queries see the pause
     * before the service broadcasts its state.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.sameSource(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex) {
            // Set state immediately.
            if (audioCacheService != null) {
                audioCacheService.setItemState(getCurrentFileUri(), CacheItem.State.PAUSED);
            }
            // Pause playback running in background.
            startService(new Intent("com.ixlerel.dev14624.app1071807.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns 0 when there is no seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Starts playback of the shown track. Local and asset items play directly. Remote items play
     * from the cache when cached, stream in STREAM mode, and otherwise start a download with
     * autoplay. Each path that plays sends the seek bar position as SEEK_TO.
     */
    private void startPlayback(PlayMode mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Hand the playlist to the audio service.
        if (audioService != null) {
            // Marks the playlist active so playback begins at once instead of waiting to be
            // selected.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            // For items launched with Play button, start playing straight away.
            audioService.setPlaylistActive(true);
        }

        final AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        // Local and asset files need no cache service, so the time stored in the cache is skipped
        // when it is unbound.
        if (item.isLocal() || item.isAsset()) {
            // Local file or cached file, start or continue playback.
            final Intent intent = new Intent("com.ixlerel.dev14624.app1071807.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev14624.app1071807.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ixlerel.dev14624.app1071807.extra.PLAYER_TYPE", 2);
            // Include current seek position.
            final int seekTo = getSeekPosition();
            // Playback starts from where the seek bar shows, whether that came from the cache or
            // from user dragging.
            intent.putExtra("com.ixlerel.dev14624.app1071807.extra.SEEK_TO", seekTo);
            // Request cache to save going position.
            if (audioCacheService != null) {
                audioCacheService.setItemProgress(item.uri, seekTo);
            }
            // Show the status right away.
            showCacheStatus(CacheItem.State.PLAYING);
            startAndBindAudio(intent);
        } else if (!item.trackType.isLiveStream() && item.isRemote()) {
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioCacheService.isCachedFile(item.uri)) {
                // Start or continue playback for a downloaded file.
                final Intent intent = new Intent("com.ixlerel.dev14624.app1071807.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.ixlerel.dev14624.app1071807.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ixlerel.dev14624.app1071807.extra.PLAYER_TYPE", 2);
                // Include current seek position.
                final int seekTo = getSeekPosition();
                intent.putExtra("com.ixlerel.dev14624.app1071807.extra.SEEK_TO", seekTo);
                // Request cache to save going position.
                audioCacheService.setItemProgress(item.uri, seekTo);
                // Show the status right away.
                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                        ? CacheItem.State.STREAMING
                        : CacheItem.State.PLAYING);
                startAndBindAudio(intent);
                return;
            } else if (mode == PlayMode.STREAM) {
                final Intent intent = new Intent("com.ixlerel.dev14624.app1071807.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.ixlerel.dev14624.app1071807.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ixlerel.dev14624.app1071807.extra.PLAYER_TYPE", 2);
                // Include current seek position.
                final int seekTo = getSeekPosition();
                intent.putExtra("com.ixlerel.dev14624.app1071807.extra.SEEK_TO", seekTo);
                // Request cache to save going position.
                audioCacheService.setItemProgress(item.uri, seekTo);
                // Show the status right away.
                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()
                        ? CacheItem.State.PLAYING
                        : CacheItem.State.STREAMING);
                startAndBindAudio(intent);
                return;
            } else if (canDownload(item.uri)) {
                // Download file for Play/download mode.
                final String fileUri = item.uri;
                if (fileUri != null && fileUri.length() > 0) {
                    // Downloads need external storage.
                    if (!NetworkChecker.isExternalStorageAvailable()) {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Request cache to save going position.
                    audioCacheService.setItemProgress(item.uri, getSeekPosition());
                    // Passes true for the autoplay argument; a false return means the download
                    // didn't start and is reported with a toast.
                    if (!audioCacheService.downloadFile(fileUri, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            }
        }
    }

    /**
     * The service is started first so it keeps running after this screen unbinds, then bound with
     * the same intent unless a binding exists. When already bound, the seek bar is set up at once.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    private void showCacheStatus(CacheItem.State state) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            // STOPPED and READY clear the status text; every other state shows its label.
            if (state == CacheItem.State.STOPPED
                    || state == CacheItem.State.READY) {
                statusView.setText("");
            } else {
                statusView.setText(state.getLabel(this));
            }
        }
    }

    private void showStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Shows the cache's state for the file when the cache service is bound, and leaves the text
     * unchanged otherwise.
     */
    private void updateCacheStatus(String fileUri) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getItemState(fileUri));
        }
    }

    private void restoreProgress(String fileUri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getItemProgress(fileUri);
            // Only a positive saved progress is applied; 0 leaves the bar and time label
            // unchanged.
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatPosition(progress));
            }
        }
    }

    /**
     * Exactly one of play or pause is visible. Example: true hides play, shows pause, and makes
     * the buttons area pause on tap.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            // Play/pause button swap area.
            buttonsView.setOnClickListener(isPlaying
                    ? pauseClickListener
                    : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Uses the same visibility rules as onPrepareOptionsMenu, but changes items only when their
     * visibility differs, and rebuilds the menu at most once. Without a cache service or playlist
     * it hides all three.
     */
    private void updateMenuItems() {
        if (audioCacheService != null && playlist != null) {
            final String currentFileUri = getCurrentFileUri();

            boolean showItems = false;
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote()) {
                if (!audioCacheService.isCachedFile(currentFileUri)) {
                    showItems = true;
                }
            }

            boolean invalidate = false;

            // Menu visibility depends on download status. Only visible for supported links.
            if (downloadMenuItem != null) {
                final boolean isVisible = downloadMenuItem.isVisible();
                final boolean shouldBeVisible = showItems && canDownload(currentFileUri);
                if (isVisible != shouldBeVisible) {
                    downloadMenuItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }

            if (cancelDownloadMenuItem != null) {
                final boolean isVisible = cancelDownloadMenuItem.isVisible();
                // Unlike onPrepareOptionsMenu, this test accepts only DOWNLOADING, not QUEUED.
                final boolean shouldBeVisible = showItems && isDownloading(currentFileUri);
                if (isVisible != shouldBeVisible) {
                    cancelDownloadMenuItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }

            if (deleteMenuItem != null) {
                final boolean isVisible = deleteMenuItem.isVisible();
                final boolean shouldBeVisible = item != null && item.isRemote() && audioCacheService.isCachedFile(getCurrentFileUri());
                if (isVisible != shouldBeVisible) {
                    deleteMenuItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }

            if (invalidate) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // No service available so all menu items must be hidden.
            boolean invalidate = false;

            if (downloadMenuItem != null) {
                if (downloadMenuItem.isVisible()) {
                    downloadMenuItem.setVisible(false);
                    invalidate = true;
                }
            }

            if (cancelDownloadMenuItem != null) {
                if (cancelDownloadMenuItem.isVisible()) {
                    cancelDownloadMenuItem.setVisible(false);
                    invalidate = true;
                }
            }

            if (deleteMenuItem != null) {
                if (deleteMenuItem.isVisible()) {
                    deleteMenuItem.setVisible(false);
                    invalidate = true;
                }
            }

            if (invalidate) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Shows the track at index: texts, date, status, stored progress and duration, then the menu,
     * and finally the live player state. Does nothing when there is no playlist or no item at
     * index.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(index);
            if (item == null) {
                return;
            }

            // Save current track index for recreated views.
            trackIndex = index;

            final String title = item.title;
            // No artist text is set for episodes.
            final String artist = "";
            final String date = item.date;
            final String description = item.description;

            // Show the date relative to now.
            String formattedDate = "";
            // A parseable date becomes a relative span with abbreviated units and months, measured
            // to the minute; an unparseable one is shown as written; a missing one hides the
            // label.
            if (date != null && date.length() > 0) {
                final Date parsedDate = DateParser.parse(date);
                final Date now = new Date();
                if (parsedDate != null) {
                    formattedDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                            now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    formattedDate = date;
                }
            }

            final TextView tvTitle = (TextView) findViewById(R.id.title_text);
            if (tvTitle != null) {
                tvTitle.setText(title);
            }

            // Track info.
            final TextView trackText = (TextView) findViewById(R.id.track_text);
            if (trackIndex != -1 && playlist != null) {
                // Shows a 1-based position. Example: index 0 of 12 items passes 1 and 12 to
                // x_of_y.
                final String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                if (trackText != null) {
                    trackText.setText(trackInfo);
                    trackText.setVisibility(View.VISIBLE);
                }
            } else {
                // Hide label.
                if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }
            }

            // Date.
            final TextView tvDate = (TextView) findViewById(R.id.date_text);
            if (formattedDate != null && formattedDate.length() > 0) {
                if (tvDate != null) {
                    tvDate.setText(formattedDate);
                    tvDate.setVisibility(View.VISIBLE);
                }
            } else {
                // Hide label.
                if (tvDate != null) {
                    tvDate.setVisibility(View.GONE);
                }
            }

            // Description.
            final TextView tvDescription = (TextView) findViewById(R.id.description_text);
            if (tvDescription != null) {
                // A null description shows the no_description string.
                tvDescription.setText(description == null ? getString(R.string.no_description) : description);
            }

            // Artist.
            final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
            final View artistLine = findViewById(R.id.artist_line);
            final TextView artistText = (TextView) findViewById(R.id.artist_text);
            if (artist.length() > 0) {
                // Artist info.
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(artist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                // Hide label.
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            updateCacheStatus(item.uri);

            // The progress bar stays only while this file is downloading; loading another track
            // hides it otherwise.
            if (getCacheStatus(item.uri) != CacheItem.State.DOWNLOADING) {
                hideDownloadProgress();
            }
            restoreProgress(item.uri);

            int duration = item.duration;
            // item.duration is scaled by 1000 for the bar. Example: 1800 gives a max of 1800000,
            // and the total label comes from formatDuration(1800). A duration of 0 leaves both
            // unchanged.
            if (duration > 0) {
                setTotalTimeText(TimeFormatter.formatDuration(duration));
                if (getSeekBar() != null) {
                    seekBar.setMax(duration * 1000);
                }
            }

            // Last come the menu updates and syncPlaybackState. When the player is playing,
            // syncPlaybackState calls setupSeekBar, which can replace the restored progress with
            // the live position.
            updateGotoTrackItem();

            updateMenuItems();

            // Synchronize playback state with the playing service.
            syncPlaybackState();

            getActivityTitleForAnalytics();
            // Builds the analytics screen name; the result is not used.
            new StringBuilder("Podcast (").append(AppInfo.getName(this, hostId)).append(")");
        }
    }

    /**
     * Visible only when the service holds this playlist, a track is shown and the playlist's
     * current index is another track. The menu is rebuilt only when visibility changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackMenuItem != null) {
            final boolean isVisible = gotoTrackMenuItem.isVisible();
            final boolean shouldBeVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
            if (isVisible != shouldBeVisible) {
                gotoTrackMenuItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Looks the bar up if needed, and may still return null when the layout has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Clears the elapsed time only; the bar's max is left as it was.
     */
    private void resetProgress() {
        // Remove elapsed time.
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Does nothing until the audio service is bound. If the player has media and is on this track,
     * the bar uses the player's duration and position. Example: paused at 65000 gives progress
     * 65000 with no updater scheduled. Otherwise the bar shows the cached position or zero.
     */
    private void setupSeekBar() {
        // Initialize the seek bar from the player, or from the cache when the player is elsewhere.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // Check if the current audio service is playing for this screen.
            final boolean showingPlayerCurrentItem =
                    (playlist != null && playlist.sameSource(audioService.getPlaylist()))
                            && audioService.trackIndex == trackIndex;
            if (audioService.hasMedia() && showingPlayerCurrentItem) {
                // Initialize indicators.
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getCurrentPosition();
                String positionText = "";
                if (position > 0) {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.formatPosition(position);
                } else {
                    // Show 0:00 instead.
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);

                int duration = audioService.getDuration();
                setTotalTimeText(duration > 0
                        ? TimeFormatter.formatPosition(duration)
                        : "0:00");
                // Start position updates.
                if (audioService.isPlaying()) {
                    // The first progress tick is posted on the bar one second later; later ticks
                    // reschedule themselves.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Restore last known position from cache.
                AudioItem current = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && current != null) {
                    int position = audioCacheService.getItemProgress(current.uri);
                    String positionText = "";
                    if (position > 0) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.formatPosition(position);
                    } else {
                        // Show 0:00 instead.
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Listen for seek events.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if ((playlist != null && playlist.sameSource(audioService.getPlaylist()))
                                && audioService.trackIndex == trackIndex) {
                            // Seek only when the player is on this track.
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatPosition(progress));
                        // Request cache to save going position.
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(getCurrentFileUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Initialize play button.
            updatePlayPauseButtons((audioService.isPlaying()
                    && ((playlist != null && playlist.sameSource(audioService.getPlaylist()))
                    && audioService.trackIndex == trackIndex)));
        }
    }

    /**
     * Copies the player's position to the bar each second while the player is on this track. It
     * reposts itself only while playing, so pausing, stopping, unbinding or clearing seekBar in
     * onStop ends the cycle.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean showingPlayerCurrentItem =
                            (playlist != null && playlist.sameSource(audioService.getPlaylist()))
                                    && audioService.trackIndex == trackIndex;
                    if (showingPlayerCurrentItem) {
                        int position = audioService.getCurrentPosition();
                        String positionText = "";
                        if (position > 0) {
                            seekBar.setProgress(position);
                            positionText = TimeFormatter.formatPosition(position);
                            setCurrentTimeText(positionText);
                        } else {
                            // Show 0:00 instead.
                            seekBar.setProgress(0);
                            positionText = "0:00";
                            setCurrentTimeText(positionText);
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Example: if the cache reports DOWNLOADED for a file, that wins over the PLAYING default
     * passed in. If it reports NONE, or is unbound, the default is returned.
     */
    private CacheItem.State resolveCacheStatus(String fileUri, CacheItem.State defaultState) {
        CacheItem.State status = audioCacheService != null ? audioCacheService.getItemState(fileUri)
                : CacheItem.State.NONE;
        if (status != CacheItem.State.NONE) {
            // Prefer the state known to the cache service.
            return status;
        }
        return defaultState;
    }

    /**
     * Starts the BlinkController that flips the time label.
     */
    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stops blinking and makes the time label visible, so blinking never ends with it hidden. It
     * does nothing if the label hasn't been looked up.
     */
    private void stopBlink() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            // Leave the current time shown once blinking ends.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With the audio service bound, the player's position is stored with the state; otherwise only
     * the state is. -1 is the marker for an unbound player.
     */
    private void setItemState(String fileUri, CacheItem.State state) {
        if (fileUri != null && audioCacheService != null) {
            if (playlist == null) {
                return;
            }

            final int currentPosition = (audioService != null ? audioService.getCurrentPosition() : -1);
            if (currentPosition != -1) {
                audioCacheService.setItemProgressAndState(fileUri, currentPosition, state);
            } else {
                audioCacheService.setItemState(fileUri, state);
            }
        }
    }

    /**
     * Applies a broadcast player state. Playing refreshes the seek bar and shows the cache's
     * state, defaulting to PLAYING. Paused blinks and shows PAUSED. Stopped clears progress and
     * shows the cache's state, defaulting to STOPPED. Preparing shows buffering for uncached
     * remote items.
     */
    private void handlePlaybackStateChange(AudioService.State state) {
        updatePlayPauseButtons(state == AudioService.State.Playing);

        if (state == AudioService.State.Playing) {
            setupSeekBar();
            stopBlink();
            CacheItem.State theState = resolveCacheStatus(getCurrentFileUri(),
                    CacheItem.State.PLAYING);
            showCacheStatus(theState);
        } else if (state == AudioService.State.Paused) {
            startBlink();
            showCacheStatus(CacheItem.State.PAUSED);
        } else if (state == AudioService.State.Stopped) {
            resetProgress();
            stopBlink();
            CacheItem.State theState = resolveCacheStatus(getCurrentFileUri(),
                    CacheItem.State.STOPPED);
            showCacheStatus(theState);
        } else if (state == AudioService.State.Preparing) {
            stopBlink();
            AudioItem current = playlist != null ? playlist.getItem(trackIndex) : null;
            // A remote item that isn't in the cache can only be streaming, so "buffering" replaces
            // the status text.
            if (current != null && current.isRemote()
                    && (audioCacheService == null || !audioCacheService.isCachedFile(current.uri))) {
                // Not cached, so the stream is buffering.
                showStatusMessage(getString(R.string.buffering));
            }
        }
    }

    /**
     * Reads the player state directly and applies the same mapping as handlePlaybackStateChange.
     * It is used by loadTrack, where no broadcast is available, and returns at once while the
     * audio service is unbound.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }

        // Unlike the broadcast path, the button state comes from isPlaying rather than from the
        // state value.
        updatePlayPauseButtons(audioService.isPlaying());

        AudioService.State state = audioService.getPlayerState();
        if (state == AudioService.State.Playing) {
            setupSeekBar();
            stopBlink();
            CacheItem.State theState = resolveCacheStatus(getCurrentFileUri(),
                    CacheItem.State.PLAYING);
            showCacheStatus(theState);
        } else if (state == AudioService.State.Paused) {
            startBlink();
            showCacheStatus(CacheItem.State.PAUSED);
        } else if (state == AudioService.State.Stopped) {
            resetProgress();
            stopBlink();
            CacheItem.State theState = resolveCacheStatus(getCurrentFileUri(),
                    CacheItem.State.STOPPED);
            showCacheStatus(theState);
        } else if (state == AudioService.State.Preparing) {
            stopBlink();
            AudioItem current = playlist != null ? playlist.getItem(trackIndex) : null;
            if (current != null && current.isRemote()
                    && (audioCacheService == null || !audioCacheService.isCachedFile(current.uri))) {
                // Not cached, so the stream is buffering.
                showStatusMessage(getString(R.string.buffering));
            }
        }
    }
}

/*
 * Runs the audio player screen, tying the playlist manager service, the bound AudioService and the
 * track-info dialogs together. onCreate registers a local receiver and then asks the manager to
 * load the saved list. A PLAYLIST_NOT_LOADED reply triggers expandPlaylist, and the LOADED and
 * EXPANDED replies show the manager's current list. AudioService is bound from onStart to onStop.
 * While it plays the same list, its own Playlist instance replaces ours, so the mode toggles and
 * the now-playing line act on what it plays. A Track info request stores pendingItem and shows the
 * progress dialog, whose onPrepareDialog starts the look-up that ends in dialog 2.
 */
package com.ixlerel.dev14624.app1071807;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The audio player screen: its tracks (bundled files of its asset folder and remote ones), which its playlist
 * manager loads from the saved list or, when there is no fresh one, expands from the four track arrays. A tap plays
 * the track through AudioService; the controls play, pause, stop, go to the previous or next track and set the
 * list's repeat and shuffle modes; the track playing, its time and the player's errors show below. A row's
 * Track info shows the progress dialog (3) while the track's tags, or a live stream's station info, are read, then
 * the track-info dialog (2).
 */
public class Audioplayer_1608104154_6031455467 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {

    /**
     * Ids for showDialog; onCreateDialog builds dialog 2 around trackInfoView and dialog 3 as an
     * indeterminate progress dialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;
    /**
     * Group of the context menu's Track info entry; onContextItemSelected passes items of any
     * other group to the superclass.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Prefix of the manager's action and broadcast names, used as MANAGER + "action.LOAD" or
     * MANAGER + "broadcast.PLAYLIST_LOADED".
     */
    private static final String MANAGER = Audioplayer_1608104154_6031455467_PlaylistManager.getPrefix();
    /**
     * Prefix of the manager's extra keys, as in EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.ixlerel.dev14624.app1071807.PlaylistManager.extra.";
    /**
     * The list file passed to the load request, the expand request (which saves into it) and the
     * player's reload intent, so all three use the same file.
     */
    private static final String FILENAME = "Audioplayer_1608104154_6031455467_playlist.json";

    /** The track-info dialog's parts; the callbacks of the look-ups fill them. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /** Set by the track-info callbacks once they have filled the fields. */
    boolean trackInfoLoaded;
    /** The live stream link that gave no station info; it is not asked again. */
    volatile String noStationInfoLink;
    /**
     * Set by onContextItemSelected, read by onPrepareDialog, cleared by resetTrackInfo.
     */
    private AudioItem pendingItem;
    /**
     * Kept so that resetTrackInfo can cancel a look-up that is still running.
     */
    private MetadataTask<?, ?> pendingTask;
    /**
     * Inflated once by prepareTrackInfo and reused, so a cached track-info dialog shows whatever
     * applyTrackInfo last wrote.
     */
    private View trackInfoView;
    /**
     * Null until the manager's list arrives; while the player plays the same source, this is the
     * player's own instance.
     */
    private Playlist playlist;
    private PodcastAdapter adapter;
    /**
     * Non-null only between onServiceConnected and onStop or a disconnect.
     */
    private AudioService audioService;
    /**
     * The result of bindService; it keeps onStart from binding twice and onStop from unbinding a
     * connection never made.
     */
    private boolean serviceBound;
    /** Created on the main thread with the activity, so posted runnables run there. */
    private final Handler handler = new Handler();

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once the player is known, the list is shown again so the player's own instance can
            // replace ours if it plays the same source.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            showPlaylist(playlist);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With no service, isPlayingThisList is false, so position and error broadcasts stop
            // updating the screen.
            audioService = null;
        }
    };

    /** The playlist manager's results and the player's state changes, position and errors. */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No fresh saved list exists, so the list is built from the track arrays instead.
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                // Rows are redrawn so they match the player's new state.
                adapter.notifyDataSetChanged();
                showNowPlaying();
            } else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                // Position updates for another list are ignored; a missing extra shows as position
                // 0.
                if (isPlayingThisList()) {
                    ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.formatPosition(
                            intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0)));
                }
            } else if (AudioService.BROADCAST_ERROR.equals(action)) {
                // The error message takes the now-playing line's place.
                if (isPlayingThisList()) {
                    ((TextView) findViewById(R.id.track_title)).setText(
                            intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
                }
            } else {
                // Only PLAYLIST_LOADED and PLAYLIST_EXPANDED reach this branch, because the filter
                // registers six actions and the other four are handled above.
                showPlaylist(Audioplayer_1608104154_6031455467_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audioplayer_1608104154_6031455467_activity_title);
        // The activity is both the row click listener and the context menu listener; the adapter
        // gets its list later, from showPlaylist.
        adapter = new PodcastAdapter(this, this, this, null, null,
                R.layout.podcast_list_row_podcast_1608104154_b2647be859);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The receiver is registered before the LOAD request starts, so the manager's reply cannot
        // arrive unheard.
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered until onDestroy, so replies are handled even while the
        // activity is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // With no maximum age given, the manager takes a saved list of up to one day.
        startService(new Intent(MANAGER + "action.LOAD", null, this,
                Audioplayer_1608104154_6031455467_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILENAME));
    }

    @Override
    public void onStart() {
        super.onStart();
        // If binding failed, serviceBound stays false and the next onStart tries again.
        if (!serviceBound) {
            serviceBound = bindService(new Intent("com.ixlerel.dev14624.app1071807.audio.action.START", null, this,
                    AudioService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            // Cleared here because unbindService does not call onServiceDisconnected.
            audioService = null;
        }
    }

    @Override
    public void onDestroy() {
        // The receiver is removed and any look-up is cancelled before the activity goes away.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        resetTrackInfo();
        super.onDestroy();
    }

    /** Has the manager expand the list from the track arrays and save it; the result comes as PLAYLIST_EXPANDED. */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The folder part of the name is the folder of the bundled tracks, and the class name of this screen.
        builder.name = "Audioplayer_1608104154_6031455467/audio_playlist";
        builder.title = getString(R.string.Audioplayer_1608104154_6031455467_activity_title);
        // The manager's current list is set to this empty, named list before the EXPAND request
        // goes out.
        Audioplayer_1608104154_6031455467_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four array resource ids are sent along, and SAVE_AFTER_EXPANDING writes the result
        // to FILENAME so a later LOAD can find it.
        startService(new Intent(MANAGER + "action.EXPAND", null, this,
                Audioplayer_1608104154_6031455467_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1608104154_6031455467_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1608104154_6031455467_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1608104154_6031455467_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1608104154_6031455467_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /** Lists the list's tracks; a list the player is playing is shown as the player's, with its current track. */
    private void showPlaylist(Playlist list) {
        // For example, if the player plays a list with the same source, its instance is shown, so
        // its current index and modes are the ones the screen uses. A null list or an unbound
        // player leaves the list as it is.
        playlist = list != null && audioService != null && list.sameSource(audioService.getPlaylist())
                ? audioService.getPlaylist() : list;
        adapter.setPlaylist(playlist);
        showNowPlaying();
    }

    private boolean isPlayingThisList() {
        // The lists are matched by source through sameSource, not by instance.
        return audioService != null && playlist != null && playlist.sameSource(audioService.getPlaylist());
    }

    /** The player's now-playing text, when the list it plays is this one. */
    private void showNowPlaying() {
        if (isPlayingThisList()) {
            ((TextView) findViewById(R.id.track_title)).setText(audioService.getNowPlayingText());
        }
    }

    /** Plays the track; a player that has lost the list has the manager load it again from its file. */
    private void playTrackAt(int index) {
        // Nothing can be played before the manager's list arrives.
        if (playlist == null) {
            return;
        }
        // When bound, the player receives the list instance directly; playerType 2 matches the
        // EXTRA_PLAYER_TYPE value sent below.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
        }
        // Wrapped in a PendingIntent so the player can have the manager reload the list from
        // FILENAME. Android tells PendingIntents apart by intent (ignoring extras) and by request
        // code, and the code here comes from RequestCodes.next().
        Intent load = Audioplayer_1608104154_6031455467_PlaylistManager.createLoadIntent(this, FILENAME);
        // The PLAY request is sent even when unbound; it carries the index, the list id and the
        // reload intent.
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index)
                .putExtra(AudioService.EXTRA_PLAYER_TYPE, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(this, RequestCodes.next(), load, 0)));
    }

    @Override
    public void onItemClick(int index) {
        // A negative index comes from a row that is no longer bound.
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            // A null list yields -1, but playTrackAt returns early for a null list anyway.
            playTrackAt(playlist != null ? playlist.getCurrentIndex() : -1);
            return;
        }
        // The list shown is the player's own list while it plays it, so the modes apply to both.
        if (id == R.id.indicator_repeat && playlist != null) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; any other value goes to OFF.
            Playlist.RepeatMode mode = playlist.repeatMode == Playlist.RepeatMode.OFF ? Playlist.RepeatMode.ONE_TRACK
                    : playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK ? Playlist.RepeatMode.ALL_TRACKS
                    : Playlist.RepeatMode.OFF;
            playlist.repeatMode = mode;
            Toast.makeText(this, mode == Playlist.RepeatMode.ONE_TRACK ? R.string.repeating_current_song
                    : mode == Playlist.RepeatMode.ALL_TRACKS ? R.string.repeating_all_songs : R.string.repeat_is_off,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (id == R.id.indicator_shuffle && playlist != null) {
            // Any mode other than SHUFFLE switches to SHUFFLE; SHUFFLE switches to SEQUENTIAL.
            boolean shuffle = playlist.shuffleMode != Playlist.ShuffleMode.SHUFFLE;
            playlist.shuffleMode = shuffle ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            Toast.makeText(this, shuffle ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Maps the remaining control ids to player actions; any other id gives null and is
        // ignored.
        String action = id == R.id.pause ? AudioService.ACTION_PAUSE : id == R.id.stop ? AudioService.ACTION_STOP
                : id == R.id.prev ? AudioService.ACTION_PREVIOUS : id == R.id.next ? AudioService.ACTION_NEXT : null;
        // The other controls act on the player only while it plays this list.
        if (action != null && isPlayingThisList()) {
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An index outside the list adds nothing, so the menu gets no Track info entry.
        if (playlist != null && playlist.isValidIndex(index)) {
            menu.setHeaderTitle(playlist.getItem(index).title);
            // The item id is the track's index.
            menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != MENU_GROUP_TRACK_INFO || playlist == null) {
            return super.onContextItemSelected(item);
        }
        // The item id is the track's index. The first showDialog call runs onCreateDialog and then
        // onPrepareDialog, and later calls run only onPrepareDialog until the dialog is removed.
        pendingItem = playlist.getItem(item.getItemId());
        showDialog(PROGRESS_DIALOG);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == TRACK_INFO_DIALOG) {
            // The view is filled before the dialog is built, because a cached dialog is not
            // rebuilt; later fills reach it through the shared trackInfoView.
            applyTrackInfo();
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == PROGRESS_DIALOG) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // A cancel, such as a back press, discards the look-up as well as the dialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Removed, so the next request builds a new one and starts a new look-up.
                    resetTrackInfo();
                    removeDialog(PROGRESS_DIALOG);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Starts the look-up of the pending track's info as the progress dialog shows: a live stream's station info,
     * or the tags of a bundled or a remote file. What closes the dialog here is posted, to run after it shows.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showing of a dialog, which is why the look-up starts here and not in
        // onCreateDialog.
        super.onPrepareDialog(id, dialog);
        if (id != PROGRESS_DIALOG) {
            return;
        }
        // Copied to a local, so the branches below all use one value.
        AudioItem item = pendingItem;
        if (item == null) {
            // Without a track, an error task is posted.
            handler.post(new TrackInfoErrorTask(this));
        } else if (item.trackType.isLiveStream() && item.uri.equals(noStationInfoLink)) {
            handler.post(new ShowTrackInfoTask(this, item));
        } else if (item.trackType.isLiveStream()) {
            // The task is stored before it runs, so a cancel or resetTrackInfo can stop it.
            StreamMetadataTask task = new StreamMetadataTask(new AudioItemLoadCallback(this, item));
            pendingTask = task;
            task.execute(item.uri);
        } else if (item.isAsset()) {
            try {
                // The asset path is built from the list's folder and the item; openFd throws for a
                // missing or compressed asset, and then only the item's own info is shown.
                AssetFileDescriptor file = getAssets().openFd(Playlist.assetPath(playlist.folder, item));
                AssetMetadataTask task = new AssetMetadataTask(new AudioItemInfoCallback(this, item));
                pendingTask = task;
                task.execute(file);
            } catch (IOException e) {
                handler.post(new ShowTrackInfoTask(this, item));
            }
        } else {
            // Neither a live stream nor an asset, so the tags are read from the remote file.
            RemoteMetadataTask task = new RemoteMetadataTask(new AudioItemInfoCallback(this, item));
            pendingTask = task;
            task.execute(item.uri);
        }
    }

    /** Ends the look-up of a track's info; one still running is cancelled. */
    void resetTrackInfo() {
        if (pendingTask != null) {
            // Passing true also interrupts a task that is already running.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
    }

    /** Makes the track-info dialog's view, once. */
    void prepareTrackInfo() {
        // Runs at most one inflate for the activity's lifetime.
        if (trackInfoView == null) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        }
    }

    /** Shows the info fields in the track-info dialog's view; an empty part is hidden, with its heading. */
    void applyTrackInfo() {
        prepareTrackInfo();
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
        showInfoPart(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showInfoPart(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        // The year part is always hidden, since it is always passed null.
        showInfoPart(R.id.year_heading, R.id.year_line, R.id.year_text, null);
        showInfoPart(R.id.genre_heading, R.id.genre_line, R.id.genre_text, infoGenre);
        showInfoPart(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
        showInfoPart(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
    }

    private void showInfoPart(int headingId, int lineId, int textId, String text) {
        // For example, "" or null hides the heading, the divider line and the text together; any
        // other text shows all three.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** Shows a live stream's station info, with the title it is playing, in place of the progress dialog. */
    void onShoutcastInfoLoaded(AudioItem item, StationInfo info) {
        // The progress dialog is removed rather than dismissed, so the next request builds a new
        // one and runs onPrepareDialog again.
        removeDialog(PROGRESS_DIALOG);
        resetTrackInfo();
        String lineSeparator = System.getProperty("line.separator");
        String streamTitle = info.getStreamTitle();
        // For example, the title "Radio" with the stream title "Song" becomes "Radio", a blank
        // line, then "Song"; an empty stream title leaves just "Radio".
        infoTitle = streamTitle.length() > 0 ? item.title + lineSeparator + lineSeparator + streamTitle : item.title;
        // Empty strings hide the artist, album and genre parts.
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        // The station's description goes in the part under the shoutcast heading.
        infoComment = info.describe(this);
        infoDescription = item.description;
        // The fields are written to the view before showDialog, so a cached dialog also shows the
        // new info.
        applyTrackInfo();
        showDialog(TRACK_INFO_DIALOG);
    }
}

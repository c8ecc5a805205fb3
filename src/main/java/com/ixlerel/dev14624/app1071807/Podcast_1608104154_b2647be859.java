package com.ixlerel.dev14624.app1071807;

import android.Manifest;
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as View.OnClickListener for the transport buttons, dispatching by view id in onClick, and
 * implements the list adapter's item-click and item-context-menu interfaces, which arrive at
 * onItemClick and onCreateItemContextMenu with a row index.
 */
@SuppressWarnings("ALL")
public class Podcast_1608104154_b2647be859 extends AndromoActivity implements View.OnClickListener,
            AudioListAdapter.OnItemClickListener,
            AudioListAdapter.OnItemContextMenuListener {

    /**
     * Menu group ids for the per-row context menu: the group picks the action in
     * onContextItemSelected and the item id carries the row index. The fourteen group values are
     * all distinct, and the ringtone, notification and alarm groups (1, 2 and 3) are also reused
     * as permission request codes, so onRequestPermissionsResult can switch on the same constants.
     */
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_SET_AS_NOTIFICATION = 2;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * Ids of the two managed dialogs passed to showDialog, onCreateDialog and onPrepareDialog.
     * They live in a separate id space from the menu groups, so TRACK_INFO_DIALOG sharing the
     * value 2 with MENU_GROUP_SET_AS_NOTIFICATION causes no clash.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult matches it, while the storage permission codes 1 to 3 come back through
     * onRequestPermissionsResult instead.
     */
    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SET_AS_ALARM = 3;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Static, so shared by every instance of this activity; when false, onCreateItemContextMenu
     * leaves out the download and download-and-play entries but still offers cancel and stream.
     */
    private static boolean downloadItemsEnabled = true;
    /**
     * Stays -1 until onCreate resolves it through AppInfo.getNameResId; the share actions pass it
     * to AppInfo.getName for the fallback text when no track text is available.
     */
    int appInfoCode = -1;
    /**
     * One checker shared by all instances; isParentReachable asks it whether a parent screen can
     * be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last status line shown on the track title view; setStatusText keeps it here so
     * onSaveInstanceState can store it and onCreate can show it again.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resource arrays need the playlist manager to build the list. It decides
     * whether onCreate loads the saved JSON file or builds the list directly, whether onStop saves
     * the list, and whether onRestart reloads it.
     */
    private boolean playlistExpandable;  // use PlaylistManager
    /**
     * Request to start track 0 once both the playlist and the audio service exist;
     * onServiceConnected or refreshAdapter consume it, and onCreate clears it on each creation.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance during a configuration change,
     * and cleared on every onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh action item of the current options menu, or null when the menu has not been
     * built or needsRefresh removed the item; the spinner methods attach their action view to it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a spinner has been asked for but could not yet be attached because
     * refreshMenuItem was null; onCreateOptionsMenu attaches it later. Saved across recreation
     * under StartProgressWhenActionReady.
     */
    private boolean refreshing;
    /**
     * Whether the options menu keeps the refresh item; set only for expandable playlists, since
     * only those are rebuilt by the manager.
     */
    private boolean needsRefresh;
    /**
     * The list shown by the adapter and acted on by every menu and button. It is replaced whole
     * when the manager broadcasts a loaded or expanded list, and onServiceConnected may swap in
     * the service's own instance when both describe the same source.
     */
    private Playlist playlist;
    /**
     * Ringtone action (one of the menu group codes 1 to 3) and row index waiting on a permission
     * dialog or the settings screen, -1 when nothing is pending. They must outlive the round trip
     * through a dialog or another activity, and every outcome path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart, so a change made on the preferences screen
     * takes effect when the user returns.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One Toast reused by setRepeatMode, created on first use, so repeated repeat-mode changes
     * update that toast's text instead of building a new toast each time.
     */
    private Toast toast = null;
    /**
     * Set in onServiceConnected and cleared in onDestroy. serviceBindRequested records that
     * bindService was called and is what onStop checks before unbinding, since a bind can be
     * pending before serviceBound turns true.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each receiver field is non-null only while registered with the local broadcast manager:
     * onStart creates and registers it if the field is null, and onStop unregisters it and sets
     * the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound cache service, null until cacheConnection connects and again after onStop. Download
     * and delete actions fall back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int sentinelFlags = 0xdfffffff;
    private int sentinelFlagsAlt = 0xdfffffff;
    /**
     * Same pattern as serviceBound and serviceBindRequested, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * The most recently started cache sync task. A new task is started on each connection of
     * either service and on each cache LOADED broadcast, replacing this reference; onStop cancels
     * the one held here.
     */
    private AudioCacheSyncTask cacheSyncTask;
    /**
     * Feature switches for the ringtone, notification and alarm context actions; while false,
     * onContextItemSelected ignores those groups.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled adds the Share entry to row context menus and gates its handler;
     * shareMenuEnabled keeps the toolbar Share item instead of removing it.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Inflated by onCreateDialog for TRACK_INFO_DIALOG and reused by onPrepareDialog and
     * onSaveInstanceState, which read its scroll view.
     */
    private View trackInfoView;
    private AudioCacheController cacheSource;
    /**
     * Contents of the track info dialog. applyTrackInfo fills them, onSaveInstanceState stores
     * them and onCreate restores them, so onPrepareDialog can fill the dialog again after the
     * activity is recreated; trackInfoScrollY brings back the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value means a fetch is in progress: it is saved
     * under GettingTrackInfo, and onCreate uses its presence to pass a maximum age of 0 to the
     * playlist load.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled and in onDestroy;
     * applyTrackInfo clears it when a result arrives.
     */
    MetadataTask pendingTask;
    /**
     * A live-stream uri whose station info is not fetched; isNewLink compares uris against it, and
     * it is saved and restored with the instance state.
     */
    volatile String lastBadLink;
    /**
     * True while the track info dialog is meant to be visible: set by applyTrackInfo, cleared by
     * the dialog's OK button and by cancelling it, and used by onCreate to pass a maximum age of
     * 0.
     */
    boolean showingTrackInfo;
    /**
     * Player views looked up lazily with findViewById where needed. onStop drops seekBar and
     * trackTitleView so they are looked up again later; progressUpdater and the POSITION_CHANGED
     * branch do nothing while seekBar is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Toolbar colour from onToolbarSwatchReady; a -1 there keeps the previous value.
     */
    private int statusColor;
    private boolean timeBlinkOn = false;
    /**
     * Created with the no-argument constructor while the activity is constructed on the main
     * thread, so it posts to the main looper; applyTrackInfo and the failure runnables use it to
     * reach views and dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * Blinks the current-time view. Each run shows or hides the view by timeBlinkOn and then flips
     * the flag, so starting from false the first run hides it, the second shows it, and so on.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Rotation of the default display, read once in onCreate; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once, by onServiceConnected or by refreshAdapter, whichever first runs with both a playlist
     * and a connected service.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the audio service. On connect it decides whose playlist wins, starts a cache
     * sync and handles any pending autoplay; it is bound in onStart and in playTrackAt and unbound
     * in onStop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference; the null checks below also
            // cover a get() that yields null, in which case only the bound flag and the options
            // menu are updated.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {

                // note that the service may have been running a playlist before this -- pick that instead.

                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's list and is
                // marked active with player type 2, the same value sent in the PLAYER_TYPE extras.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                }
                else {
                    // don't clobber a non-empty running playlist:

                    if (playlist.sameSource(serviceList)) {
                        // Same source: the activity adopts the service's own instance so the
                        // current index and player state shown in the rows match the service, and
                        // the adapter is pointed at that instance. A different non-empty source is
                        // left alone.
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            ((PodcastAdapter) a).setPlaylist(serviceList);
                        }
                    }
                }
                // Runs after the playlist choice above so the sync sees which list and item the
                // service holds.
                cacheSyncTask = new AudioCacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // An explicit track from the intent wins over a pending track-0 request. Example:
                // autoPlayTrack 3 plays row 3 and clears both; autoPlayTrack -1 with
                // autoPlayPending true plays row 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu re-evaluates the
            // go-to-current-track item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it selects the cache files, hands the service to
     * the adapter as its cache controller and starts a sync; on disconnect it takes the controller
     * away from the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file and asks to merge this activity's own cache file into
            // it; onStart repeats both calls when it finds the service already bound, and the
            // LOADED broadcast handler reacts to either name.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.requestMerge("Podcast_1608104154_b2647be859_cache.dat");
            // If the audio service is already playing a list from the same source, that list is
            // marked active again.
            if (audioService != null && playlist != null && playlist.sameSource(audioService.getPlaylist())) {
                audioService.setPlaylistActive(true);
            }

            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
                ((PodcastAdapter) a).setCacheController(audioCacheService);
            }

            // A sync task is started here as well as in onServiceConnected, since either service
            // may connect first and the task needs the cache service to do any work.
            cacheSyncTask = new AudioCacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter stops using the cache controller; the audioCacheService field itself is
            // cleared only in onStop.
            cacheBound = false;
            cacheSource = null;

            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
                ((PodcastAdapter) a).setCacheController(null);
            }
        }
    };
    /**
     * Polls the service's position into the seek bar and time label, then reposts itself after
     * 1000 ms while the service is playing; once playback stops it stops rescheduling. A position
     * of -1 shows 0:00 instead of a formatted time.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null && seekBar != null) {
                int position;
                position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatPosition(position));
                    }
                }
                else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // keep running every second:

                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the PLAY intent for AudioService: track index, player type 2, the playlist id when
     * there is a playlist, the manager's prefix, a title when one is given, and a PendingIntent
     * that starts the manager loading the saved playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String serviceName) {

        Intent i = new Intent("com.ixlerel.dev14624.app1071807.audio.action.PLAY", null, context, AudioService.class);

        i.putExtra("com.ixlerel.dev14624.app1071807.extra.TRACK_INDEX", trackIndex);
        i.putExtra("com.ixlerel.dev14624.app1071807.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            i.putExtra("com.ixlerel.dev14624.app1071807.extra.PLAYLIST_ID", playlist.id);
        }
        i.putExtra("com.ixlerel.dev14624.app1071807.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1608104154_b2647be859_PlaylistManager.getPrefix());

        // A null or empty service name adds no TITLE extra.
        if (serviceName != null && !serviceName.isEmpty()) {
            i.putExtra("com.ixlerel.dev14624.app1071807.extra.TITLE", serviceName);
        }
        Intent intentLoad = Podcast_1608104154_b2647be859_PlaylistManager.buildLoadIntent(context, "Podcast_1608104154_b2647be859_playlist.json");
        i.putExtra("com.ixlerel.dev14624.app1071807.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), intentLoad, 0));
        return i;
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent with the caller's request code;
     * download-and-play hands it to the cache service together with the download request.
     */
    static PendingIntent buildAudioPendingIntent(Context context, Playlist playlist, int trackIndex, String serviceName, int requestCode) {

        Intent i = buildPlayIntent(context, playlist, trackIndex, serviceName);
        return PendingIntent.getService(context, requestCode, i, 0);

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the string it checks
        // against.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sends a SAVE request for the same JSON file name that loadPlaylistFromFile and
     * expandPlaylist use. Called from onStop and after a PLAYLIST_LOADED broadcast.
     */
    private void savePlaylistToFile() {
        Intent serviceIntent = new Intent("com.ixlerel.dev14624.app1071807.Podcast_1608104154_b2647be859.PlaylistManager.action.SAVE", null, this, Podcast_1608104154_b2647be859_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlerel.dev14624.app1071807.PlaylistManager.extra.FILENAME", "Podcast_1608104154_b2647be859_playlist.json");
        // The manager service reads the list from setCurrentPlaylist, so it must be set before the service
        // is started.
        Podcast_1608104154_b2647be859_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Builds share text for an item: the title, then in parentheses whichever of artist, album and
     * date are non-empty, then the uri, all wrapped in the listening_to string. Example: title T,
     * artist Ar, album Al, no date and uri u give T (Ar, Al) u. With no title only the uri is
     * used, and with neither the format gets an empty string.
     */
    private String describeNowPlaying(AudioItem item) {

        String audioText = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                boolean foundArtist;
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                foundArtist = artist != null && artist.length() > 0;
                boolean foundAlbum = album != null && album.length() > 0;
                boolean foundYear = year != null && year.length() > 0;

                // The date goes through DateParser.parse and is shown as an abbreviated date for
                // the current locale; with no artist, the first present field opens the
                // parentheses without a leading comma.
                if (foundArtist || foundAlbum || foundYear) {
                    itemTitle = itemTitle + " (";
                    if (foundArtist) {
                        itemTitle = itemTitle + artist;
                        if (foundAlbum) {
                            itemTitle = itemTitle + ", " + album;
                        }
                        if (foundYear) {
                            Date d = DateParser.parse(year);
                            itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (foundAlbum) {
                        itemTitle = itemTitle + album;
                        if (foundYear) {
                            Date d = DateParser.parse(year);
                            itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (foundYear) {
                        Date d = DateParser.parse(year);
                        itemTitle = itemTitle + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    itemTitle = itemTitle + ")";
                }
                // itemTitle is non-empty on this branch, so a space always separates it from the
                // uri.
                if (itemTitle.length() > 0) {
                    itemTitle += " ";
                }
                itemTitle += item.uri;
                audioText = itemTitle;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    audioText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, audioText);
    }

    /**
     * Second step of setting a ringtone, notification or alarm, which needs
     * WRITE_EXTERNAL_STORAGE. The action code doubles as the permission request code, and the
     * pending fields hold the action until onRequestPermissionsResult or the rationale dialog
     * resolves it.
     */
    @SuppressWarnings("SameParameterValue")
    private void requestRingtonePermission(int what, int trackIndex) {
        pendingRequestCode = what;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request is made only after OK;
            // Cancel, any other button and dismissing the dialog clear the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1608104154_b2647be859.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No rationale needed: the system prompt is shown at once and its answer arrives
                // in onRequestPermissionsResult with what as the request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, what);
            }
        }
        else {
            // just do what needed:

            switch (what) {
                case MENU_GROUP_SET_AS_RINGTONE:
                    setAsRingtoneOrAlarm(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_SET_AS_NOTIFICATION:
                    setAsRingtoneOrAlarm(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_SET_AS_ALARM:
                    setAsRingtoneOrAlarm(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Already granted: the action ran directly and no permission callback will come, so
            // the pending fields are cleared here.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Stores what onCreate needs to rebuild the track info dialog and the refresh state. The
     * dialog's scroll offset is read from the live view only while it is showing; otherwise the
     * key is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadLink);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Key names differ from the field names (StartProgressWhenActionReady holds refreshing,
        // NeedRefreshAction holds needsRefresh); onCreate reads the same keys, so both places must
        // change together.
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, then gets a playlist in one of
     * three ways: asks the manager to load the saved file for expandable lists, builds the list
     * directly from resources otherwise, or, when the manager is already loading or expanding,
     * waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1608104154_b2647be859_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1, so a value set earlier is kept.
        if (appInfoCode == -1) {
            appInfoCode = AppInfo.getNameResId(this);
        }

        boolean fetchingTrackInfo = false;
        if (savedInstanceState != null) {


            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadLink = savedInstanceState.getString("LastBad7Html");
            // A saved pendingItem means a fetch was running when the activity went away;
            // fetchingTrackInfo records that for the load below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            fetchingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent i = getIntent();
        if (i != null) {
            // The AutoPlayTrack extra (default -1) is held until both playlist and service exist.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already busy, no new load is started here; its result arrives as a
        // broadcast to playlistReceiver, registered in onStart.
        if (!Podcast_1608104154_b2647be859_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1608104154_b2647be859_track_types, R.array.Podcast_1608104154_b2647be859_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The maximum age is either 0 or 86,400,000 ms, which is 24 × 60 × 60 × 1000, one
                // day.
                loadPlaylistFromFile(showingTrackInfo || fetchingTrackInfo ? 0 /* track info dialog active -- don't refresh! */ : 24 * 60 * 60 * 1000 /* 1 day */);
            }
            else {
                // Non-expandable tracks are read straight from the files, titles, descriptions and
                // types arrays, so the list exists before onCreate returns and refreshAdapter can
                // build the adapter at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This name and the settings below must match those used in expandPlaylist, so
                // both describe the same playlist.
                builder.name = "Podcast_1608104154_b2647be859/podcast_playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Podcast_1608104154_b2647be859_track_files,
                        R.array.Podcast_1608104154_b2647be859_track_titles,
                        R.array.Podcast_1608104154_b2647be859_track_descriptions,
                        R.array.Podcast_1608104154_b2647be859_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = "com.ixlerel.dev14624.app1071807.Podcast_1608104154_b2647be859_Episode";
                playlist = resourceBuilder.build();

                // Creates the adapter with the new list; if the audio service is already known it
                // also handles autoplay, otherwise onServiceConnected does.
                refreshAdapter();
            }
        }
        else {
            // On recreation playlistExpandable and needsRefresh come from the saved state, so they
            // are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1608104154_b2647be859_track_types, R.array.Podcast_1608104154_b2647be859_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Podcast_1608104154_b2647be859_PlaylistManager.isExpanding(this)) {
                // keep progress spinner going:
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1608104154_b2647be859_activity_title);
    }

    /**
     * Builds the per-row menu. Every entry uses the row index as its item id so
     * onContextItemSelected can find the track. Cache-related and transport entries appear only
     * while the cache service is bound; Share depends only on shareEnabled.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // A remote track not stored locally or in the cache gets download and stream
                // controls; any other track, local or already cached, gets the play controls in
                // the else branch.
                if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCachedFile(item.uri)) {
                    if (downloadItemsEnabled) {
                        CacheItem.State state;
                        // Download is offered unless the item is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING; download-and-play is also withheld while STREAMING. Example:
                        // a STREAMING item shows only Download.
                        boolean shouldDownloadAndPlay = audioCacheService != null
                                && (state = audioCacheService.getItemState(item.uri)) != CacheItem.State.QUEUED
                                && state != CacheItem.State.DOWNLOADING
                                && state != CacheItem.State.DOWNLOADED
                                && state != CacheItem.State.PLAYING;
                        if (shouldDownloadAndPlay) {
                            if (audioCacheService.getItemState(item.uri) != CacheItem.State.STREAMING) {
                                contextMenu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(MENU_GROUP_DOWNLOAD_ONLY, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only for an item in the DOWNLOADING state.
                    boolean shouldCancelDownload = audioCacheService != null && audioCacheService.getItemState(item.uri) == CacheItem.State.DOWNLOADING;
                    if (shouldCancelDownload) {
                        contextMenu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.State streamState;
                    // Stream is offered unless the item is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING, so a QUEUED item can still be streamed.
                    boolean shouldStream = audioCacheService != null
                            && (streamState = audioCacheService.getItemState(item.uri)) != CacheItem.State.STREAMING
                            && streamState != CacheItem.State.DOWNLOADING
                            && streamState != CacheItem.State.DOWNLOADED
                            && streamState != CacheItem.State.PLAYING;
                    if (shouldStream) {
                        contextMenu.add(MENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }
                    // currentlyPlaying means the service holds a list from this source and this
                    // row is that list's current index; whether audio is actually running is
                    // checked separately below.
                    boolean currentlyPlaying = (audioService != null && playlist.sameSource(audioService.getPlaylist())) && playlist.isCurrentIndex(index);
                    if (currentlyPlaying && audioService.isPlaying()) {
                        contextMenu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the current track to be playing or paused, and Rewind then needs
                    // a position past 0. For any other row, Rewind appears when the cache records
                    // saved progress above 0.
                    if (currentlyPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            contextMenu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getItemProgress(item.uri) > 0) {
                        contextMenu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // For playable tracks the player state is read from playlist.state, which
                    // syncPlaylistWithService copies from the service, rather than from the
                    // service directly.
                    boolean currentlyPlaying = (audioService != null && playlist.sameSource(audioService.getPlaylist())) && playlist.isCurrentIndex(index);
                    AudioService.State playerState = playlist.state;
                    // Play is offered unless this row is the current one and already Playing;
                    // Pause for Playing or Preparing; Stop for any state but Stopped.
                    if (!currentlyPlaying || playerState != AudioService.State.Playing) {
                        contextMenu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (currentlyPlaying) {
                        if (playerState == AudioService.State.Playing || playerState == AudioService.State.Preparing) {
                            contextMenu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.State.Stopped) {
                            contextMenu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            contextMenu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (audioCacheService.getItemProgress(item.uri) > 0) {
                            contextMenu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for a track whose file is in the cache.
                    if (item != null && audioCacheService.isCachedFile(item.uri)) {
                        contextMenu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                contextMenu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True when a service is connected and its playlist has the same source as this activity's;
     * the receivers and the previous/next buttons use it to decide whether the service or the
     * local list should move.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.sameSource(audioService.getPlaylist());
    }

    /**
     * Opens the episode screen for the tapped row; negative indexes are ignored. The track index
     * travels in the intent, while the playlist itself is placed in the manager's static
     * setCurrentPlaylist before the launch.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent i;
        {
            i = new Intent(Podcast_1608104154_b2647be859.this, Podcast_1608104154_b2647be859_Episode.class);
            // CLEAR_TOP: if an episode screen is already in the task, the activities above it are
            // closed.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("TRACK_INDEX", index);
            Podcast_1608104154_b2647be859_PlaylistManager.setCurrentPlaylist(playlist);
        }

        // The launch goes through AdManager.launch wrapped in DelayedLaunch rather than a direct
        // startActivity.
        AdManager.launch(this, new DelayedLaunch(this, i));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons by view id. Play, pause and stop are sent to the service as
     * intents and do nothing without a connected service; previous and next move the local list
     * when the service is playing something else.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            final int id = v.getId();

            // Play hands this playlist to the service first, so it replaces whatever list the
            // service had, and starts at the list's current index (0 when there is no playlist).
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.ixlerel.dev14624.app1071807.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.ixlerel.dev14624.app1071807.extra.PLAYER_TYPE", 2);
                    startService(i);

                    // track event:

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, Podcast_1608104154_b2647be859.this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, Podcast_1608104154_b2647be859.this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, Podcast_1608104154_b2647be859.this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null) {
                    // The local cursor moves and the rows are redrawn, so the next Play starts
                    // from the new track.
                    playlist.previous();

                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, Podcast_1608104154_b2647be859.this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {

                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;

                    String shuffleText = getString(R.string.audio_shuffle_is_on);
                }
                else {

                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;

                    String shuffleText = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist the
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its enum name under
     * REPEAT_MODE, and shows text only when non-empty; the options-menu callers pass null and so
     * change the mode silently.
     */
    @SuppressWarnings("ConstantConditions")
    private void setRepeatMode(Playlist.RepeatMode repeat, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        // Stored in a named preferences file rather than this activity's own getPreferences file;
        // commit writes synchronously on the calling thread.
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev14624.app1071807.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            // The toast is created on first use and afterwards only re-shown with new text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows a rationale with OK and Cancel both wired to clickListener, which tells them apart by
     * button id; back or an outside tap goes to cancelListener instead. Callers use both listeners
     * to clear their pending fields.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(rationale)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Runs the chosen row action. The item id is the row index set in onCreateItemContextMenu and
     * the group id selects the action; an id of -1 or an unknown group goes to the base class, and
     * every handled group returns true even when its guards skip the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent i = null;
                        if (playlist != null) {

                            AudioItem clickedItem = playlist.getItem(index);
                            if (clickedItem != null) {
                                String audioText = describeNowPlaying(clickedItem);
                                // Falls back to the app name when the described text is empty.
                                if (audioText.length() == 0) {
                                    audioText = getString(R.string.listening_to, AppInfo.getName(this, appInfoCode));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, audioText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                // Ringtone, notification and alarm each need two grants: write-settings first
                // (requestWriteSettingsPermission, the settings screen, onActivityResult), then
                // storage (requestRingtonePermission, onRequestPermissionsResult), ending in
                // setAsRingtoneOrAlarm.
                case MENU_GROUP_SET_AS_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSystemSettings()) {
                            requestRingtonePermission(MENU_GROUP_SET_AS_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_GROUP_SET_AS_RINGTONE, index);
                        }
                    }
                    break;
                case MENU_GROUP_SET_AS_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            requestRingtonePermission(MENU_GROUP_SET_AS_NOTIFICATION, index);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_GROUP_SET_AS_NOTIFICATION, index);
                        }
                    }
                    break;
                case MENU_GROUP_SET_AS_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            requestRingtonePermission(MENU_GROUP_SET_AS_ALARM, index);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_GROUP_SET_AS_ALARM, index);
                        }
                    }
                    break;
                // Records the item and shows the progress dialog; onPrepareDialog then starts the
                // metadata fetch for pendingItem.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                // Download and play: local files and live streams are skipped. The cache service
                // gets a play PendingIntent for this row, directly when bound or as the
                // AUTOPLAY_INTENT extra of a DOWNLOAD intent otherwise.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (!audioItem.isRemote() || audioItem.trackType.isLiveStream()) {
                                break;
                            }
                            int requestCode = RequestCodes.next();
                            PendingIntent pending = buildAudioPendingIntent(this, playlist, index, audioItem.title, requestCode);
                            // A null PendingIntent means nothing can be started, so an error toast
                            // is shown instead.
                            if (pending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pending);
                                }
                                else {
                                    Intent intent = new Intent("com.ixlerel.dev14624.app1071807.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev14624.app1071807.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev14624.app1071807.extra.AUTOPLAY_INTENT", pending);
                                    startService(intent);
                                }

                                // track event:

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: same guards as download-and-play, but with AUTOPLAY false and no
                // play intent.
                case MENU_GROUP_DOWNLOAD_ONLY:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (!audioItem.isRemote() || audioItem.trackType.isLiveStream()) {
                                break;
                            }
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false);
                            }
                            else {
                                Intent intent = new Intent("com.ixlerel.dev14624.app1071807.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev14624.app1071807.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service; there is no intent path here.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deletes the cached copy, directly or through a DELETE intent when the service is
                // not bound.
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.ixlerel.dev14624.app1071807.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Stop applies only when this row is the service's current track on a same-source
                // list; the list is marked active again and player type 2 set before the STOP
                // intent goes out. Pause below works the same way.
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.sameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);
                            Intent i = new Intent(audioService.getStopAction(), null, Podcast_1608104154_b2647be859.this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                // Stream and play share one path; playTrackAt resumes from saved progress if the
                // cache records any.
                case MENU_GROUP_STREAM:
                case MENU_GROUP_PLAY:
                    playTrackAt(index);

                    // track event:

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.sameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);
                            Intent i = new Intent(audioService.getPauseAction(), null, Podcast_1608104154_b2647be859.this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                // Rewind resets the current track by seeking to 0 and clearing its saved progress;
                // for any other row only the saved progress is cleared, which needs the bound
                // cache service. Example: row 4, not current, with the cache bound gets progress 0
                // and a redraw; without the cache nothing changes.
                case MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean resetCurrent = playlist.sameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean needsReset = resetCurrent;

                        if (resetCurrent) {
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            needsReset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            needsReset = true;
                        }
                        if (needsReset) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);

            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean currentlyPlaying = false;
            if (playlist != null && audioService != null) {
                currentlyPlaying = (playlist.sameSource(audioService.getPlaylist()));
                int trackIndex = playlist.getCurrentIndex();
                currentlyPlaying = (currentlyPlaying && trackIndex != -1);
            }
            item.setVisible(currentlyPlaying);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Handed to the base class's three-argument overload, which receives the inflater as well.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = true;

        switch (item.getItemId()) {
            // Opens the episode screen at the service's current track, sharing the playlist
            // through setCurrentPlaylist as onItemClick does; otherwise a toast says there is no
            // current track.
            case R.id.goto_current_track:
                boolean currentlyEnqueued = false;
                if (playlist != null && audioService != null) {
                    currentlyEnqueued = (playlist.sameSource(audioService.getPlaylist()));
                    int trackIndex = playlist.getCurrentIndex();
                    currentlyEnqueued = (currentlyEnqueued && trackIndex != -1);

                    if (currentlyEnqueued) {
                        Intent i = new Intent(Podcast_1608104154_b2647be859.this, Podcast_1608104154_b2647be859_Episode.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("TRACK_INDEX", trackIndex);
                        Podcast_1608104154_b2647be859_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(i);
                    }
                }

                if (!currentlyEnqueued) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                break;
            // Share text prefers the service: its now-playing text, ignored when it equals the
            // no_track string, plus the current item's uri. Without a current track in the service
            // the playlist's current item is described, and the app name is the last fallback.
            case R.id.share:

                String audioText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String playingText = audioService.getNowPlayingText();
                    if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track))) {
                        audioText = getString(R.string.listening_to, playingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (audioText.length() > 0) {
                            audioText = audioText + " ";
                        }
                        audioText = audioText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    audioText = describeNowPlaying(currentItem);
                }
                if (audioText.length() == 0) {
                    audioText = getString(R.string.listening_to, AppInfo.getName(this, appInfoCode));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, audioText);
                startActivity(i);
                break;
            // Saves scroll position and player state first, then asks the manager to rebuild the
            // list; the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                // track event:

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.preferences:
                Intent newIntent = new Intent(Podcast_1608104154_b2647be859.this, PodcastPreferences.class);
                startActivity(newIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast_1608104154_b2647be859.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                consumed = false;
                break;
            }
            // Repeat items change the mode without a toast; with no playlist they go to the base
            // class.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    consumed = false;
                }
                break;
            default:
                consumed = false;
                break;
        }

        if (consumed) {
            return consumed;
        }

        return super.onOptionsItemSelected(item);
    }

    // Hands the new playlist to the audio service, keeping the service's current track and player state when it is playing the same list.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Callers assign playlist = newPlaylist before calling, so the isEqual check below
        // compares the service list with the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginCompare();
                // When the lists are equal only the player state is copied; otherwise the new
                // list's current index is fixed up first.
                if (!servicePlaylist.isEqual(playlist)) {
                    // A service list from another source is left alone and the service is not
                    // given the new list.
                    if (!servicePlaylist.sameSource(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept only if its item is the service's
                    // current item. Otherwise that item is looked up in the new list, first as an
                    // item and then by uri, giving -1 when it is missing. Example: service index 5
                    // holds a different item after a reorder; if the item is now at 2, the new
                    // list's index becomes 2.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.sameItems(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the player state so the rows and the context menu show the service's
                // state.
                newPlaylist.state = audioService.getPlayerState();
            }
            // Reached when the service had no list, an equal list or a same-source list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Shuffle order for built, expanded and loaded playlists; it returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
            else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Repeat mode given to every loaded or expanded playlist: OFF.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first visible row and the player state on every pause, so refreshAdapter can
        // scroll back after a reload.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For expandable lists, asks the manager what it did while the activity was stopped: EXPANDED
     * re-runs the expansion, SAVED reloads the file with a one-day maximum age, and other statuses
     * leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Podcast_1608104154_b2647be859_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(24 * 60 * 60 * 1000 /* 1 day */);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager reports it is saving or expanding.
        if (playlistExpandable && !Podcast_1608104154_b2647be859_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // The sync task is cancelled before the services go away; cancel(true) also interrupts its
        // thread, and its loop checks isCancelled on each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }

        // Runs before the cache unbind below, while audioCacheService still holds the bound
        // service.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        // Removes any spinner from the menu and clears the pending flag.
        stopRefreshSpinner();
    }

    /**
     * Marks that a non-configuration instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running metadata task and drops the pending item and the service reference
     * before the base teardown.
     */
    @Override
    public void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Sets refreshing, then, if the refresh item exists, attaches the spinner layout as its action
     * view and clears the flag because nothing is left pending. Without the item the flag stays
     * true and onCreateOptionsMenu attaches the spinner once the menu is built.
     */
    private void startRefreshSpinner() {
        refreshing = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            refreshing = false;
        }
    }

    /**
     * Removes the spinner and clears the pending flag in every case.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshing = false;
    }

    /**
     * First step of the ringtone flow on devices that require the write-settings grant: records
     * the pending action and always shows a rationale. OK opens the system screen and
     * onActivityResult continues from there; Cancel, other buttons and dismissal clear the pending
     * fields.
     */
    @SuppressWarnings("SameParameterValue")
    private void requestWriteSettingsPermission(final int what, final int trackIndex) {
        pendingRequestCode = what;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open for this app.
                        intent.setData(Uri.parse("package:com.ixlerel.dev14624.app1071807"));
                        startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Back from the write-settings screen: the result code is not used, and canWriteSystemSettings
     * is checked again. If granted and an action is pending, the storage step follows. Example:
     * Set as alarm on row 7 leaves pending (3, 7) and leads to requestRingtonePermission(3, 7).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_WRITE_SYSTEM_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Still not granted, so the pending action is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 there is no separate write-settings grant, so the check passes.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * True when the device has a phone radio. A missing TelephonyManager counts as having one;
     * only PHONE_TYPE_NONE returns false. setAsRingtoneOrAlarm uses this for the ringtone type
     * only.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only for a connected cache service, a non-empty file name and an existing file at the
     * service's path; the sync task calls it on its background thread.
     */
    private static boolean isCachedFileAvailable(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream and,
     * for ringtones only, a phone radio; each failure shows a toast. Otherwise SetRingtoneService
     * is started with the item, the playlist folder and the RingtoneManager type;
     * SetRingtoneReceiver listens for its result actions.
     */
    private void setAsRingtoneOrAlarm(int trackIndex, int type) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev14624.app1071807.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev14624.app1071807.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev14624.app1071807.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display labels; any other value throws
     * IllegalArgumentException. Callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String ringtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The request code is the menu group of the pending action (1, 2 or 3). Only the first grant
     * result is checked, and the track comes from pendingTrackIndex. The pending fields are
     * cleared after every result, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case MENU_GROUP_SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, do what we need:
                    setAsRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_SET_AS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, do what we need:
                    setAsRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_SET_AS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, do what we need:
                    setAsRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Empty override: the base class's onUserLeaveHint is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A null link is never new; while lastBadLink is null, any non-null link counts as new.
     */
    private boolean isNewLink(String link) {
        return link != null && !link.equals(lastBadLink);
    }

    /**
     * Creates the two managed dialogs. The activity creates each once and reuses it until
     * removeDialog, while onPrepareDialog runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Inflated with a null parent since the view goes into an AlertDialog;
                // onPrepareDialog fills it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both mark the dialog closed, so
                                // onSaveInstanceState stores false and no longer reads the scroll
                                // offset.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;

            // Indeterminate progress dialog. Cancelling it cancels the running task, drops the
            // pending item and removes the dialog so the next showDialog creates a fresh one.
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Does nothing if no task is running, for example after an asset failure
                        // already cleared pendingTask.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Podcast_1608104154_b2647be859.this.removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills a dialog before each showing. For the info dialog, each section appears only with
     * non-empty text, otherwise its heading, rule and text are GONE. For the progress dialog it
     * starts the fetch for pendingItem.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled unless showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title is shown as the track_has_no_title string.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the new text has been laid out; only the description branch
                            // restores it.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live streams use StreamMetadataTask, asset files AssetMetadataTask on an opened file
            // descriptor, and anything else RemoteMetadataTask on the uri. With no pending item,
            // NoItemRunnable is posted instead.
            case PROGRESS_DIALOG:
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {

                        // A live stream's station info is fetched only when its uri differs from
                        // lastBadLink. Otherwise the dialog opens at once with no station info.
                        if (isNewLink(item.uri)) {

                            // try to get the Shoutcast metadata

                            pendingItem = item;
                            StationInfoCallback callback = new StationInfoCallback(this, item);
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            // A link that is not new shows the dialog at once with
                            // StationInfo.none().
                            applyTrackInfo(item, StationInfo.none());
                        }
                    }
                    else {

                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            pendingTask = task;
                            try {
                                String uri = item.uri;
                                // The playlist folder is prefixed when set. Example: folder audio
                                // and uri a.mp3 open audio/a.mp3; a null or empty folder leaves
                                // the uri as it is.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(afd);
                            }
                            catch (IOException e) {
                                // Opening the asset failed: the pending state is cleared and
                                // AssetFailureRunnable is posted, so it runs after onPrepareDialog
                                // returns rather than inside it.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new AssetFailureRunnable(this, item));
                                }
                            }
                        }
                        else {
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new NoItemRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Remembers the text for the instance state and shows it on the track title view, looking the
     * view up if it is not cached.
     */
    private void setStatusText(String toStatus) {
        statusText = toStatus;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(toStatus);
        }
    }

    /**
     * Receives a fetch result and clears the pending fields at once, then on the main thread
     * removes the progress dialog, fills the track info fields and shows the info dialog. Artist,
     * album and year are always set empty, the description comes from the item and the scroll
     * offset resets to 0.
     */
    void applyTrackInfo(final AudioItem item, StationInfo stationInfo) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    final StationInfo info = stationInfo;
                    String shoutcastText = "";
                    // Station info other than StationInfo.none() puts the stream title under the
                    // item title, separated by two line separators (Show and Song give Show, a
                    // blank line, Song), and builds five lines: online or offline (any status
                    // other than 0 is online), current and unique listeners, peak, maximum and
                    // bitrate.
                    if (info != null && info != StationInfo.none()) {
                        String title = info.getStreamTitle();
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = title.length() > 0 ? (item.title + lineSeparator + lineSeparator + info.getStreamTitle()) : item.title;
                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        // No station info: the title alone, and the station text stays empty.
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Podcast_1608104154_b2647be859.this.showDialog(TRACK_INFO_DIALOG);

                    Podcast_1608104154_b2647be859.this.isNewLink(item.uri);
                }
            });
        }
    }

    /**
     * Creates the adapter on first use, or gives the existing one the new playlist and, when
     * bound, the cache controller; then restores the saved scroll position and handles any
     * autoplay request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastAdapter(this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast_1608104154_b2647be859));
        }
        else {
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheController(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        // Autoplay needs both a playlist and a service; otherwise the request waits for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.sameSource(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on another list, so a
                // same-list session is not interrupted; autoPlayTrack is cleared either way.
                // Example: service paused on this list with autoPlayTrack 2 plays nothing and
                // resets it to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean sameList = playlist.sameSource(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }
            else {
                // Nothing was requested, so autoPlayPending is left untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Writes the first fully visible row, the playlist's player state name and its current index
     * to this activity's private preferences; restoreScrollPosition reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1, returned when no row is fully visible (for example an empty list), is stored as
            // 0.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        String state = playlist.state.name();
                        editor.putString("playerState", state);
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                 }
            }
        }
    }

    /**
     * Scrolls to the stored first row, 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Refreshes the play mode, binds both services if not already bound or pending, and registers
     * the four receivers that onStop removed.
     */
    @Override
    public void onStart() {

        super.onStart();
        playMode = PodcastPreferences.getPlayMode(Podcast_1608104154_b2647be859.this);

        // Both flags are checked so a bind still waiting to connect is not requested twice.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.ixlerel.dev14624.app1071807.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent bindIntent = new Intent("com.ixlerel.dev14624.app1071807.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it can keep running after onStop
            // unbinds it; BIND_IMPORTANT asks the system to treat it as being as important as this
            // client.
            startService(bindIntent);
            bindService(bindIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            // Already bound from an earlier start: only the file switch and merge are repeated.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.requestMerge("Podcast_1608104154_b2647be859_cache.dat");
        }

        // Receivers are registered with the local broadcast manager, so they get only broadcasts
        // sent inside this app and onReceive runs on the main thread.
        if (audioCacheReceiver == null) {
            IntentFilter statusChangeFilter = new IntentFilter("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.DOWNLOADED");
            statusChangeFilter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.STATUS_CHANGE");
            statusChangeFilter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.ALREADY_IN_CACHE");
            statusChangeFilter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.DELETED");
            statusChangeFilter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.LOADED");
            statusChangeFilter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.CANCELLED");
            statusChangeFilter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.ERROR");
            statusChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, statusChangeFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter statusChangeFilter = new IntentFilter("com.ixlerel.dev14624.app1071807.broadcast.STATE_CHANGED");
            statusChangeFilter.addAction("com.ixlerel.dev14624.app1071807.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusChangeFilter.addAction("com.ixlerel.dev14624.app1071807.broadcast.POSITION_CHANGED");
            statusChangeFilter.addAction("com.ixlerel.dev14624.app1071807.broadcast.TRACK_CHANGED");
            statusChangeFilter.addAction("com.ixlerel.dev14624.app1071807.broadcast.ERROR");
            statusChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, statusChangeFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter statusChangeFilter = new IntentFilter("com.ixlerel.dev14624.app1071807.SetRingtoneService.RINGTONE_SET");
            statusChangeFilter.addAction("com.ixlerel.dev14624.app1071807.SetRingtoneService.ERROR");
            statusChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, statusChangeFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter statusChangeFilter = new IntentFilter("com.ixlerel.dev14624.app1071807.Podcast_1608104154_b2647be859.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusChangeFilter.addAction("com.ixlerel.dev14624.app1071807.Podcast_1608104154_b2647be859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusChangeFilter.addAction("com.ixlerel.dev14624.app1071807.Podcast_1608104154_b2647be859.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusChangeFilter.addAction("com.ixlerel.dev14624.app1071807.Podcast_1608104154_b2647be859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusChangeFilter.addAction("com.ixlerel.dev14624.app1071807.Podcast_1608104154_b2647be859.PlaylistManager.broadcast.ERROR");
            statusChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, statusChangeFilter);
            }
        }
    }

    /**
     * A colour of -1 keeps the previous statusColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int vibrantDarkColor) {
        if (color != -1) {
            statusColor = color;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reacts to playback broadcasts only while the service is playing this list: state changes
     * redraw the rows, position changes update the seek bar and time, and errors show their
     * message on the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // ignore events from any playlist not currently played...

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev14624.app1071807.broadcast.STATE_CHANGED".equals(action)) {
                final String serviceState = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.STATE");
                final int playerType = intent.getIntExtra("com.ixlerel.dev14624.app1071807.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev14624.app1071807.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.ixlerel.dev14624.app1071807.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatPosition(progress));
                    }
                }
            }
            else if ("com.ixlerel.dev14624.app1071807.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.ixlerel.dev14624.app1071807.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlerel.dev14624.app1071807.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setStatusText(errorText);
                }
            }

        }
    }

    /**
     * Reconciles the cache service's per-uri records with the files on disk and with what the
     * audio service is playing. It runs on a background thread and reads playlist, audioService
     * and audioCacheService; the two services are read once, as onStop may clear them meanwhile.
     */
    final class AudioCacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Checks each row until cancelled: cache records whose file is gone lose their available
         * flag, DOWNLOADED records regain it or drop to NONE depending on the file, queued
         * downloads are re-issued when connected, and play states are aligned with the service.
         * Returns whether any record changed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            final AudioService audioService = Podcast_1608104154_b2647be859.this.audioService;
            final AudioCacheService audioCacheService = Podcast_1608104154_b2647be859.this.audioCacheService;

            int size;
            boolean update = false;
            boolean storageAvailable;
            boolean connected;

            if (playlist != null && audioCacheService != null) {
                // Storage and connectivity are sampled once for the whole pass.
                storageAvailable = NetworkChecker.isExternalStorageAvailable();
                connected = NetworkChecker.isConnected();

                if (audioService != null) {
                    boolean isCurrentList = playlist.sameSource(audioService.getPlaylist());
                    // Items of another list are compared with AudioItem.empty(), and isCurrentItem
                    // is used only together with isCurrentList below.
                    AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();

                    size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.matches(currentItem);

                        if (audioCacheService.isInCache(uri)) {
                            CacheItem item = audioCacheService.getCacheItem(uri);
                            // Example: an available record whose file was deleted has its flag
                            // cleared; a DOWNLOADED record without the flag gets it back if the
                            // file exists and otherwise drops to NONE.
                            if (item.available) {
                                boolean fileAvailable = storageAvailable && isCachedFileAvailable(audioCacheService, item.fileName);
                                if (!fileAvailable) {
                                    audioCacheService.setItemFlag(uri, false);
                                    update = true;
                                }
                            }
                            else if (item.state == CacheItem.State.DOWNLOADED) {

                                boolean fileAvailable = storageAvailable && isCachedFileAvailable(audioCacheService, item.fileName);
                                if (fileAvailable) {
                                    audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                }
                                update = true;
                            }

                            // state comes from the record read before the updates above.
                            CacheItem.State state = item.state;
                            if (connected && state == CacheItem.State.QUEUED) {

                                // Ensure the item is, in fact, still queued

                                if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                    // Only remote, non-live items are downloaded again, with the
                                    // same arguments the Download only action uses; this does not
                                    // set update.
                                    audioCacheService.downloadFile(audioItem.uri, false);
                                }
                            }
                            else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {

                                // Ensure the item state matches the current item & audio service status.

                                if (!isCurrentItem || !isCurrentList) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current item is set to STOPPED.
                                    audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
                                    update = true;
                                }
                            }
                        }

                        // The current item takes STREAMING, PLAYING or PAUSED from the service; a
                        // stopped service leaves its record untouched.
                        if (isCurrentItem && isCurrentList) {

                            CacheItem.State state;

                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    state = CacheItem.State.STREAMING;
                                }
                                else {
                                    state = CacheItem.State.PLAYING;
                                }
                            }
                            else if (audioService.isPaused()) {
                                state = CacheItem.State.PAUSED;
                            }
                            else {
                                continue;
                            }
                            audioCacheService.setItemState(uri, state);
                            update = true;
                        }
                    }
                }
                else {
                    // No audio service: only the file and flag checks run.
                    size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (audioCacheService.isInCache(uri)) {
                            CacheItem item = audioCacheService.getCacheItem(uri);
                            if (item.available) {
                                boolean fileAvailable = (storageAvailable && isCachedFileAvailable(audioCacheService, item.fileName));
                                if (!fileAvailable) {
                                    audioCacheService.setItemFlag(uri, false);
                                    update = true;
                                }
                            }
                            else if (item.state == CacheItem.State.DOWNLOADED) {

                                boolean fileAvailable = (storageAvailable && isCachedFileAvailable(audioCacheService, item.fileName));
                                if (fileAvailable) {
                                    audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                }
                                update = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return update;
        }

        /**
         * Redraws the rows only when the pass changed a record.
         */
        @Override
        protected void onPostExecute(Boolean updated) {
            if (!isCancelled()) {
                if (updated && recyclerView != null) {
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Keeps the rows in step with the cache: status changes redraw them, deletion of a uri in this
     * playlist shows a toast, loading either cache file starts a new sync and redraws, and an
     * error shows its non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.ixlerel.dev14624.app1071807.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI");

                if (url != null && url.length() > 0 && playlist != null) {
                    playlist.indexOf(url);
                }
            }
            else if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI");

                if (url != null && url.length() > 0 && playlist != null) {
                    if (playlist.indexOf(url) != -1) {
                        Toast.makeText(Podcast_1608104154_b2647be859.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.LOADED".equals(action)) {
                String filePath = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FILENAME");
                if (filePath != null) {
                    // Both names match the files selected in cacheConnection and onStart.
                    if (filePath.equals("audio_cache.dat")
                    || filePath.equals("Podcast_1608104154_b2647be859_cache.dat")) {
                        cacheSyncTask = new AudioCacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1608104154_b2647be859.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.ixlerel.dev14624.app1071807.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev14624.app1071807.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager results. A loaded or expanded list replaces the current one and
     * goes to the service, a list that could not be loaded is expanded instead, and expansion ends
     * or fails with the spinner stopped.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev14624.app1071807.Podcast_1608104154_b2647be859.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before it is replaced: true when a service is
                // connected and it has no list or a list from the old list's source.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameSource(playlist));
                // Loaded lists always get repeat OFF and SEQUENTIAL order from these two helpers.
                Playlist.RepeatMode repeat = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistOrder();
                Playlist newPlaylist = Podcast_1608104154_b2647be859_PlaylistManager.getCurrentPlaylist();

                // A null result from the manager leaves the current list in place.
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeat;

                    playlist.shuffleMode = shuffle;

                    // Order matters: the service sync fixes the new list's current index and state
                    // before refreshAdapter draws rows and may autoplay, and only then is the list
                    // saved.
                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    savePlaylistToFile();

                    // wasPlaying sets the service's list again after the sync, with player type 2.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.ixlerel.dev14624.app1071807.Podcast_1608104154_b2647be859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed, so the list is rebuilt from the resource arrays instead.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev14624.app1071807.Podcast_1608104154_b2647be859.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list but without the save here; expandPlaylist already
                // asks the manager to save after expanding.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameSource(playlist));
                Playlist.RepeatMode repeat = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistOrder();
                Playlist newPlaylist = Podcast_1608104154_b2647be859_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeat;

                    playlist.shuffleMode = shuffle;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when getCurrentPlaylist() returned null, so a failed expansion
                // does not leave it running.
                stopRefreshSpinner();
            }
            else if ("com.ixlerel.dev14624.app1071807.Podcast_1608104154_b2647be859.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlerel.dev14624.app1071807.Podcast_1608104154_b2647be859.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is parsed with PlaylistStatus.valueOf, which throws
                // IllegalArgumentException for a name that is not a constant; only ERROR_EXPANDING
                // acts, by stopping the spinner.
                String statusText = intent.getStringExtra("com.ixlerel.dev14624.app1071807.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:

                            stopRefreshSpinner();

                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Starts a row on the service. The playlist's current index is set first and the item comes
     * from the adapter; with no adapter item or no service nothing is sent. The PLAY intent
     * carries the row and any saved progress, and the same intent binds the service if it is not
     * bound yet.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev14624.app1071807.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int savedPosition = audioCacheService.getItemProgress(item.uri);
                // Only non-negative saved positions are passed as SEEK_TO.
                if (savedPosition >= 0) {
                    intent.putExtra("com.ixlerel.dev14624.app1071807.extra.SEEK_TO", savedPosition);
                }
            }
            startService(intent);
            // The title view is dropped so setStatusText looks it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file with the given maximum age; playlistReceiver's
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches handle the outcome.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.ixlerel.dev14624.app1071807.Podcast_1608104154_b2647be859.PlaylistManager.action.LOAD", null, this, Podcast_1608104154_b2647be859_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlerel.dev14624.app1071807.PlaylistManager.extra.FILENAME", "Podcast_1608104154_b2647be859_playlist.json");
        serviceIntent.putExtra("com.ixlerel.dev14624.app1071807.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Rebuilds the list through the manager. Its current playlist is first set to a builder with
     * no tracks added here but with the same name, source, order, repeat and owner that onCreate
     * uses; the intent then names the four resource arrays and the file, asks for a save after
     * expanding, and the spinner starts.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.ixlerel.dev14624.app1071807.Podcast_1608104154_b2647be859.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1608104154_b2647be859_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Podcast_1608104154_b2647be859/podcast_playlist_2";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "com.ixlerel.dev14624.app1071807.Podcast_1608104154_b2647be859_Episode";

        Podcast_1608104154_b2647be859_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.ixlerel.dev14624.app1071807.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1608104154_b2647be859_track_files);
        serviceIntent.putExtra("com.ixlerel.dev14624.app1071807.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1608104154_b2647be859_track_titles);
        serviceIntent.putExtra("com.ixlerel.dev14624.app1071807.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1608104154_b2647be859_track_descriptions);
        serviceIntent.putExtra("com.ixlerel.dev14624.app1071807.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1608104154_b2647be859_track_types);
        serviceIntent.putExtra("com.ixlerel.dev14624.app1071807.PlaylistManager.extra.FILENAME", "Podcast_1608104154_b2647be859_playlist.json");
        serviceIntent.putExtra("com.ixlerel.dev14624.app1071807.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshSpinner();
    }

    /**
     * Returns the lowercased type followed by _event, that is podcast_event.
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }
}

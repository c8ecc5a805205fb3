/*
 * Shows a podcast's episode list and drives playback through a bound AudioService and downloads
 * through a bound AudioCacheService; onStart binds both and onStop unbinds them. The playlist is
 * either built at once from resource arrays or, when expandable, loaded or expanded by the
 * PlaylistManager service, whose result arrives as a local broadcast and is picked up from the
 * manager's static loaded-playlist slot. Local receivers registered in onStart and removed in
 * onStop feed cache, player and playlist events into the list adapter. After each service
 * connection or cache load, a background AudioCacheSyncTask brings cache entries in line with the
 * files and the player state. Context menu group ids map to play, download, rewind, delete, share
 * and tone actions, and tone actions wait on permissions through pendingRequestCode and
 * pendingTrackIndex.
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

public class Podcast_1608104154_fcb1f494d0 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

	/**
	 * Passed as MAX_AGE_MILLISECS on playlist loads from onCreate and onRestart. onCreate passes 0
	 * instead when the track info dialog was open or loading before the activity was recreated.
	 */
	private static final long fileListJsonTtl				= 86400000L; // 24 hours
	/**
	 * One JSON file name shared by the load, expand and save requests and by the load intent
	 * embedded in every play intent, so all of them read and write the same stored list.
	 */
	private static final String fileListJsonFilename			= "Podcast_1608104154_fcb1f494d0_playlist.json";

	/**
	 * Extra key for the PendingIntent, built from the manager's load intent, that createPlayIntent
	 * attaches to each play intent it builds.
	 */
	private static final String playlistLoadIntentKey	= "com.ixlerel.dev14624.app1071807.extra.PLAYLIST_LOAD_INTENT";

	/**
	 * Extra key that carries the chosen track index to the Episode screen, from both onItemClick
	 * and the goto_current_track option.
	 */
	private static final String trackIndexKey	= "TRACK_INDEX";
	/**
	 * Bundle key for statusText, written in onSaveInstanceState and read back in onCreate, which
	 * then shows it again through setStatusText.
	 */
	private static final String statusTextKey	= "StatusText";

	public static final String fromNotificationKey = "fromNotification";

	/**
	 * Last error message shown in the track title view. It is kept as a field so it can be saved
	 * and shown again after the activity is recreated.
	 */
	private String statusText;
	/**
	 * Preferences key for the first fully visible list row. savePlaybackState writes it and
	 * restoreListPosition reads it, defaulting to row 0.
	 */
	private static final String listIndexKey = "listIndex";

	/**
	 * Id of the indeterminate progress dialog shown while track metadata is fetched; id 2 is the
	 * track info dialog itself. Showing this id makes onPrepareDialog start the lookup for
	 * trackInfoItem.
	 */
	static final int trackInfoProgressDialogId	= 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * pending tone action once that screen returns.
	 */
	private static final int writeSettingsRequestCode	= 50;

	private static AndromoActivity.ParentChecker parentNavigationHelper = new AndromoActivity.ParentChecker();

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheServiceConnected is set once the connection is live; cacheBindRequested is set when
	 * bindService is called. Together they stop onStart from binding twice and tell onStop whether
	 * an unbind is due.
	 */
	private boolean cacheServiceConnected;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Most recent sync task. startCacheSync replaces it on every call, and onStop cancels
	 * whichever one it holds at that moment.
	 */
	private AudioCacheSyncTask cacheSyncTask;

	/**
	 * Root view of the track info dialog, inflated once in onCreateDialog(2). onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	
	/**
	 * Vertical scroll offset of the track info dialog. A posted scrollTo applies it after the
	 * description text is set, and onSaveInstanceState refreshes it from the live view.
	 */
	int	trackInfoScrollY;

	/**
	 * Text for the sections of the track info dialog. showTrackInfo fills these, onPrepareDialog
	 * shows or hides a section by whether its text is empty, and all of them survive recreation
	 * through the saved bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose metadata is being fetched. It is non-null only while a lookup is pending and is
	 * saved as a Parcelable, so a recreated activity can tell that a lookup was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task. The progress dialog's cancel listener and onDestroy cancel it;
	 * resetTrackInfo and showTrackInfo clear the reference once it finishes.
	 */
	MetadataTask trackInfoTask;
	private static final String getTrackInfoKey		= "GettingTrackInfo";
	private static final String lastBadLinkKey		= "LastBad7Html";
	private static final String showingTrackInfoKey = "ShowingTrackInfo";
	/**
	 * Uri of the last stream whose metadata lookup failed. It is saved and restored across
	 * recreation, and the field is volatile so a write from any thread is visible to the main
	 * thread.
	 */
	volatile String lastBadLink;
	private static final String trackInfoTitleKey = "TrackInfoTitle";
	private static final String trackInfoAlbumKey = "TrackInfoAlbum";
	private static final String trackInfoArtistKey = "TrackInfoArtist";
	private static final String trackInfoYearKey = "TrackInfoYear";
	private static final String trackInfoShoutcastKey = "TrackInfoShoutcast";
	private static final String trackInfoDescriptionKey = "TrackInfoDescription";
	private static final String trackInfoScrollYKey = "TrackInfoScrollY";

	/**
	 * True when the track resource arrays need expanding by the PlaylistManager. It chooses
	 * between loading or expanding and building the list in place, and makes onStop and onRestart
	 * save or reload the stored list.
	 */
	private boolean playlistExpandable;
	private static final String playlistExpandableKey = "PlaylistIsExpandable";
	/**
	 * Request to play track 0 once both the playlist and the service are ready. setupAdapter and
	 * the audio service connection consume it after autoPlayTrack, which takes precedence.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item, or null before the menu exists or when the menu has no refresh action.
	 * While it is null, startRefreshAnimation only records its request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. onCreate sets it from playlistExpandable,
	 * so only expandable lists can be refreshed.
	 */
	private boolean needRefreshAction;
	private static final String needRefreshActionKey = "NeedRefreshAction";
	private static final String startProgressKey = "StartProgressWhenActionReady";

	/**
	 * True while the track info dialog should be on screen. The dialog's OK button and cancel
	 * listener clear it, and it is saved so the dialog comes back after recreation.
	 */
	boolean	showingTrackInfo;

	/**
	 * Resource id of the app name, looked up once in onCreate and used for the share text when no
	 * track text can be built.
	 */
	int appNameResId = -1;
	
	/**
	 * Tone kind (1 ringtone, 2 notification, 3 alarm) and track that are waiting for a permission
	 * answer; -1 in both means nothing is pending. Every path that drops the request resets both
	 * together.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	private static boolean downloadEnabled = true;
	
	private Playlist playlist;
	private AudioCacheController cacheController;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	
	private PlayMode playerMode = PlayMode.STREAM;

	/**
	 * One toast reused by setRepeatMode, so quick repeated taps replace its text rather than queue
	 * several toasts.
	 */
	private Toast toast = null;

	private int guardFlags = -536870913;
	private int guardFlagsNext = -536870913;

	private int toolbarSwatchColor;

	/**
	 * serviceBindRequested records that bindService was called and serviceBound that the
	 * connection is live. onStop unbinds only when a bind was requested and then resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	
	/**
	 * Flags that gate the ringtone, notification and alarm context actions in
	 * onContextItemSelected; each starts false.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean showShareItem = true;
	private boolean showShareAction = true;

	/**
	 * Visibility that the next blink applies to the time label before flipping.
	 */
	private boolean timeVisible = false;

	private final Handler handler = new Handler();
	private int displayRotation = -1;
	
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1 for none. Once the playlist and
	 * service are both ready it is played and then reset to -1, so it fires at most once.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		// Runs once the audio service binds. It either adopts the service's playlist or hands it
		// this activity's list, then starts a cache sync and any pending auto-play.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceReference; the value fetched here is
			// null-checked below before it is used.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// When the service already holds a playlist from the same source as this one, the service's
				// instance is adopted so the current index and state it tracks are shared. If the
				// service's list is empty, it is given this activity's playlist instead.
				if (serviceList != null && serviceList.size() != 0) {
					// Playlists from another source are left alone: the service keeps playing its
					// own list and this screen keeps its own.
					if (playlist.sameSource(serviceList)) {
						playlist = serviceList;
						// Player type 2 is the value this activity uses on every request it makes
						// to the service.
						audioService.playerType = 2;
						audioService.setPlaylistActive(true);
						PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// Also reached when the service holds no playlist at all, not only when its
					// list is empty.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
				}
				
				// Syncs now that player state is readable, so rows can show playing, streaming or
				// paused for the current track.
				startCacheSync();
				
				// An explicit AutoPlayTrack from the launching intent wins over the generic
				// pending play of track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			// Rebuilds the options menu so goto_current_track's visibility reflects the newly
			// bound service.
			supportInvalidateOptionsMenu();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag drops here; audioService keeps its reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		
		// Runs once the cache service binds. It prepares the cache files, hands the service to the
		// adapter as its cache controller and starts a sync.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceConnected = true;
			
			// Makes the shared cache file current and asks for this podcast's own cache file to be
			// merged into it; onStart repeats both calls on later starts when the service is
			// already connected.
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.requestMerge("Podcast_1608104154_fcb1f494d0_cache.dat");
			// When both sides are already set, the playlist is marked active in the audio service
			// if the two lists share a source.
			if (audioService != null && playlist != null) {
				if (playlist.sameSource(audioService.getPlaylist())) {
					audioService.setPlaylistActive(true);
				}
			}
			PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheController(audioCacheService);
			}
			startCacheSync();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flags and the adapter's controller are cleared here; audioCacheService
			// itself is nulled in onStop.
			cacheServiceConnected = false;
			cacheController = null;
			PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheController(null);
			}
		}
	};

	// toggles the current time label on and off
	private BlinkController timeBlinkTask = new BlinkController(new Runnable() {
		// Each run applies the current timeVisible value and then flips it, so consecutive runs
		// alternate the label between visible and invisible.
		@Override
		public final void run() {
			// Does nothing until setCurrentTimeText has looked up and cached the label.
			if (timeCurrentView != null) {
				if (timeVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	private Runnable seekBarUpdater = new Runnable() {
		// Polls the service position and reposts itself every second while the service reports
		// playing. It stops rescheduling as soon as playback stops or pauses, so it has to be
		// posted again when playback resumes.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means none is known; the label then shows 0:00 instead of a
					// formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatPosition(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Wraps createPlayIntent in a service PendingIntent. Intents that differ only in extras are
	 * treated as the same PendingIntent, so callers pass a fresh RequestCodes.next() value to keep
	 * each download's play request and extras separate.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int rc) {
		return PendingIntent.getService(context, rc, createPlayIntent(context, playlist, trackIndex, title), 0);
	}
	
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		// Builds the PLAY request that a finished autoplay download sends back to the audio
		// service. It carries the track index, player type 2, the playlist id when known, the
		// manager's action prefix, an optional title and a PendingIntent that reloads the playlist
		// file.
		Intent playIntent = new Intent("com.ixlerel.dev14624.app1071807.audio.action.PLAY",
									null,
									context,
									AudioService.class);

		playIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			playIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.PLAYLIST_ID", playlist.id);
		}

		playIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1608104154_fcb1f494d0_PlaylistManager.getActionPrefix());

		// Null and empty titles are both left out rather than sent as an empty extra.
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.TITLE", title);
		}

		// Each play intent gets its own load PendingIntent under a new request code, so one built
		// for another track does not replace it.
		Intent loadIntent = Podcast_1608104154_fcb1f494d0_PlaylistManager.createLoadIntent(context, fileListJsonFilename);
		playIntent.putExtra(playlistLoadIntentKey,
					PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return playIntent;
	}

	/**
	 * Builds share text of the form title (artist, album, date) uri, wrapped in the
	 * listening_to string. For title "Ep 1", artist "A", no album and a date, the inner
	 * text is "Ep 1 (A, <formatted date>) <uri>". With no title, only the uri is used.
	 */
	private String buildTrackTitle(AudioItem audioItem) {
		// The result always passes through the listening_to format, even when title stays empty
		// because the item is null or has neither title nor uri.
		String title = "";
		if (audioItem != null) {
			String tt = audioItem.title;
			if (tt != null && tt.length() > 0) {

				String at = audioItem.artist;
				boolean validArtist = at != null && at.length() > 0;
				String aat = audioItem.album;
				boolean validAlbum = aat != null && aat.length() > 0;
				String dt = audioItem.date;
				boolean validDate = dt != null && dt.length() > 0;

				// Parentheses are added only when at least one of artist, album or date is
				// present. The first present part takes no leading comma.
				if (validArtist || validAlbum || validDate) {

					tt += " (";

					if (validArtist) {
						tt += at;
						if (validAlbum) {
							tt += ", " + aat;
						}
						if (validDate) {
							tt += ", " + DateUtils.formatDateTime(this, DateParser.parse(dt).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (validAlbum) {
						tt += aat;
						if (validDate) {
							tt += ", " + DateUtils.formatDateTime(this, DateParser.parse(dt).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (validDate) {
						tt += DateUtils.formatDateTime(this, DateParser.parse(dt).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					tt += ")";
				}

				// The uri follows after one space; for title "Ep 1" with artist "A" only, the
				// inner text is "Ep 1 (A) <uri>".
				title = tt;
				if (title.length() > 0) {
					title += " ";
				}
				title += audioItem.uri;
			} else {
				// With no title the text is the uri alone, and it stays empty when the uri is also
				// null or empty.
				tt = audioItem.uri;
				if (tt != null && tt.length() > 0) {
					title = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Receives the success and error broadcasts of the ringtone service; neither branch takes
		 * any action. Like the other receivers, it is registered in onStart and removed in onStop.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev14624.app1071807.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.ixlerel.dev14624.app1071807.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}

	/**
	 * Runs a tone action (1 ringtone, 2 notification, 3 alarm) once WRITE_EXTERNAL_STORAGE is
	 * held. Otherwise it records tone and track and asks for the permission, using tone itself as
	 * the request code so onRequestPermissionsResult can map the answer back. Only the direct path
	 * clears the pending fields at the end; the request paths return early and leave them for the
	 * result callback.
	 */
	private void setRingtoneAfterPermission(int tone, int track) {
		pendingRequestCode = tone;
		pendingTrackIndex = track;
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// One listener serves both buttons, because showPermissionDialog registers
						// it for OK and Cancel alike; only OK goes on to request the permission.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast_1608104154_fcb1f494d0.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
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
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				// Returns with the pending fields still set, so the dialog's OK can still request
				// with them.
				showPermissionDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
				return;
			}
			// No rationale is needed, so the system prompt is shown at once with the tone as
			// request code.
			ActivityCompat.requestPermissions(Podcast_1608104154_fcb1f494d0.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
			return;
		} else {
			switch (tone) {
			case 1:
				setRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		// Reached only after the direct setRingtone call, since both permission paths above return
		// earlier.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the PlaylistManager to load the saved playlist JSON, passing checkInterval as the
	 * maximum age. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
	 * PlaylistManagerReceiver answers the latter with startExpand.
	 */
	private void startPlaylistLoad(long checkInterval) {
		Intent loadIntent = new Intent("com.ixlerel.dev14624.app1071807.Podcast_1608104154_fcb1f494d0.PlaylistManager.action.LOAD",
									null,
									Podcast_1608104154_fcb1f494d0.this,
									Podcast_1608104154_fcb1f494d0_PlaylistManager.class);
		loadIntent.putExtra("com.ixlerel.dev14624.app1071807.PlaylistManager.extra.FILENAME", fileListJsonFilename);
		loadIntent.putExtra("com.ixlerel.dev14624.app1071807.PlaylistManager.extra.MAX_AGE_MILLISECS", checkInterval);
		startService(loadIntent);
	}

	/**
	 * Places a manual playlist built with no tracks added, carrying this screen's name, modes and
	 * owner class, in the manager's static slot. It then asks the manager to expand the four track
	 * resource arrays into it and save the result. PLAYLIST_EXPANDED, or an error with status
	 * ERROR_EXPANDING, stops the refresh spinner started here.
	 */
	private void startExpand() {
		Intent expandIntent = new Intent("com.ixlerel.dev14624.app1071807.Podcast_1608104154_fcb1f494d0.PlaylistManager.action.EXPAND",
									null,
									getApplicationContext(),
									Podcast_1608104154_fcb1f494d0_PlaylistManager.class);
		Playlist.PlaylistBuilder expandBuilder = new Playlist.PlaylistBuilder(this);
		expandBuilder.name = "Podcast_1608104154_fcb1f494d0/podcast_playlist_1";
		expandBuilder.source = Playlist.PlaylistSource.MANUAL;
		expandBuilder.shuffleMode = getShuffleMode();
		expandBuilder.repeatMode = Playlist.RepeatMode.OFF;
		expandBuilder.ownerClassName = "com.ixlerel.dev14624.app1071807.Podcast_1608104154_fcb1f494d0_Episode";

		// The seed goes through the same static slot that PlaylistManagerReceiver later reads with
		// getLoadedPlaylist.
		Podcast_1608104154_fcb1f494d0_PlaylistManager.setLoadedPlaylist(expandBuilder.build());

		expandIntent.putExtra("com.ixlerel.dev14624.app1071807.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1608104154_fcb1f494d0_track_files);
		expandIntent.putExtra("com.ixlerel.dev14624.app1071807.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1608104154_fcb1f494d0_track_titles);
		expandIntent.putExtra("com.ixlerel.dev14624.app1071807.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1608104154_fcb1f494d0_track_descriptions);
		expandIntent.putExtra("com.ixlerel.dev14624.app1071807.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1608104154_fcb1f494d0_track_types);
		expandIntent.putExtra("com.ixlerel.dev14624.app1071807.PlaylistManager.extra.FILENAME", fileListJsonFilename);
		expandIntent.putExtra("com.ixlerel.dev14624.app1071807.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Fills the track info fields from the item and optional station data, then, on the main
	 * thread through handler, removes the progress dialog and shows the info dialog (id 2). It
	 * first clears the pending lookup so a later cancel of the progress dialog finds nothing to
	 * stop.
	 */
	void showTrackInfo(final AudioItem audioItem, final StationInfo shoutcastInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(trackInfoProgressDialogId);
					String nl = System.getProperty("line.separator");
					// StationInfo.none() is compared by identity and gets the same plain title as
					// a null.
					if (shoutcastInfo != null && shoutcastInfo != StationInfo.none()) {
						trackInfoTitle = shoutcastInfo.getStreamTitle();
						// A non-empty stream title goes under the item title after a blank line:
						// title "Show" and stream title "Live Set" give "Show", two line breaks,
						// then "Live Set".
						if (trackInfoTitle.length() > 0) {
							trackInfoTitle = audioItem.title + nl + nl + trackInfoTitle;
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A status of 0 reads as offline and any other value as online; the
						// listener, peak, maximum and bitrate lines follow, one per line.
						trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
							getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + nl +
							getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + nl +
							getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + nl +
							getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked on this path, so onPrepareDialog
					// hides those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// New info opens scrolled to the top, overriding any offset kept from an
					// earlier dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(audioItem.uri);
				}
			});
		}
	}

	/** Forgets the finished lookup, as showTrackInfo does, so cancelling the progress dialog finds none to stop. */
	static void resetTrackInfo(Podcast_1608104154_fcb1f494d0 owner) {
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
	}

	/** New track info opens at the top; onPrepareDialog fills the dialog's views from the fields when it shows. */
	static void updateTrackInfoViews(Podcast_1608104154_fcb1f494d0 owner) {
		owner.trackInfoScrollY = 0;
	}

	@Override
	public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
		switch (permsRequestCode) {
		case 1:
			// An empty grantResults array, which happens when the request is interrupted, counts
			// as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The same listener is given to both buttons and tells them apart by which. The cancel
	 * listener covers dismissal by back press or by touching outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, positiveListener)
		.setNegativeButton(android.R.string.cancel, positiveListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Before API 23 (M), WRITE_SETTINGS is granted at install time, so this returns true there
	 * without asking.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Stores the pending action, then on OK opens the system write-settings page for this package.
	 * When that page returns, onActivityResult continues through setRingtoneAfterPermission, which
	 * may then also ask for storage permission.
	 */
	private void requestWriteSettingsPermission(int rc, int trackIndex) {
		pendingRequestCode = rc;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					writeSettingsIntent.setData(Uri.parse("package:com.ixlerel.dev14624.app1071807"));
					startActivityForResult(writeSettingsIntent, writeSettingsRequestCode);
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
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
	}

	/**
	 * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE returns
	 * false, and setRingtone uses that to refuse only the ringtone type.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only for a non-null uri that differs from the last link whose metadata request failed.
	 * A failing stream is then not queried again while lastBadLink still holds it.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		boolean isDifferent = false;
		if (uri != null && !uri.equals(lastBadLink)) {
			isDifferent = true;
		}
		return isDifferent;
	}

	/**
	 * False when there is no service or the file name is null or empty; otherwise it checks that
	 * the file exists at the path the service gives for that name.
	 */
	private static boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Looks up the label on first use and caches it; does nothing if the current layout has no
	 * time_current view.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Each call starts a fresh task and keeps only the newest in cacheSyncTask, which is the one
	 * onStop cancels. On AsyncTask's default executor, tasks started this way run one after
	 * another, not in parallel.
	 */
	private void startCacheSync() {
		cacheSyncTask = new AudioCacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	// hands the loaded playlist to the service, keeping the service's current track where possible
	private void syncWithServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// beginCompare is called before the isEqual and sameSource checks that follow.
				Playlist.beginCompare();
				// When the service list already equals the activity's playlist, the index search
				// is skipped and only the player state is copied. Otherwise a list from another
				// source makes the method return before setPlaylist, leaving the service
				// untouched.
				if (!servicePlaylist.isEqual(playlist)) {
					if (!servicePlaylist.sameSource(loadedPlaylist)) {
						return;
					}
					// The service's stored index counts only if it still points at the item the
					// service is actually playing. Otherwise the current item is searched in the
					// loaded list, first as an item and then by uri. Example: the service holds
					// index 4, but item 4 is not the one playing, and that item sits at 2 in the
					// new list, so the new list's current index becomes 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.sameItems(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem itemToFind = audioService.getCurrentItem();
						if (itemToFind != null) {
							index = loadedPlaylist.indexOf(itemToFind);
							if (index == -1) {
								index = loadedPlaylist.indexOf(itemToFind.uri);
							}
						} else {
							index = -1;
						}
					}
					// A result of -1 or an index out of range leaves the loaded list's own current
					// index as it was.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the player state lets the rows of the adopted list show play or pause
				// correctly.
				loadedPlaylist.state = audioService.getPlayerState();
			}
			// Also reached when the service has no playlist yet, which simply hands it this one.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Status changes redraw the list. A deletion of a track in this playlist shows a toast. A
	 * reload of either cache file starts a new sync, and an error with text is toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.ixlerel.dev14624.app1071807.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String fromUri = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOf(fromUri);
					}
				}
			} else if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						int trackIndex = playlist.indexOf(fromUri);
						if (trackIndex != -1) {
							Toast.makeText(Podcast_1608104154_fcb1f494d0.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FILENAME");
				// Only the shared cache file and this podcast's own cache file matter; loads of
				// other cache files are ignored.
				if (fileName != null && (fileName.equals("audio_cache.dat") ||
										fileName.equals("Podcast_1608104154_fcb1f494d0_cache.dat"))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast_1608104154_fcb1f494d0.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Ignores every broadcast unless the service is playing this playlist's source, so playback of
	 * another list never moves this screen's seek bar or status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isServicePlayingPlaylist()) {
				return;
			}
			
			if ("com.ixlerel.dev14624.app1071807.broadcast.STATE_CHANGED".equals(action)) {
				
				intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev14624.app1071807.extra.PLAYER_TYPE", 0);

				// Any state change redraws every row, since the playing row's icon depends on the
				// service state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.ixlerel.dev14624.app1071807.broadcast.POSITION_CHANGED".equals(action)) {
				
				// Skipped when no seek bar is attached; the label shows the reported position
				// formatted by TimeFormatter.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.ixlerel.dev14624.app1071807.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatPosition(progress));
				}

			} else if ("com.ixlerel.dev14624.app1071807.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				

			} else if ("com.ixlerel.dev14624.app1071807.broadcast.TRACK_CHANGED".equals(action)) {
				

			} else if ("com.ixlerel.dev14624.app1071807.broadcast.ERROR".equals(action)) {
				
				// Error text replaces the track title line and is kept in statusText so it
				// survives recreation.
				String errorMessage = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
				
			}
		}
	}
	
	/**
	 * Stores the message even when no title view exists, so onSaveInstanceState still saves it for
	 * the next instance.
	 */
	private void setStatusText(String message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	/**
	 * A loaded or expanded list replaces playlist, gets repeat OFF and the current shuffle mode,
	 * is synced with the service and is bound to the adapter. A failed load falls back to
	 * expanding from the resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev14624.app1071807.Podcast_1608104154_fcb1f494d0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// keepPlaying is judged against the old playlist, before it is replaced. It also
				// holds when the service has no list yet, so the new list is handed over in that
				// case too.
				boolean keepPlaying = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameSource(playlist))) {
					keepPlaying = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast_1608104154_fcb1f494d0_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					setupAdapter();
					// A loaded list is saved back at once; the expanded case skips this because
					// its expand request already asks the manager to save.
					savePlaylistFile();
					if (keepPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
			} else if ("com.ixlerel.dev14624.app1071807.Podcast_1608104154_fcb1f494d0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startExpand();
			} else if ("com.ixlerel.dev14624.app1071807.Podcast_1608104154_fcb1f494d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean keepPlaying = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameSource(playlist))) {
					keepPlaying = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast_1608104154_fcb1f494d0_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					setupAdapter();
					if (keepPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
				// Runs even when the manager returned no list, so the spinner never stays on after
				// an expansion ends.
				stopRefreshAnimation();
			} else if ("com.ixlerel.dev14624.app1071807.Podcast_1608104154_fcb1f494d0.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.ixlerel.dev14624.app1071807.Podcast_1608104154_fcb1f494d0.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				String statusCodeValue = intent.getStringExtra("com.ixlerel.dev14624.app1071807.PlaylistManager.extra.STATUS");
				if (statusCodeValue != null) {
					// valueOf throws IllegalArgumentException for any string that is not a
					// PlaylistStatus constant name.
					PlaylistStatus statusCode = PlaylistStatus.valueOf(statusCodeValue);
					switch (statusCode) {
					case ERROR_EXPANDING:
						// Only an expansion error stops the spinner; any other error status leaves
						// it as it is.
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Creates the adapter on the first call and afterwards swaps in the current playlist and, when
	 * bound, the cache service. It then restores the saved scroll row and, once both the playlist
	 * and the service exist, carries out any pending auto-play.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		// Before the cache service binds, the adapter is created with a null cache controller; the
		// cache connection hands it one later.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PodcastAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1608104154_fcb1f494d0));
		} else {
			PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheController(audioCacheService);
				}
			}
		}

		restoreListPosition();

		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean sameAsServicePlaylist = playlist.sameSource(audioService.getPlaylist());
			// && binds tighter than ||, so this plays when the service is stopped, or when it is
			// paused on another list; a paused copy of this same list stays paused.
			if (audioService.isStopped() || audioService.isPaused() && !sameAsServicePlaylist) {
				playTrack(autoPlayTrack);
			}
			// autoPlayTrack is used up even when playback was skipped, so it fires at most once.
			autoPlayTrack = -1;
		} else {
			if (!autoPlayPending) {
				return;
			}

			boolean sameAsServicePlaylist = playlist.sameSource(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !sameAsServicePlaylist) {
				playTrack(0);
			}
		}

		// Reached from both branches, so the pending flag is cleared whichever request was
		// handled.
		autoPlayPending = false;
	}

	/**
	 * Makes track current, hands the playlist to the service and sends a play intent, resuming
	 * from the cache's saved progress when one is recorded (a negative value means none). Nothing
	 * is sent when the adapter has no item at that index or the service is not bound, but the
	 * current index has already moved by then.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		
		PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(track);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistActive(true);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			playIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.TRACK_INDEX", track);
			if (audioCacheService != null) {
				int savedProgress = audioCacheService.getItemProgress(audioItem.uri);
				if (savedProgress >= 0) {
					playIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.SEEK_TO", savedProgress);
				}
			}
			startService(playIntent);
			
			// Drops the cached title view so the next status update looks it up again.
			trackTitleView = null;
			// Binding with the play intent reconnects if the earlier connection was lost;
			// serviceBindRequested makes onStop unbind it.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			
		}
	}
	
	/**
	 * Applies the mode to the service and the playlist and saves its enum name under REPEAT_MODE
	 * in a private preferences file named after SoundBoardActivity. A null or empty message shows
	 * no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev14624.app1071807.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously on the calling thread, so the mode is stored before
				// the toast appears.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Checks in order: external storage is mounted, a playlist exists and the track is valid, the
	 * track is not a live stream, and, for the ringtone type only, the device has phone service.
	 * The first failed check shows a toast, naming the tone kind where the message has a slot. If
	 * all pass, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setRingtone(int track, int tone) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(tone)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(track)) {
				audioItem = playlist.getItem(track);
			}
			if (audioItem != null) {
				if (audioItem.trackType.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(tone)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneService() && tone == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.ixlerel.dev14624.app1071807.SetRingtoneService.AUDIO_ITEM", audioItem);
				ringtoneIntent.putExtra("com.ixlerel.dev14624.app1071807.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				ringtoneIntent.putExtra("com.ixlerel.dev14624.app1071807.SetRingtoneService.RINGTONE_TYPE", tone);
				startService(ringtoneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId = -1;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}
	
	/**
	 * Only MEDIA_MOUNTED counts; read-only mounts and every other state count as absent.
	 */
	private static boolean isExternalStorageMounted() {
		boolean mounted = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mounted = true;
		}
		return mounted;
	}

	/**
	 * Lowercases the type and appends eventString, giving "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + eventString;
	}

	/**
	 * True when the bound service's list comes from the same source as this one. It gates the
	 * service receiver, the prev and next buttons and the context menu's play states.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.sameSource(audioService.getPlaylist());
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Puts the spinner action view on the refresh item. Before the menu exists it only sets
	 * startProgressWhenReady, and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Clears the deferred request as well, so a menu built afterwards does not start a stale
	 * spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Returns SEQUENTIAL, the shuffle mode applied to every playlist this screen builds or adopts.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Sets up the list, restores the saved dialog and refresh state and reads AutoPlayTrack, then
	 * obtains a playlist. If the manager is idle, an expandable list is loaded (and expanded if
	 * the load fails), while a plain list is built from the resource arrays at once. If the
	 * manager is busy, only the flags are set, and its broadcast later delivers the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1608104154_fcb1f494d0_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppInfo.getNameResId(this);
		}
		boolean showingTrackInfoLocal = false;
		if (savedInstanceState != null) {
			// showingTrackInfoLocal also turns true when a lookup was in progress, so either case
			// makes the reload below use a maximum age of 0.
			showingTrackInfo = showingTrackInfoLocal = savedInstanceState.getBoolean(showingTrackInfoKey);
			lastBadLink = savedInstanceState.getString(lastBadLinkKey);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(getTrackInfoKey);
			if (trackInfoItem != null) {
				showingTrackInfoLocal = true;
			}
			trackInfoTitle = savedInstanceState.getString(trackInfoTitleKey);
			trackInfoAlbum = savedInstanceState.getString(trackInfoAlbumKey);
			trackInfoArtist = savedInstanceState.getString(trackInfoArtistKey);
			trackInfoYear = savedInstanceState.getString(trackInfoYearKey);
			trackInfoShoutcast = savedInstanceState.getString(trackInfoShoutcastKey);
			trackInfoDescription = savedInstanceState.getString(trackInfoDescriptionKey);
			trackInfoScrollY = savedInstanceState.getInt(trackInfoScrollYKey, 0);
			statusText = savedInstanceState.getString(statusTextKey);
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(startProgressKey);
			needRefreshAction = savedInstanceState.getBoolean(needRefreshActionKey);
			playlistExpandable = savedInstanceState.getBoolean(playlistExpandableKey);
		}
		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra(fromNotificationKey, false);
		}
		
		autoPlayPending = false;
		if (!Podcast_1608104154_fcb1f494d0_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is judged from the track types and files arrays; it decides between a
			// managed load and a list built in place.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1608104154_fcb1f494d0_track_types, R.array.Podcast_1608104154_fcb1f494d0_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Maximum age 0 when track info was open or loading; otherwise the 24-hour TTL.
				startPlaylistLoad(!showingTrackInfo && !showingTrackInfoLocal ? fileListJsonTtl : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Podcast_1608104154_fcb1f494d0/podcast_playlist_1";
				// The four arrays are read in parallel by position: file, title, description and
				// type for each track.
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast_1608104154_fcb1f494d0_track_files, R.array.Podcast_1608104154_fcb1f494d0_track_titles, R.array.Podcast_1608104154_fcb1f494d0_track_descriptions, R.array.Podcast_1608104154_fcb1f494d0_track_types);
				trackBuilder.source = Playlist.PlaylistSource.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = "com.ixlerel.dev14624.app1071807.Podcast_1608104154_fcb1f494d0_Episode";
				playlist = trackBuilder.build();
				setupAdapter();
			}
		} else {
			// After recreation the saved flags already hold these values, so they are worked out
			// again only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1608104154_fcb1f494d0_track_types, R.array.Podcast_1608104154_fcb1f494d0_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Resumes the spinner for an expansion that was started before this instance existed.
			if (Podcast_1608104154_fcb1f494d0_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Binds the audio service (creating it if needed) and starts and binds the cache service, each
	 * only when not already bound or requested, then registers the four local receivers, each only
	 * when its field is null. onStop undoes every one of these steps, so the two methods must stay
	 * matched.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playerMode = PodcastPreferences.getPlayMode(this);
		
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent audioIntent = new Intent("com.ixlerel.dev14624.app1071807.audio.action.START",
					null,
					this,
					AudioService.class);
			audioIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent audioCacheIntent = new Intent("com.ixlerel.dev14624.app1071807.AudioCache.action.START",
										null,
										getApplicationContext(),
										AudioCacheService.class);
			startService(audioCacheIntent);
			// startService first keeps the cache service running after this activity unbinds.
			// BIND_IMPORTANT raises its priority to match this foreground client.
			bindService(audioCacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// Already connected: repeat the file switch and merge that onServiceConnected does on
			// the first connection.
			if (cacheServiceConnected && audioCacheService != null) {
				audioCacheService.switchCurrentFile("audio_cache.dat");
				audioCacheService.requestMerge("Podcast_1608104154_fcb1f494d0_cache.dat");
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter audioCacheFilter = new IntentFilter("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.ixlerel.dev14624.app1071807.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ixlerel.dev14624.app1071807.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ixlerel.dev14624.app1071807.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ixlerel.dev14624.app1071807.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ixlerel.dev14624.app1071807.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.ixlerel.dev14624.app1071807.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.ixlerel.dev14624.app1071807.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.ixlerel.dev14624.app1071807.Podcast_1608104154_fcb1f494d0.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ixlerel.dev14624.app1071807.Podcast_1608104154_fcb1f494d0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ixlerel.dev14624.app1071807.Podcast_1608104154_fcb1f494d0.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ixlerel.dev14624.app1071807.Podcast_1608104154_fcb1f494d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ixlerel.dev14624.app1071807.Podcast_1608104154_fcb1f494d0.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
	}

	/**
	 * Scrolls to the saved row, or to row 0 when none is saved; the preferences used are private
	 * to this activity.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt(listIndexKey, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, falling back to 0 when no row is fully visible, plus the
	 * playlist's state name and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION) {
				first = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(listIndexKey, first);
					if (playlist != null) {
						// playlist.state must be non-null here, since name() is called on it.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Saving on every pause keeps the scroll row current even when the activity is later
		// stopped or killed.
		super.onPause();

		savePlaybackState();
		
		retainingInstance = false;
	}
	
	@Override
	public void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the sync task, unbinds both services, asks the cache service to save, removes all four
		// receivers and drops the cached views.
		super.onStop();
		if (playlistExpandable) {
			if (!Podcast_1608104154_fcb1f494d0_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBindRequested) {
			// Unbinds even when the connection never completed, as long as a bind was requested;
			// both flags are reset so onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheController(null);
		}
		
		// requestSave runs before audioCacheService is nulled below, so the still-bound instance
		// can be passed to it.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views cached on first use are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	/**
	 * Publishes playlist through the manager's static slot, then asks the manager to write it to
	 * the JSON file; the slot must hold the list before the request is handled.
	 */
	private void savePlaylistFile() {
		Intent saveIntent = new Intent("com.ixlerel.dev14624.app1071807.Podcast_1608104154_fcb1f494d0.PlaylistManager.action.SAVE",
					null,
					Podcast_1608104154_fcb1f494d0.this,
					Podcast_1608104154_fcb1f494d0_PlaylistManager.class);
		saveIntent.putExtra("com.ixlerel.dev14624.app1071807.PlaylistManager.extra.FILENAME", fileListJsonFilename);
		Podcast_1608104154_fcb1f494d0_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The scroll offset is read from the live dialog only while track info is showing;
		// otherwise no offset is written, and onCreate restores it as 0.
		super.onSaveInstanceState(savedInstanceState);
		
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(getTrackInfoKey, trackInfoItem);
		}
		savedInstanceState.putString(lastBadLinkKey, lastBadLink);
		savedInstanceState.putBoolean(showingTrackInfoKey, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt(trackInfoScrollYKey, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(trackInfoTitleKey, trackInfoTitle);
		savedInstanceState.putString(trackInfoAlbumKey, trackInfoAlbum);
		savedInstanceState.putString(trackInfoArtistKey, trackInfoArtist);
		savedInstanceState.putString(trackInfoYearKey, trackInfoYear);
		savedInstanceState.putString(trackInfoShoutcastKey, trackInfoShoutcast);
		savedInstanceState.putString(trackInfoDescriptionKey, trackInfoDescription);
		savedInstanceState.putBoolean(startProgressKey, startProgressWhenReady);
		savedInstanceState.putBoolean(needRefreshActionKey, needRefreshAction);
		savedInstanceState.putBoolean(playlistExpandableKey, playlistExpandable);
		savedInstanceState.putString(statusTextKey, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * For the info dialog (id 2), fills each section from the fields and hides its heading, rule
	 * and text together when the field is empty. For the progress dialog, starts the lookup chosen
	 * by item type: stream metadata for live streams, asset metadata for bundled files and remote
	 * metadata for everything else.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the track_has_no_title text instead.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// The artist, album, year, shoutcast and description sections below all follow the
				// same show or hide pattern.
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
				} else {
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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
				} else {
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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
				} else {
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
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
				} else {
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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
						// restore the saved scroll position
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// Posted so the scroll applies after the new text is laid out;
							// ScrollView limits scrollTo to the current content height, so
							// scrolling earlier could stop short.
							scrollview.post(new Runnable() {
								@Override
								public final void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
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
		case trackInfoProgressDialogId:
			// With no item to look up, an error task is posted and no lookup starts.
			final AudioItem pendingTrackInfoItem = trackInfoItem;
			if (pendingTrackInfoItem == null) {
				if (handler != null) {
					handler.post(new Podcast_1608104154_fcb1f494d0_TrackInfoErrorTask(this));
				}
				return;
			}
			if (pendingTrackInfoItem.trackType.isLiveStream()) {
				// A live stream whose uri failed last time is not queried again; the info dialog
				// opens at once with only the title and description.
				if (isDifferentFromLastBad(pendingTrackInfoItem.uri)) {
					trackInfoItem = pendingTrackInfoItem;
					StreamMetadataTask.Listener remoteListener = new Podcast_1608104154_fcb1f494d0_StationInfoCallback(this, pendingTrackInfoItem);

					StreamMetadataTask task = new StreamMetadataTask(remoteListener);
					trackInfoTask = task;
					task.execute(new String[] { pendingTrackInfoItem.uri });
				} else {
					showTrackInfo(pendingTrackInfoItem, StationInfo.none());
				}
				return;
			}
			trackInfoItem = pendingTrackInfoItem;
			final TrackInfoListener listener = new Podcast_1608104154_fcb1f494d0_TrackInfoCallback(this, pendingTrackInfoItem);
			if (pendingTrackInfoItem.isAsset()) {
				AssetMetadataTask task = new AssetMetadataTask(listener);
				trackInfoTask = task;
				try {
					String audioAssetPath = pendingTrackInfoItem.uri;
					// Assets live under the playlist folder when one is set; folder "pod" and uri
					// "ep1.mp3" open "pod/ep1.mp3".
					String trackFolder = playlist.folder;
					if (trackFolder != null && !"".equals(trackFolder)) {
						audioAssetPath = trackFolder + "/" + audioAssetPath;
					}
					// openFd throws an IOException for missing or compressed assets; the catch
					// clears the lookup and shows the item's own info instead.
					AssetFileDescriptor audioFD = getAssets().openFd(audioAssetPath);
					task.execute(new AssetFileDescriptor[] { audioFD });
				} catch (IOException e) {
					e.printStackTrace();
					trackInfoTask = null;
					trackInfoItem = null;
					if (handler != null) {
						handler.post(new Podcast_1608104154_fcb1f494d0_ItemInfoTask(this, pendingTrackInfoItem));
					}
				}
			} else {
				// Anything that is not a live stream or an asset is fetched by uri with the remote
				// metadata task.
				RemoteMetadataTask task = new RemoteMetadataTask(listener);
				trackInfoTask = task;
				task.execute(new String[] { pendingTrackInfoItem.uri });
			}
			break;
		default:
			break;
		}
	}

	protected static final String eventString = "_event";
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1608104154_fcb1f494d0_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent screen class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == writeSettingsRequestCode) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneAfterPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands over this playlist first, so it also switches the service away from
				// another list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent playIntent = new Intent(audioService.getPlayAction(),
										null,
										this,
										audioService.getClass());
				// Plays the playlist's current index, or 0 when there is no playlist.
				playIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.PLAYER_TYPE", 2);
				startService(playIntent);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				
				return;
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
										null,
										this,
										audioService.getClass());
				startService(pauseIntent);
				
				return;
			}
		} else if (id == R.id.stop) { 
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
										null,
										this,
										audioService.getClass());
				startService(stopIntent);
				
				return;
			}
		} else if (id == R.id.prev) {
			if (isServicePlayingPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(),
										null,
										this,
										audioService.getClass());
				startService(prevIntent);
				
				return;
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isServicePlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(),
										null,
										this,
										audioService.getClass());
				startService(nextIntent);
				
				return;
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			String message = "";
			Playlist.ShuffleMode shuffleMode;
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
			return;
		} else if (id == R.id.indicator_repeat) {
			String message = "";
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode
			// at each step.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				message = getString(R.string.repeating_current_song);
				setRepeatMode(repeatMode, message);
				return;

			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				message = getString(R.string.repeating_all_songs);
				setRepeatMode(repeatMode, message);
				return;

			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				message = getString(R.string.repeat_is_off);
				setRepeatMode(repeatMode, message);
				return;

			default:
				break;
			}
		}
	}

	@Override
	public final void onItemClick(int track) {
		if (track < 0) {
			return;
		}
		Intent individualTrackIntent = new Intent(this, Podcast_1608104154_fcb1f494d0_Episode.class);
		individualTrackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		individualTrackIntent.putExtra(trackIndexKey, track);
		Podcast_1608104154_fcb1f494d0_PlaylistManager.setLoadedPlaylist(playlist);
		AdManager.launch(this, new DelayedLaunch(this, individualTrackIntent));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int item) {
		if (playlist != null && playlist.isValidIndex(item)) {
			AudioItem audioItem = playlist.getItem(item);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				boolean servicePlaylist = audioService != null && playlist.sameSource(audioService.getPlaylist());
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !audioCacheService.isCachedFile(audioItem.uri)) {
					if (downloadEnabled) {
						String fromUri = audioItem.uri;
						boolean isDownloadable = false;
						if (audioCacheService != null) {
							CacheItem.State cacheState = audioCacheService.getItemState(fromUri);
							// Downloadable unless the track is already queued, downloading,
							// downloaded or playing.
							if (cacheState != CacheItem.State.QUEUED &&
									cacheState != CacheItem.State.DOWNLOADING &&
									cacheState != CacheItem.State.DOWNLOADED &&
									cacheState != CacheItem.State.PLAYING) {
								isDownloadable = true;
							}
						}
						if (isDownloadable) {
							// Download-and-play is withheld while the track is streaming, but
							// plain download is still offered.
							if (audioCacheService.getItemState(audioItem.uri) != CacheItem.State.STREAMING) {
								menu.add(11,
										item,
										0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12,
									item,
									0,
									R.string.audio_context_menu_download);
						}
					}
					String fromUri = audioItem.uri;
					boolean isDownloading = false;
					if (audioCacheService != null) {
						isDownloading = audioCacheService.getItemState(fromUri) == CacheItem.State.DOWNLOADING;
					}
					if (isDownloading) {
						menu.add(13,
								item,
								0,
								R.string.audio_context_menu_cancel_download);
					}
					boolean isStreamable = false;
					if (audioCacheService != null) {
						CacheItem.State cacheState = audioCacheService.getItemState(fromUri);
						// Streamable unless it is streaming, downloading, downloaded or playing; a
						// queued track can still be streamed.
						if (cacheState != CacheItem.State.STREAMING &&
								cacheState != CacheItem.State.DOWNLOADING &&
								cacheState != CacheItem.State.DOWNLOADED &&
								cacheState != CacheItem.State.PLAYING) {
							isStreamable = true;
						}
					}
					if (isStreamable) {
						menu.add(14,
								item,
								0,
								R.string.audio_context_menu_stream);
					}
					boolean isPlaying = false;
					if (servicePlaylist) {
						isPlaying = playlist.isCurrentIndex(item);
					}
					// isPlaying is true only when servicePlaylist is, which already implies
					// audioService is non-null here.
					if (isPlaying && audioService.isPlaying()) {
						menu.add(16,
								item,
								0,
								R.string.audio_context_menu_pause);
					}
					if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17,
								item,
								0,
								R.string.audio_context_menu_stop);
						// Rewind appears for the current track once it has moved past 0 ms, or for
						// another track whose saved cache progress is above 0.
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18,
								item,
								0,
								R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getItemProgress(audioItem.uri) > 0) {
						menu.add(18,
								item,
								0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isPlaying = false;

					if (servicePlaylist) {
						isPlaying = playlist.isCurrentIndex(item);
					}

					// These entries use the playlist's copied state rather than asking the service
					// directly.
					AudioService.State state = playlist.state;
					// Play shows unless this is the current track and already playing.
					if (!isPlaying ||
						state != AudioService.State.Playing) {
						menu.add(15,
								item,
								0,
								R.string.audio_context_menu_play);
					}
					if (isPlaying) {
						if (state == AudioService.State.Playing ||
								state == AudioService.State.Preparing) {
							menu.add(16,
									item,
									0,
									R.string.audio_context_menu_pause);
						}
						if (state != AudioService.State.Stopped) {
							menu.add(17,
									item,
									0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18,
								item,
								0,
								R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getItemProgress(audioItem.uri) > 0) {
						menu.add(18,
								item,
								0,
								R.string.audio_context_menu_rewind);
					}
					if (audioItem != null && audioCacheService.isCachedFile(audioItem.uri)) {
						menu.add(19,
								item,
								0,
								R.string.audio_context_menu_delete);
					}
				}

			}
			if (showShareItem) {
				menu.add(4,
						item,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 1:
			if (canSetRingtone) {
				// Write-settings access is checked first; storage permission is then checked
				// inside setRingtoneAfterPermission.
				if (canWriteSettings()) {
					setRingtoneAfterPermission(1, trackIndex);
				} else {
					requestWriteSettingsPermission(1, trackIndex);
				}
			}
			break;
		case 2:
			if (canSetNotification) {
				if (canWriteSettings()) {
					setRingtoneAfterPermission(2, trackIndex);
				} else {
					requestWriteSettingsPermission(2, trackIndex);
				}
			}
			break;
		case 3:
			if (canSetAlarm) {
				if (canWriteSettings()) {
					setRingtoneAfterPermission(3, trackIndex);
				} else {
					requestWriteSettingsPermission(3, trackIndex);
				}
			}
			break;
		case 4:
			if (showShareItem) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = buildTrackTitle(audioItem);
						// Fallback share text names the app when no track text was built.
						if (title.length() == 0) {
							title = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, title);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					// Showing the progress dialog calls onPrepareDialog, which starts the lookup
					// for trackInfoItem.
					showDialog(trackInfoProgressDialogId);
				}
			}
			break;
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
					// A fresh request code keeps this PendingIntent apart from ones made for other
					// downloads.
					int rc = RequestCodes.next();
					PendingIntent playIntent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, rc);

					if (playIntent != null) {
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with autoplay starts the service to do the same.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
						} else {
							Intent downloadIntent = new Intent("com.ixlerel.dev14624.app1071807.AudioCache.action.DOWNLOAD",
												null,
												this.getApplicationContext(),
												AudioCacheService.class);
							downloadIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.AUTOPLAY_INTENT", playIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
					// Plain download: the same two routes as above, but with autoplay off and no
					// play intent.
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.ixlerel.dev14624.app1071807.AudioCache.action.DOWNLOAD",
											null,
											this.getApplicationContext(),
											AudioCacheService.class);
						downloadIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						audioCacheService.downloadFile(audioItem.uri, false);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			// Stream (14) and Play (15) both just call playTrack for the chosen track.
			playTrack(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause and stop act only on the track the service is currently playing from this
			// list.
			if (audioService != null && playlist != null && playlist.sameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = 2;
				audioService.setPlaylistActive(true);
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
										null,
										this,
										audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17:
			if (audioService != null && playlist != null && playlist.sameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = 2;
				audioService.setPlaylistActive(true);
				Intent stopIntent = new Intent(audioService.getStopAction(),
										null,
										this,
										audioService.getClass());
				startService(stopIntent);
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				boolean rewound = false;
				// For the playing track the service seeks to 0 and the saved progress is reset;
				// for any other track only the saved progress is reset, which needs the cache
				// service.
				if (playlist.sameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
					}
					rewound = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
					rewound = true;
				}
				if (rewound) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// Deletion goes through the bound service when there is one, or through a
					// DELETE intent that starts it.
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.ixlerel.dev14624.app1071807.AudioCache.action.DELETE",
													null,
													this.getApplicationContext(),
													AudioCacheService.class);
						deleteIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					} else {
						audioCacheService.deleteFile(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		
		if (needRefreshAction) {
			// Caching the item lets later start and stop calls swap its action view.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			String title = "";
			// Share text prefers the service's now-playing text plus the current item's uri,
			// unless that text is empty or equals the no_track placeholder. Without a current
			// service track it falls back to the playlist's current item, then to the app name.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String audioText = audioService.getNowPlayingText();
				if (audioText != null && audioText.length() > 0 &&
						!audioText.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, audioText);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				title = buildTrackTitle(playlist.getCurrentItem());
			}
			if (title.length() == 0) {
				title = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(shareIntent);

			handled = true;
			break;
		case R.id.goto_current_track:
			boolean isPlaying = false;
			int trackIndex = -1;
			if (playlist != null && audioService != null) {
				isPlaying = playlist.sameSource(audioService.getPlaylist());
				trackIndex = playlist.getCurrentIndex();
			}
			// The Episode screen opens only when the service plays this list and a current index
			// exists; otherwise a toast says there is no current track.
			if (isPlaying && trackIndex != -1) {
				Intent individualTrackIntent = new Intent(Podcast_1608104154_fcb1f494d0.this, Podcast_1608104154_fcb1f494d0_Episode.class);
				individualTrackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				individualTrackIntent.putExtra(trackIndexKey, trackIndex);
				Podcast_1608104154_fcb1f494d0_PlaylistManager.setLoadedPlaylist(playlist);
				startActivity(individualTrackIntent);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before expanding, so setupAdapter can scroll back to it
			// once the new list arrives.
			savePlaybackState();
			startExpand();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
										null,
										this,
										audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.preferences:
			Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
			startActivity(preferencesIntent);
			handled = true;
			break;
		case R.id.repeat_mode_off:
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			// Repeat options need a playlist; without one they stay unhandled and fall through to
			// the superclass.
			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			repeatMode = Playlist.RepeatMode.ONE_TRACK;
			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			
			break;
		default:
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem playOptionsItem = menu.findItem(R.id.goto_current_track);
		if (playOptionsItem != null) {
			boolean isPlaying = false;
			int trackIndex = -1;
			if (playlist != null && audioService != null) {
				isPlaying = playlist.sameSource(audioService.getPlaylist());
				trackIndex = playlist.getCurrentIndex();
			}
			playOptionsItem.setVisible(isPlaying && trackIndex != -1);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				// The inflated root is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its child views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				break;
			case trackInfoProgressDialogId:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops and forgets the lookup and removes the dialog; when
						// trackInfoTask is already null, nothing more is done.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(trackInfoProgressDialogId);
						}
					}
				});
				break;
			default :
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus managerStatus = Podcast_1608104154_fcb1f494d0_PlaylistManager.readStatus(this);
			if (managerStatus == PlaylistStatus.EXPANDED) {
				startExpand();
				return;
			}
			if (managerStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(fileListJsonTtl);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavigationHelper.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch was found, and the previously stored color is kept.
		if (swatchColor != -1) {
			this.toolbarSwatchColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Brings cache entries for this playlist in line with the files on disk and the player state,
	 * and returns true if any entry changed. It runs on a background thread and stops between
	 * tracks once cancelled. It reads the two services once, as onStop may clear them meanwhile.
	 */
	final class AudioCacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		public AudioCacheSyncTask() {}

		@Override
		protected final Boolean doInBackground(Void... params) {
			// Only the two service fields are read once; playlist is read from the field on each
			// access.
			final AudioService audioService = Podcast_1608104154_fcb1f494d0.this.audioService;
			final AudioCacheService audioCacheService = Podcast_1608104154_fcb1f494d0.this.audioCacheService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				boolean haveCacheAcess = NetworkChecker.isExternalStorageAvailable();
				boolean allowDownload = NetworkChecker.isConnected();
				
				if (audioService != null) {
					boolean isPlayingPlaylist = playlist.sameSource(audioService.getPlaylist());
					// When another list plays, the compared item is AudioItem.empty();
					// isPlayingItem is only used together with isPlayingPlaylist, so that case
					// never marks a track as playing.
					AudioItem audioItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					for (int track = 0; track < trackCount; ++track) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(track);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingItem = item.matches(audioItem);
							if (audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								// An entry flagged available loses the flag when its file is
								// missing or external storage is unavailable.
								if (cacheItem.available) {
									boolean haveFile = false;
									if (haveCacheAcess) {
										haveFile = cachedFileExists(audioCacheService, cacheItem.fileName);
									}
									if (!haveFile) {
										audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else {
									CacheItem.State cacheState = cacheItem.state;
									// A DOWNLOADED entry without the flag gets it back if the file
									// exists, or is reset to NONE if it does not; either way it
									// counts as a change.
									if (cacheState == CacheItem.State.DOWNLOADED) {
										boolean haveFile = false;
										if (haveCacheAcess) {
											haveFile = cachedFileExists(audioCacheService, cacheItem.fileName);
										}
										if (haveFile) {
											audioCacheService.setItemFlag(uri, true);
										} else {
											audioCacheService.setItemState(uri, CacheItem.State.NONE);
										}
										changed = true;
									}
								}
								CacheItem.State cacheState = cacheItem.state;
								// Queued downloads start only while the network is up, and only
								// for remote tracks that are not live streams.
								if (allowDownload && cacheState == CacheItem.State.QUEUED) {
									if (item.isRemote() && !item.trackType.isLiveStream()) {
										audioCacheService.downloadFile(item.uri, false);
									}
								} else {
									if (cacheState == CacheItem.State.PLAYING ||
											cacheState == CacheItem.State.STREAMING) {
										// Entries still marked playing or streaming are set to
										// STOPPED once their track is no longer the one playing.
										if (!isPlayingPlaylist || !isPlayingItem) {
											audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The playing track is then marked STREAMING, PLAYING or PAUSED, which
							// can override the state set above in the same pass; this also reports
							// a change on every run while playback is active.
							if (isPlayingPlaylist && isPlayingItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setItemState(uri, CacheItem.State.STREAMING);
									} else {
										audioCacheService.setItemState(uri, CacheItem.State.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setItemState(uri, CacheItem.State.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only file availability is reconciled; play states
					// are left as they are.
					int trackCount = playlist.size();
					for (int track = 0; track < trackCount; ++track) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(track);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.available) {
									boolean haveFile = false;
									if (haveCacheAcess) {
										haveFile = cachedFileExists(audioCacheService, cacheItem.fileName);
									}
									if (!haveFile) {
										audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else {
									CacheItem.State cacheState = cacheItem.state;
									if (cacheState == CacheItem.State.DOWNLOADED) {
										boolean haveFile = false;
										if (haveCacheAcess) {
											haveFile = cachedFileExists(audioCacheService, cacheItem.fileName);
										}
										if (haveFile) {
											audioCacheService.setItemFlag(uri, true);
										} else {
											audioCacheService.setItemState(uri, CacheItem.State.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (playlist != null && audioCacheService == null) {

			}
			return changed;
		}
		
		@Override
		protected final void onPostExecute(Boolean result) {
			// Redraws the list only when the task was not cancelled and at least one entry
			// changed.
			if (isCancelled()) {
				return;
			}
			if (result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}
}

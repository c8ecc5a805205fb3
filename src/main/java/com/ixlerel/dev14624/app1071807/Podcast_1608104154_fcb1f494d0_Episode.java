/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download or
 * delete it. The activity binds to AudioService for playback and to AudioCacheService for per-file
 * state and saved positions, and three local broadcast receivers keep the screen in sync with
 * both. onStart loads the shared playlist, calls loadTrack to fill the views, binds both services
 * and registers the receivers. The connection callbacks then reconcile playlists and restore the
 * seek bar. onStop undoes all of this, so every service reference and receiver is valid only
 * between onStart and onStop. The fields playlist, trackIndex, audioService and audioCacheService
 * are shared by nearly every method.
 */
package com.ixlerel.dev14624.app1071807;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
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

public class Podcast_1608104154_fcb1f494d0_Episode extends AndromoActivity {

	/**
	 * Taken from the binder in audioServiceConnection. It stays null until that callback runs and
	 * is set back to null on disconnect and in onStop, so every use checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	/**
	 * Index of the shown episode within playlist, where -1 means none is loaded yet. loadTrack
	 * sets it only for an index whose item exists, and it is saved under "Track" so a recreated
	 * activity can reload the same episode.
	 */
	private int trackIndex = -1;
	/**
	 * The requested flags are set when bindService is called and the connected flags when the
	 * callback arrives. onStop unbinds whenever a bind was requested, even one that never
	 * connected, and onStart skips binding while a request is still pending.
	 */
	private boolean serviceBindRequested;
	private boolean cacheBindRequested;
	private boolean serviceBound;
	private boolean cacheServiceConnected;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;

	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Stays -1 until onCreate resolves it through AppInfo.getTitleResId. It is then used in
	 * loadTrack to look up the app name.
	 */
	int analyticsId = -1;

	/**
	 * Flipped by the blink runnable each time it runs, so the elapsed-time view alternates between
	 * visible and invisible.
	 */
	private boolean timeVisible;
	private int toolbarColor;
	/**
	 * Default tint for the control icons and texts. applyToolbarColor replaces it with an explicit
	 * toolbar text color or with the color taken from the theme.
	 */
	private int controlColor = 0xDFFFFFFF;
	/**
	 * Created when the activity is constructed, so posted work runs on that thread's looper. It is
	 * used only for the delayed status reset after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Static, so all instances of this activity share one checker for isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Static flag that gates the download entries in the context menu and the download, cancel and
	 * delete items in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;

	private boolean showShareItem = true;

	/**
	 * STREAM until onStart reads the user's choice from PodcastPreferences. The play button and
	 * the context-menu play item pass this value to startPlayback.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1608104154_fcb1f494d0_activity_title);
	}

	/**
	 * Lazy lookup that caches the view. onStop clears seekBar, so after a restart the bar is found
	 * again here or in setupSeekBar.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Gives the cache's own state precedence over the playback-derived fallback. For example, if
	 * the cache reports DOWNLOADED while the player is playing, DOWNLOADED is returned. NONE, or
	 * no bound cache service, yields the fallback.
	 */
	private CacheItem.State resolveCacheState(String filename, CacheItem.State fallback) {
		CacheItem.State state = (audioCacheService != null) ? audioCacheService.getItemState(filename) : CacheItem.State.NONE;
		return (state != CacheItem.State.NONE) ? state : fallback;
	}

	/**
	 * A color of -1 means no explicit color. In that case the toolbar_theme attribute is resolved
	 * and its color extracted; if the attribute resolves to 0, the previous controlColor is kept.
	 * The color then tints both play and pause icons with SRC_IN and recolors five text views,
	 * skipping any view the layout lacks.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				controlColor = ThemeUtils.extractColor(ThemeUtils.resolveTypedValue(this, theme));
			}
		} else {
			controlColor = color;
		}

		ImageView imageView;
		TextView textView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(controlColor);

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) textView.setTextColor(controlColor);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(controlColor);

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) textView.setTextColor(controlColor);

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) textView.setTextColor(controlColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * startService delivers the command itself. Binding with the same intent happens only when not
	 * yet bound, so onServiceConnected later sets up the seek bar. When already bound, the seek
	 * bar is refreshed right away.
	 */
	private void startAudioIntent(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else setupSeekBar();
	}

	/**
	 * Adds an item only when no item with that id exists, so repeated checks for the same id never
	 * produce duplicates.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleResId) {
		if (menu.findItem(id) == null) menu.add(0, id, 0, titleResId);
	}

	/**
	 * Reads the playMode field at click time, so a preference change picked up in onStart takes
	 * effect without rebuilding listeners.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Single shared instances. setPlayPauseButtons swaps them on the buttons container depending
	 * on whether this track is playing.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Does nothing unless playlist exists and trackIndex is valid for it. Local or asset items,
	 * and remote items already in the cache, are played with a PLAY intent. Uncached remote items
	 * are either streamed or downloaded, depending on the playMode argument rather than the field.
	 * A remote item whose track type is a live stream matches no branch, so nothing is started for
	 * it here.
	 */
	private void startPlayback(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Hands this playlist to the bound service as player type 2 and marks it active before
			// the PLAY intent arrives, so the service plays from this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistActive(true);
			}

			AudioItem trackInfo = playlist.getItem(trackIndex);
			if (trackInfo != null) {
				if (trackInfo.isLocal() || trackInfo.isAsset()) {
					Intent audioIntent = new Intent("com.ixlerel.dev14624.app1071807.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					audioIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.TRACK_INDEX", trackIndex);
					audioIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.PLAYER_TYPE", 2);
					// The seek bar's current value becomes the start position, and it is also
					// stored as the item's saved progress so the cache and the player agree. If
					// there is no seek bar, this is 0 and playback starts from the beginning.
					final int seekPos = getSeekProgress();
					audioIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.SEEK_TO", seekPos);
					if (audioCacheService != null)
						audioCacheService.setItemProgress(trackInfo.uri, seekPos);
					// Sets the status label right away instead of waiting for the service's
					// STATE_CHANGED broadcast.
					setStatusState(CacheItem.State.PLAYING);
					startAudioIntent(audioIntent);
				} else if (!trackInfo.trackType.isLiveStream() && trackInfo.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isCachedFile(trackInfo.uri)) { // cached and readable
							Intent audioIntent = new Intent("com.ixlerel.dev14624.app1071807.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							audioIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.TRACK_INDEX", trackIndex);
							audioIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.PLAYER_TYPE", 2);

							final int seekPos = getSeekProgress();
							audioIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.SEEK_TO", seekPos);
							audioCacheService.setItemProgress(trackInfo.uri, seekPos);

							// Shows STREAMING only when the service already holds this very file
							// and reports that it is streaming. Otherwise it shows PLAYING for the
							// cached copy.
							setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING);

							startAudioIntent(audioIntent);
						} else { // not cached: stream or download
							boolean shouldStream = (playMode == PlayMode.STREAM);
							if (shouldStream) {
								Intent audioIntent = new Intent("com.ixlerel.dev14624.app1071807.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								audioIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.TRACK_INDEX", trackIndex);
								audioIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.PLAYER_TYPE", 2);

								final int seekPos = getSeekProgress();
								audioIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.SEEK_TO", seekPos);
								audioCacheService.setItemProgress(trackInfo.uri, seekPos);

								// The reverse choice for an uncached file: PLAYING only if the
								// service already plays this file locally, STREAMING otherwise.
								setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ? CacheItem.State.PLAYING : CacheItem.State.STREAMING);

								startAudioIntent(audioIntent);
							} else { // !shouldStream
								// canDownload is false for files that are queued, downloading,
								// downloaded or playing, so a second tap never queues the same
								// file twice.
								if (canDownload(trackInfo.uri)) {
									String filename = trackInfo.uri;
									if (filename != null && filename.length() > 0) {
										if (NetworkChecker.isExternalStorageAvailable()) {
											// Stores the seek position before the download starts,
											// so the position can later be restored from the
											// cache.
											audioCacheService.setItemProgress(trackInfo.uri, getSeekProgress());

											// A false return means the cache service did not start
											// the download, and the user sees a toast. Success
											// gives no immediate feedback here; progress arrives
											// through FileDownloaderReceiver.
											if (!audioCacheService.downloadFile(filename, true)) {
												Toast.makeText(this,
														R.string.error_unable_to_start_download,
														Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(this,
													R.string.error_external_storage_not_available,
													Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Pauses only when the service holds the same playlist source and the same track index as this
	 * screen. The cache item is marked PAUSED before the PAUSE intent is sent, so the status
	 * survives even if the screen is reopened.
	 */
	private void pausePlayback() {
		if (!(audioService != null && playlist != null && (playlist.sameSource(audioService.getPlaylist()) && audioService.trackIndex == trackIndex))) {
			return;
		}
		if (audioCacheService != null)
			audioCacheService.setItemState(getCurrentFileUri(), CacheItem.State.PAUSED);
		Intent intent = new Intent("com.ixlerel.dev14624.app1071807.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(intent);
	}

	/**
	 * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		if (getSeekBar() == null) return 0;
		return seekBar.getProgress();
	}

	/**
	 * Looks up the view again on every call, because onStop clears the cached reference. When the
	 * service has media for this exact track, the bar mirrors the service's duration and position
	 * and the one-second updater starts if the service is playing. Otherwise the bar shows the
	 * position saved in the cache, or 0. For example, a saved progress of 65000 sets the bar to
	 * 65000 and shows that value formatted by TimeFormatter.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) return;

		final boolean servicePlayListMatch = ((playlist != null && playlist.sameSource(audioService.getPlaylist())));
		final boolean isCurrentTrack = servicePlayListMatch && (audioService.trackIndex == trackIndex);

		if (audioService.hasMedia() && isCurrentTrack) {
			// Uses the service's duration unscaled, whereas loadTrack sets the maximum from
			// trackInfo.duration times 1000. Whichever runs last decides the bar's range.
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getCurrentPosition();
			String text;
			if (position > 0) {
				seekBar.setProgress(position);
				text = TimeFormatter.formatPosition(position);
			} else {
				seekBar.setProgress(0);
				text = "0:00";
			}
			setCurrentTime(text);

			int duration = audioService.getDuration();
			text = (duration > 0) ? TimeFormatter.formatPosition(duration) : "0:00";
			setTotalTime(text);
			// The first tick is posted one second ahead. seekBarUpdater then reposts itself while
			// playback continues.
			if (audioService.isPlaying())
				seekBar.postDelayed(seekBarUpdater, 1000);
		} else { // no track active or not playing this episode - display time if saved position available
			AudioItem trackInfo = null;
			if (playlist != null) trackInfo = playlist.getItem(trackIndex);
			if (audioCacheService != null && trackInfo != null) {
				int position = audioCacheService.getItemProgress(trackInfo.uri);
				String text;
				if (position > 0) {
					seekBar.setProgress(position);
					text = TimeFormatter.formatPosition(position);
				} else {
					seekBar.setProgress(0);
					text = "0:00";
				}
				setCurrentTime(text);
			} else {
				seekBar.setProgress(0);
			}
		}

		// A new listener replaces any earlier one on each call. Programmatic setProgress calls
		// from the updater and the receivers arrive with fromUser false and are ignored, so only
		// drags seek the service or write progress to the cache.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					final boolean servicePlayListMatch = ((playlist != null && playlist.sameSource(audioService.getPlaylist())));
					final boolean isCurrentTrack = servicePlayListMatch && (audioService.trackIndex == trackIndex);
					// The service is moved only when it is playing this track. For any other
					// track, the drag just changes the label and the saved position, which becomes
					// the start point of the next play.
					if (isCurrentTrack) audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.formatPosition(progress));
					// store location to cache if available
					if (audioCacheService != null)
						audioCacheService.setItemProgress(getCurrentFileUri(), progress);
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// The pause button shows only while the service is playing this very track, not merely
		// this playlist.
		setPlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
	}

	/**
	 * Polls once per second. It stops when the seek bar has been cleared by onStop, when the
	 * service is gone, or when the service is neither playing nor paused. A paused service still
	 * gets one final update but is not reposted, so the loop ends after pausing.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (seekBar == null || audioService == null || !(audioService.isPlaying() || audioService.isPaused()))
				return;

			// Another track from the same playlist keeps the loop alive while playing, but does
			// not move this screen's bar.
			boolean isCurrentTrack = isServicePlayingPlaylist() && (audioService.trackIndex == trackIndex);
			if (isCurrentTrack) {
				int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatPosition(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(seekBarUpdater, 1000);
			}
		}
	};

	/**
	 * The runnable shows or hides the elapsed-time view by the current timeVisible value and then
	 * flips the flag. startTimeBlink and stopTimeBlink control it through the BlinkController.
	 */
	private BlinkController timeBlinker =
			new BlinkController(new Runnable() {
				@Override
				public final void run() {
					if (timeCurrentView != null) {
						timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
						timeVisible = !timeVisible;
					}
				}
			});

	/**
	 * Compares the playlist's own current index with the shown episode and does not look at the
	 * service at all.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True only when the bound service holds a playlist with the same source and sits at the shown
	 * track index.
	 */
	private boolean isServicePlayingCurrentTrack() {
		return (audioService != null && playlist != null && playlist.sameSource(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
	}

	/**
	 * Weaker than isServicePlayingCurrentTrack: any track of the same playlist source counts.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.sameSource(audioService.getPlaylist()));
	}

	/**
	 * On connect, reconciles this screen's playlist with the one the service holds. If the service
	 * holds none, this one is pushed. If both have the same source, the service's instance is
	 * adopted. If they differ, this one is pushed only when the service's playlist is not
	 * preparing, playing or paused. With no local playlist, the service's playlist is adopted when
	 * it is player type 2 and was created by this class.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// A binder whose referenced service is gone leaves serviceBound false, so the next
			// play request binds again.
			if (audioService == null) return;

			serviceBound = true;
			setupSeekBar();
			// update the playlist if there was something loaded
			if (playlist != null) {
				Playlist sPlayList = audioService.getPlaylist();
				if (sPlayList == null || sPlayList.size() == 0) {
					// loaded but not in service - set playlist and start fresh if selected to play
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.sameSource(sPlayList)) {
					// Adopting the service's own object means later getCurrentIndex calls reflect
					// the track the service moves to.
					playlist = sPlayList;
				} else { // not equal playlist but something is loaded in the service
					if (sPlayList.state == AudioService.State.Preparing ||
							sPlayList.state == AudioService.State.Playing ||
							sPlayList.state == AudioService.State.Paused) {
						// preparing, playing or paused - do nothing
					} else {
						// not active - overwrite with new playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// Rebuilds the options menu so the go-to-track item is re-evaluated now that the
				// service is known.
				supportInvalidateOptionsMenu();
				// if the current track is paused, blink the elapsed time
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlayerState() == AudioService.State.Paused) {
					AudioItem info = playlist.getCurrentItem();
					if (info != null && info.matches(audioService.getCurrentItem())) {
						startTimeBlink();
					}
				}
			} else {
				Playlist sPlayList = audioService.getPlaylist();
				// if no playlist loaded but service has one, set it up
				if (sPlayList != null && sPlayList.size() > 0 && audioService.playerType == 2) {
					// Matches either the exact class name or a contained name part recorded on the
					// playlist. Then it loads the track the service is currently on.
					String className = Podcast_1608104154_fcb1f494d0_Episode.this.getClass().getName();
					if (className.equals(sPlayList.ownerClassName) || className.contains(sPlayList.ownerNamePart)) {
						playlist = sPlayList;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Clears both flag and reference so that later calls through the null checks fall back to
		// the unbound paths.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * On connect, switches the cache service to the file named audio_cache.dat and requests a
	 * merge of this podcast's own cache file. It then shows the episode's cached status, restores
	 * its saved seek position and refreshes the download menu items.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceConnected = true;
			if (audioCacheService != null) {
				audioCacheService.switchCurrentFile("audio_cache.dat");
				audioCacheService.requestMerge("Podcast_1608104154_fcb1f494d0_cache.dat");
				// load this episode's cache data if available
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(trackIndex);
					if (trackInfo != null) {
						refreshCacheStatus(trackInfo.uri);

						// restore the saved seek position unless the service is playing this track
						boolean usingService = (audioService != null &&
								playlist.sameSource(audioService.getPlaylist()) &&
								audioService.trackIndex == trackIndex);
						if (!usingService)
							restoreCacheProgress(trackInfo.uri);
					}
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};

	/**
	 * Lazily caches the view and silently does nothing if the layout has no time_current view.
	 */
	private void setCurrentTime(String text) {
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}

	private void setTotalTime(String text) {
		if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) timeTotalView.setText(text);
	}

	/**
	 * STOPPED and READY clear the label. Every other state shows its own localized label.
	 */
	private void setStatusState(CacheItem.State state) {
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if (statusText == null) return;

		if (state != CacheItem.State.STOPPED && state != CacheItem.State.READY) {
			statusText.setText(state.getLabel(this));
		} else {
			statusText.setText("");
		}
	}

	private void setStatusMessage(String text) {
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) statusText.setText(text);
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. isCurrentFile
	 * rejects empty strings, so broadcasts never match in that state.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem trackInfo = playlist.getItem(trackIndex);
			if (trackInfo != null) {
				return trackInfo.uri;
			}
		}
		return "";
	}

	/**
	 * Rejects null and empty values before comparing, so an unloaded screen never claims a
	 * broadcast's file.
	 */
	private boolean isCurrentFile(String fileUri) {
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
	}

	private boolean isDownloading(String fileUri) {
		if (audioCacheService == null) return false;
		final CacheItem.State state = audioCacheService.getItemState(fileUri);
		return (state == CacheItem.State.DOWNLOADING);
	}

	/**
	 * Used for the cancel entries in the context menu and in onPrepareOptionsMenu.
	 * updateDownloadMenuItems uses isDownloading instead, so a merely queued file shows cancel
	 * only after the menu is rebuilt.
	 */
	private boolean isQueuedOrDownloading(String fileUri) {
		if (audioCacheService == null) return false;

		final CacheItem.State state = audioCacheService.getItemState(fileUri);
		return state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING;
	}

	/**
	 * Returns NONE when the cache service is not bound.
	 */
	private CacheItem.State getCacheStatus(String filename) {
		CacheItem.State status = CacheItem.State.NONE;
		if (audioCacheService != null)
			status = audioCacheService.getItemState(filename);
		return status;
	}

	/**
	 * Allows a download for any state other than queued, downloading, downloaded or playing. For
	 * example, NONE, STREAMING and PAUSED all return true. With no cache service it returns false.
	 */
	private boolean canDownload(String fileUri) {
		if (audioCacheService == null) return false;
		CacheItem.State state = audioCacheService.getItemState(fileUri);
		return state != CacheItem.State.QUEUED
				&& state != CacheItem.State.DOWNLOADING
				&& state != CacheItem.State.DOWNLOADED
				&& state != CacheItem.State.PLAYING;
	}

	/**
	 * Does nothing without a cache service, so the status label keeps its previous text.
	 */
	private void refreshCacheStatus(String filename) {
		if (audioCacheService != null)
			setStatusState(audioCacheService.getItemState(filename));
	}

	/**
	 * Maps the bound service's player state onto the buttons, seek bar, blink and status label.
	 * Playing lets the cache state override PLAYING, and Stopped does the same for STOPPED. Paused
	 * blinks the time. Preparing shows "buffering" only for a remote item that is not cached.
	 */
	private void syncPlaybackState() {
		if (audioService == null) return;

		setPlayPauseButtons(audioService.isPlaying());
		final AudioService.State playbackState = audioService.getPlayerState();
		if (playbackState == AudioService.State.Playing) {
			setupSeekBar();
			stopTimeBlink();
			CacheItem.State targetState = resolveCacheState(getCurrentFileUri(), CacheItem.State.PLAYING);
			setStatusState(targetState);
		} else if (playbackState == AudioService.State.Paused) {
			startTimeBlink();
			setStatusState(CacheItem.State.PAUSED);
		} else if (playbackState == AudioService.State.Stopped) {
			resetSeekBar();
			stopTimeBlink();
			CacheItem.State targetState = resolveCacheState(getCurrentFileUri(), CacheItem.State.STOPPED);
			setStatusState(targetState);
		} else if (playbackState == AudioService.State.Preparing) {
			stopTimeBlink();
			if (playlist != null) {
				AudioItem trackInfo = playlist.getItem(trackIndex);
				if (trackInfo != null &&
						trackInfo.isRemote() && (audioCacheService == null || !audioCacheService.isCachedFile(trackInfo.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Zeroes both the bar and the label. The label is updated even if the layout has no seek bar.
	 */
	private void resetSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Only positive saved positions are applied. A zero or missing position leaves the bar where
	 * it is.
	 */
	private void restoreCacheProgress(String url) {
		if (audioCacheService != null) {
			int pos = audioCacheService.getItemProgress(url);
			if (pos > 0 && getSeekBar() != null) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.formatPosition(pos));
			}
		}
	}

	/**
	 * Caches the lookup and uses GONE, so the hidden bar takes no layout space.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Computes the menu items' visibility from the cache state. Download shows for a remote,
	 * uncached, downloadable file; cancel for a remote, uncached file being downloaded; delete for
	 * a remote, cached file. For example, a remote file in state NONE shows only download. The
	 * menu is rebuilt only if some visibility actually changed.
	 */
	private void updateDownloadMenuItems() {
		boolean changed = false;
		if (audioCacheService == null || playlist == null) {

			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}

		} else {

			String filename = getCurrentFileUri();
			AudioItem trackInfo = playlist.getItem(trackIndex);
			// Local and asset items never count as valid here, so they never get download or
			// cancel items.
			boolean validFile = (trackInfo != null) && trackInfo.isRemote() && !audioCacheService.isCachedFile(filename);

			if (downloadItem != null) {
				boolean shouldShow = validFile && canDownload(filename);
				if (downloadItem.isVisible() != shouldShow) {
					downloadItem.setVisible(shouldShow);
					changed = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean shouldShow = validFile && isDownloading(filename);
				if (cancelDownloadItem.isVisible() != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					changed = true;
				}
			}

			if (deleteItem != null) {
				boolean shouldShow = trackInfo != null && trackInfo.isRemote() && audioCacheService.isCachedFile(getCurrentFileUri());
				if (deleteItem.isVisible() != shouldShow) {
					deleteItem.setVisible(shouldShow);
					changed = true;
				}
			}
		}

		if (changed) supportInvalidateOptionsMenu();
	}

	/**
	 * The container's click listener is swapped with the icons. A tap anywhere on the controls
	 * therefore pauses while playing and plays otherwise.
	 */
	private void setPlayPauseButtons(boolean isPlaying) {
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Switches the screen to the item at index, and returns early if there is no playlist or no
	 * item there, so trackIndex keeps its old value. It fills title, position, date and
	 * description, then restores cache status and saved position, sets the duration, updates the
	 * menu items and finally syncs with the player. The position text is 1-based: index 2 in a
	 * 10-item playlist passes 3 and 10 to x_of_y.
	 */
	private void loadTrack(final int index) {
		if (playlist == null) return;

		AudioItem trackInfo = playlist.getItem(index);
		if (trackInfo == null) return;

		trackIndex = index;

		final String title = trackInfo.title;
		final String description = trackInfo.description;
		String date = "";
		if (trackInfo.date != null && trackInfo.date.length() > 0) {
			Date pubDate = DateParser.parse(trackInfo.date);
			Date now = new Date();
			if (pubDate != null) {
				// Gives a relative, abbreviated span measured to the minute. A date that
				// DateParser cannot parse is shown as the raw string instead.
				date = DateUtils.getRelativeTimeSpanString(
						pubDate.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = trackInfo.date; // use pubdate as-is
			}
		}

		TextView textView;

		textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) textView.setText(title);

		textView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			final String trackText =
					getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
			if (textView != null) {
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) textView.setVisibility(View.GONE);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (textView != null) {
				textView.setText(date);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) textView.setVisibility(View.GONE);
		}

		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null)
			textView.setText((description != null) ? description : getString(R.string.no_description));

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);

		textView = (TextView) findViewById(R.id.artist_text);
		// The artist string is empty here, so the artist heading, line and text are always hidden.
		String artist = "";
		if (artist.length() > 0) {
			if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
			if (textView != null) {
				textView.setText(artist);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) artistHeading.setVisibility(View.GONE);
			if (artistLine != null) artistLine.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}

		refreshCacheStatus(trackInfo.uri);
		// The download progress bar stays visible only while this item is being downloaded, so
		// switching tracks hides a bar left over from another file.
		if (getCacheStatus(trackInfo.uri) != CacheItem.State.DOWNLOADING)
			hideDownloadProgress();

		restoreCacheProgress(trackInfo.uri);

		// A duration of 0 leaves the previous total label and maximum in place. For example, a
		// duration of 90 shows formatDuration(90) and sets the maximum to 90000.
		if (trackInfo.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(trackInfo.duration));
			if (getSeekBar() != null)
				seekBar.setMax(trackInfo.duration * 1000);
		}

		updateGotoTrackItem();
		updateDownloadMenuItems();
		syncPlaybackState();
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AppInfo.getName(this, analyticsId)).append(")");
	}

	/**
	 * Shows the go-to-current-track item when the service plays this playlist and the playlist's
	 * current index is not the shown episode. The menu is rebuilt only if visibility changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem == null)
			return;

		boolean isVisible = gotoTrackItem.isVisible();
		boolean shouldShow =
					(audioService != null
							&& trackIndex != -1
							&& this.isServicePlayingPlaylist()
							&& !isCurrentTrack());

		if (isVisible != shouldShow) {
			gotoTrackItem.setVisible(shouldShow);
			supportInvalidateOptionsMenu();
		}
	}

	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * Does nothing until timeCurrentView has been looked up. Otherwise it forces the view visible,
	 * so a stop never leaves the time hidden mid-blink.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null && timeCurrentView != null) {
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Inflates the episode controls into a stub and registers context menus on play, pause and the
	 * container. It reads a saved track index, loads the banner ad and applies the theme colors.
	 * The playlist is still null on a fresh create, so the episode itself is normally loaded later
	 * in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1608104154_fcb1f494d0_activity_title);

		ViewStub cStub = (ViewStub) findViewById(R.id.music_controls);
		if (cStub != null) {
			cStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated root keeps the id its own layout gives it instead of taking
			// a new one.
			cStub.setInflatedId(View.NO_ID);
			View controlsView = cStub.inflate();
			// If inflation yields nothing, the stub is hidden so no empty space remains.
			if (controlsView == null) {
				cStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			this.registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			this.registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			this.registerForContextMenu(buttonsView);

		if (analyticsId == -1) {
			analyticsId = AppInfo.getTitleResId(this,
					"com.ixlerel.dev14624.app1071807.Podcast_1608104154_fcb1f494d0");
		}

		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				final int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1608104154_fcb1f494d0_PlaylistManager.getLoadedPlaylist();
				loadTrack(index);
			}
		}

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The hardware volume keys adjust the media stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing -1 selects the color from the toolbar theme until onToolbarSwatchReady supplies
		// a real one.
		applyToolbarColor(-1);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Builds the long-press menu from the current cache and player state. Ids 11 to 19 must match
	 * the cases in onContextItemSelected. Nothing beyond the header is added without a cache
	 * service and a playlist. A remote, uncached file gets download, stream and playback items;
	 * any other file gets play, pause and stop items, plus rewind and delete when they apply.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// show download items, if there is file cache available (also requires current file uri i.e. playlist)
		if (audioCacheService != null && playlist != null) {
			AudioItem trackInfo = playlist.getItem(trackIndex);
			boolean validFile = (trackInfo != null) && trackInfo.isRemote() && !audioCacheService.isCachedFile(getCurrentFileUri());
			if (validFile) {
				if (downloadEnabled && canDownload(getCurrentFileUri())) {
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String fileName = getCurrentFileUri();
				// Offers the stream item unless the file is already streaming, downloading,
				// downloaded, playing or paused.
				boolean streaming = true;
				if (audioCacheService != null) {
					CacheItem.State state = audioCacheService.getItemState(fileName);
					if (state == CacheItem.State.STREAMING || state == CacheItem.State.DOWNLOADING
							|| state == CacheItem.State.DOWNLOADED || state == CacheItem.State.PLAYING
							|| state == CacheItem.State.PAUSED) {
						streaming = false;
					}
				}
				if (streaming)
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				// playback menu items
				if (isServicePlayingCurrentTrack() && audioService.isPlaying())
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);

				if (isServicePlayingCurrentTrack() &&
						(audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);

				// Rewind is offered only once the bar has moved past zero.
				if (seekBar != null && seekBar.getProgress() > 0)
					addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);

				if (audioCacheService.isCachedFile(getCurrentFileUri()))
					addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			} else {
				// playback menu items
				if (audioService == null) {
					if (!(isServicePlayingCurrentTrack() && audioService.isPlaying()))
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				} else {
					if (!(isServicePlayingCurrentTrack() && audioService.isPlaying()))
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);

					if (isServicePlayingCurrentTrack() && audioService.isPlaying())
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);

					if (isServicePlayingCurrentTrack() &&
							(audioService.isPlaying() || audioService.isPaused()))
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}

				if (seekBar != null && seekBar.getProgress() > 0)
					addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);

				if (audioCacheService.isCachedFile(getCurrentFileUri()))
					addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Handles the ids added in onCreateContextMenu. Download and delete use the bound cache
	 * service when available. Otherwise they send DOWNLOAD or DELETE intents with the file uri to
	 * AudioCacheService, so the action still happens while unbound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent sendIntent = null;
		switch (item.getItemId()) {
			case 11: { // download & play
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(trackIndex);
					if (trackInfo != null) {
						// A fresh request code keeps this PendingIntent from being matched to an
						// earlier one with an equal Intent, so each download carries its own play
						// action for when it finishes.
						int requestCode = RequestCodes.next();
						PendingIntent autoPlayIntent = Podcast_1608104154_fcb1f494d0.createPlayPendingIntent(
								this, playlist, trackIndex, trackInfo.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFileUri(), false, true, autoPlayIntent);
						} else {
							sendIntent = new Intent("com.ixlerel.dev14624.app1071807.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							sendIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI", this.getCurrentFileUri());
							sendIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.AUTOPLAY", true);
							sendIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(sendIntent);
						}
						break;
					}
				}
				return true;
			}
			case 12: { // download
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFileUri(), false);
				} else {
					sendIntent = new Intent("com.ixlerel.dev14624.app1071807.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					sendIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI", this.getCurrentFileUri());
					sendIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.AUTOPLAY", false);
					startService(sendIntent);
				}
			}
			return true;
			case 13: { // cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
			}
			return true;
			case 14: { // stream
				startPlayback(PlayMode.STREAM);
			}
			break;
			case 15: { // play
				startPlayback(playMode);
			}
			break;
			case 16: { // pause
				if (isServicePlayingCurrentTrack())
					pausePlayback();
			}
			return true;
			case 17: { // stop
				if (isServicePlayingPlaylist()) {
					sendIntent = new Intent("com.ixlerel.dev14624.app1071807.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(sendIntent);
				}
			}
			return true;
			// Rewind moves the service to 0 and clears the saved progress of the playlist's
			// current item, which may not be the shown episode. The bar is reset only when the
			// service is playing the shown track.
			case 18: {
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem trackInfo = playlist.getCurrentItem();
						if (trackInfo != null)
							audioCacheService.setItemProgress(trackInfo.uri, 0);
					}
					if (getSeekBar() == null) return true;
					if (isServicePlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
			case 19: {
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFileUri());
				} else {
					sendIntent = new Intent("com.ixlerel.dev14624.app1071807.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					sendIntent.putExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI", this.getCurrentFileUri());
					startService(sendIntent);
				}
			}
			return true;
			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Keeps references to the four items whose visibility later depends on service and cache
	 * state. The share item is pinned to the toolbar with its icon, or removed when sharing is
	 * off.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem) {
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

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * A background of -1 means no color was found, and the controls and header keep their
	 * background. The text color always goes to applyToolbarColor, where -1 again falls back to
	 * the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarColor);

			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) header.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(textColor);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
			// Jumps the screen to the track the playlist currently points at. A toast appears
			// instead when that index is -1 or when there is no playlist.
			case R.id.goto_current_track: {
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
						loadTrack(currentIndex);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
			}

			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFileUri(), false);
				} else {
					intent = new Intent("com.ixlerel.dev14624.app1071807.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI", this.getCurrentFileUri());
					intent.putExtra("com.ixlerel.dev14624.app1071807.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			return true;
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
			}
			return true;
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFileUri());
				} else {
					intent = new Intent("com.ixlerel.dev14624.app1071807.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI", this.getCurrentFileUri());
					startService(intent);
				}
			}
			return true;
			case R.id.stop: {
				if (isServicePlayingPlaylist()) {
					intent = new Intent("com.ixlerel.dev14624.app1071807.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
			}
			return true;
			case R.id.rewind: {
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem trackInfo = playlist.getCurrentItem();
						if (trackInfo != null)
							audioCacheService.setItemProgress(trackInfo.uri, 0);
					}
					if (getSeekBar() == null) return true;
					if (isServicePlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
			// Builds "title (artist, album, date) uri" and keeps only the parts that exist. For
			// example, artist A, album B and a parseable date give "T (A, B, d) uri". With none of
			// the three, it gives "T uri". A date that DateParser cannot parse is dropped from the
			// parentheses.
			case R.id.share: {
				String message = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(trackIndex);
					if (trackInfo != null) {
						String trackTitle = trackInfo.title;
						String artistName = trackInfo.artist;
						String collName = trackInfo.album;
						String pubDate = trackInfo.date;
						boolean hasArtist = (artistName != null && artistName.length() > 0);
						boolean hasColl = (collName != null && collName.length() > 0);
						boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
						if (hasArtist || hasColl || hasPubDate) {
							message = trackTitle + " (";
							if (hasArtist) {
								message += artistName;
								if (hasColl) {
									message += ", " + collName;
								}
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null)
										message += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_ABBREV_ALL |
														DateUtils.FORMAT_SHOW_DATE);
								}
							} else if (hasColl) {
								message += collName;
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null)
										message += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_ABBREV_ALL |
														DateUtils.FORMAT_SHOW_DATE);
								}
							} else if (hasPubDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null)
									message += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_ABBREV_ALL |
													DateUtils.FORMAT_SHOW_DATE);
							}
							message += ")";
						} else {
							message = trackTitle;
						}
						message += " ";
						message += trackInfo.uri; // media/stream url
					}
					title = message;
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);

				sendIntent.setType("text/plain");
				// The message is wrapped in the listening_to string and sent as plain text through
				// the system share chooser.
				String text = getString(R.string.listening_to, title);
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(sendIntent);
			}
			return true;
			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs on every menu rebuild and recomputes all visibilities from scratch, so it overrides
	 * whatever updateDownloadMenuItems or updateGotoTrackItem set earlier. Download items stay
	 * hidden when downloads are disabled or either the cache service or the playlist is missing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playingThisList = playlist.sameSource(audioService.getPlaylist());
				int servicePlaylistTrackIndex = playlist.getCurrentIndex();
				boolean servicePlaylistTrackVisible = (servicePlaylistTrackIndex != -1);
				boolean presentTrackPlaying = (servicePlaylistTrackIndex == this.trackIndex);
				gotoTrackItem.setVisible(playingThisList && servicePlaylistTrackVisible && !presentTrackPlaying);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (!downloadEnabled || audioCacheService == null || playlist == null) {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		} else {
			String filename = getCurrentFileUri();
			AudioItem trackInfo = playlist.getItem(trackIndex);
			boolean validFile = (trackInfo != null) && trackInfo.isRemote() && !audioCacheService.isCachedFile(filename);

			if (downloadItem != null)
				downloadItem.setVisible(validFile && this.canDownload(filename));

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(validFile && this.isQueuedOrDownloading(filename));

			if (deleteItem != null)
				deleteItem.setVisible(trackInfo != null && trackInfo.isRemote() && audioCacheService.isCachedFile(getCurrentFileUri()));
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// onCreate reads this key back to reload the same episode after recreation.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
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

	/**
	 * Ensures a playlist and a loaded episode, preferring the saved index over the intent's
	 * TRACK_INDEX extra. It binds both services when no bind is pending, registers the three
	 * receivers once each and sets up the seek bar. Because all of this is undone in onStop, it
	 * runs on every return to the foreground.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) playlist = Podcast_1608104154_fcb1f494d0_PlaylistManager.getLoadedPlaylist();
		if (playlist != null) {
			if (trackIndex != -1)
				loadTrack(trackIndex);
			else {
				Intent intent = getIntent();
				if (intent != null) {
					final int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						loadTrack(index);
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);
		// The audio service is only bound here, not started. It is started later by the PLAY
		// intent in startAudioIntent.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.ixlerel.dev14624.app1071807.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ixlerel.dev14624.app1071807.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.ixlerel.dev14624.app1071807.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// The cache service is both started and bound. BIND_IMPORTANT asks the system to treat
			// it as important as this client while bound.
			bindService(intent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceConnected) {
			if (audioCacheService != null) {
				audioCacheService.switchCurrentFile("audio_cache.dat");
				audioCacheService.requestMerge("Podcast_1608104154_fcb1f494d0_cache.dat");
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev14624.app1071807.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev14624.app1071807.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev14624.app1071807.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev14624.app1071807.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev14624.app1071807.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev14624.app1071807.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev14624.app1071807.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixlerel.dev14624.app1071807.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev14624.app1071807.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.ERROR");
			filter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
		}

		// Called even before the services connect. Without a service it returns early, and the
		// connection callback runs it again.
		setupSeekBar();
	}

	/**
	 * setIntent makes later getIntent calls, such as the one in onStart, see the new request. A
	 * track index of -1 in the new intent keeps the current episode.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist loadedPlaylist = Podcast_1608104154_fcb1f494d0_PlaylistManager.getLoadedPlaylist();
			if (loadedPlaylist != null)
				playlist = loadedPlaylist;

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) loadTrack(index);
		}
	}

	/**
	 * Asks the cache to save with the current reference, which may be null, before that reference
	 * is dropped. Unbinding runs only if a bind was requested, and the receivers are unregistered
	 * so no broadcast reaches a stopped screen.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);

		if (serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Clearing seekBar ends the seekBarUpdater loop on its next tick, and both views are
		// looked up again after a restart.
		statusText = null;
		seekBar = null;
	}

	/**
	 * STATE_CHANGED is applied only when the player type is 2, the shown episode is the playlist's
	 * current track and the broadcast item matches it. Any other state change resets this screen
	 * to not playing. POSITION_CHANGED moves the bar and saves progress for the shown file only.
	 * TRACK_CHANGED follows the service to a new index.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev14624.app1071807.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.STATE");
				int playerType = intent.getIntExtra("com.ixlerel.dev14624.app1071807.extra.PLAYER_TYPE", 0);
				AudioItem trackInfo = intent.getParcelableExtra("com.ixlerel.dev14624.app1071807.extra.CURRENT_ITEM");
				if (playerType == 2 && playlist != null && trackInfo != null &&
						playlist.getCurrentIndex() == trackIndex && trackInfo.matches(playlist.getCurrentItem())) {
					// valueOf throws if stateName is null or names no AudioService.State constant.
					final AudioService.State playbackState = AudioService.State.valueOf(stateName);
					setPlayPauseButtons(playbackState == AudioService.State.Playing);
					if (playbackState == AudioService.State.Playing) {
						setupSeekBar();
						stopTimeBlink();
						CacheItem.State targetState = resolveCacheState(getCurrentFileUri(), CacheItem.State.PLAYING);
						setStatusState(targetState);
					} else if (playbackState == AudioService.State.Paused) {
						startTimeBlink();
						setStatusState(CacheItem.State.PAUSED);
					} else if (playbackState == AudioService.State.Stopped) {
						resetSeekBar();
						stopTimeBlink();
						CacheItem.State targetState = resolveCacheState(getCurrentFileUri(), CacheItem.State.STOPPED);
						setStatusState(targetState);
					} else if (playbackState == AudioService.State.Preparing) {
						stopTimeBlink();
						if (playlist != null) {
							AudioItem servicePlaylistTrackInfo = playlist.getItem(trackIndex);
							if (servicePlaylistTrackInfo != null &&
									servicePlaylistTrackInfo.isRemote() && (audioCacheService == null || !audioCacheService.isCachedFile(servicePlaylistTrackInfo.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					// The go-to-track item is updated only when playback starts.
					if (AudioService.State.Playing == AudioService.State.valueOf(stateName)) {
						updateGotoTrackItem();
					}
				} else {
					resetSeekBar();
					setPlayPauseButtons(false);
					stopTimeBlink();
				}
			} else if ("com.ixlerel.dev14624.app1071807.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FILE");
				if (isCurrentFile(fileName)) {
					int seekPos = intent.getIntExtra("com.ixlerel.dev14624.app1071807.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.formatPosition(seekPos));
					}
					// store location to cache if available
					if (audioCacheService != null)
						audioCacheService.setItemProgress(fileName, seekPos);
				}
			} else if ("com.ixlerel.dev14624.app1071807.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			} else if ("com.ixlerel.dev14624.app1071807.broadcast.TRACK_CHANGED".equals(action)) {
				int newIndex = intent.getIntExtra("com.ixlerel.dev14624.app1071807.extra.TRACK_INDEX", -1);
				// An index of -1, or any index without an item, leaves the screen unchanged
				// because loadTrack returns early.
				if (newIndex != trackIndex) loadTrack(newIndex);
			} else if ("com.ixlerel.dev14624.app1071807.broadcast.ERROR".equals(action)) {
				// Shows ERROR only while bound, whichever file the error concerns.
				if (audioService != null) setStatusState(CacheItem.State.ERROR);
			}
		}
	}

	/**
	 * Reacts to cache broadcasts. LOADED refreshes the menu for either of the two cache files this
	 * screen uses. Every other action is ignored unless its uri equals the shown file, so
	 * broadcasts for other episodes never change this screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FILENAME");
				// update ui to show supported file actions
				if (fileName != null &&
						(fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1608104154_fcb1f494d0_cache.dat"))) {
					updateDownloadMenuItems();
				}
			} else if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileUri())) {
						updateDownloadMenuItems();
					}
				}
			} else if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.ixlerel.dev14624.app1071807.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					// hide progress, revise status, refresh menu
					hideDownloadProgress();
					updateDownloadMenuItems();
					setStatusState(CacheItem.State.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						// Saves the player's position together with the DOWNLOADED state when the
						// service is bound. Without a service it uses -1 and only updates the
						// state.
						int pos = (audioService != null) ? audioService.getCurrentPosition() : -1;
						if (pos != -1) {
							audioCacheService.setItemProgressAndState(uri, pos, CacheItem.State.DOWNLOADED);
						} else {
							audioCacheService.setItemState(uri, CacheItem.State.DOWNLOADED);
						}
					}
				}
			} else if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// reset states to playback
						handler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusState(CacheItem.State.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusState(CacheItem.State.PAUSED);
									} else if (audioCacheService != null) {
										setStatusState(audioCacheService.getItemState(getCurrentFileUri()));
									}
								} else if (audioCacheService != null) {
									setStatusState(audioCacheService.getItemState(getCurrentFileUri()));
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast_1608104154_fcb1f494d0_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					setStatusState(CacheItem.State.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					String message = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusState(CacheItem.State.ERROR);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.ixlerel.dev14624.app1071807.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FILE");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFileUri())) {
						String statusStr = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.STATUS");
						if (statusStr != null) {
							// statusStr must name a CacheItem.State constant; valueOf throws on
							// any other string.
							CacheItem.State state = CacheItem.State.valueOf(statusStr);
							setStatusState(state);
							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts to downloader broadcasts for the shown file only. PROGRESS updates the status text
	 * and progress bar, while CANCELLED and ERROR update the status and hide the bar. The download
	 * menu items are refreshed after each handled event.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev14624.app1071807.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileUri())) {
						long bytes = intent.getLongExtra("com.ixlerel.dev14624.app1071807.extra.PROGRESS_BYTES", 0);
						long size = intent.getLongExtra("com.ixlerel.dev14624.app1071807.extra.TOTAL_BYTES", 0);
						// A total size of 0 means unknown. Then only the downloaded amount is
						// shown, and the progress bar is left untouched.
						if (size > 0) {
							String progressStatus = TimeFormatter.formatProgress(context, bytes, size, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(progressStatus);

							// Bytes and total both pass through scaleBytes, so the bar's maximum
							// and progress use the same units and fit in an int.
							int scaledProgress = TimeFormatter.scaleBytes(bytes);
							int total = TimeFormatter.scaleBytes(size);
							if (downloadProgress == null)
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							if (downloadProgress != null) {
								downloadProgress.setMax(total);
								downloadProgress.setProgress(scaledProgress);
								// The bar stays visible while scaled progress is below the total.
								// For example, 50 of 100 is visible and 100 of 100 is hidden.
								downloadProgress.setVisibility(scaledProgress < total ? View.VISIBLE : View.GONE);
							}
						} else {
							String progressStatus = TimeFormatter.formatSizeProgress(context, bytes, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(progressStatus);
						}

						updateDownloadMenuItems();
					}
				}
			} else if ("com.ixlerel.dev14624.app1071807.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					setStatusState(CacheItem.State.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			} else if ("com.ixlerel.dev14624.app1071807.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					String message = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusState(CacheItem.State.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}
}

/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * through setStatus, both in a volatile field and in SharedPreferences, so the static loadStatus
 * and isX helpers can read the last status from any context without reaching a running instance.
 * The static currentPlaylist is the shared hand-off: the loaded and expanded broadcasts set it,
 * EXPAND uses it as its source and SAVE writes it out, so those two actions depend on an earlier
 * load, expand or setCurrentPlaylist call. Cancel intents are acted on in onStartCommand, which
 * sets the flags and cancels the loader and builder that the worker checks after each step.
 */
package com.ixlerel.dev14624.app1071807;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1608104154_6031455467_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and read by getCurrentPlaylist; written only by setCurrentPlaylist
	 * and the loaded and expanded broadcast helpers.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
	 * name, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Set by a cancel intent; the load and expand branches check it to report a cancellation
	 * instead of a result.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Actions and broadcast actions share getPrefix(), which is a static method so these static
	 * initializers can call it.
	 */
	private static final String ACTION_LOAD 			= getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND 			= getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE 			= getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL 			= getPrefix() + "action.CANCEL";  
    
	/**
	 * Name of the SharedPreferences file holding the status under PREF_KEY_STATUS as an enum
	 * constant name.
	 */
	private static final String PREFERENCES_PREFIX 	= "com.ixlerel.dev14624.app1071807.Audioplayer_1608104154_6031455467.PlaylistManager";
	private static final String PREF_KEY_STATUS 		= "STATUS";
	
	private static final String EXTRA_PREFIX 			= "com.ixlerel.dev14624.app1071807.PlaylistManager.";
	private static final String EXTRA_FILENAME 		= EXTRA_PREFIX + "extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID 	= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 	= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_PLAYLIST_ID 		= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS 			= EXTRA_PREFIX + "extra.STATUS";
	
	private static final String BROADCAST_PREFIX 		= getPrefix();
	
	private static final String BROADCAST_ERROR 		= BROADCAST_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int before widening; used
	 * when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS	= 24 * 60 * 60 * 1000;
	
	public Audioplayer_1608104154_6031455467_PlaylistManager() {
		super("Audioplayer_1608104154_6031455467_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the playlist from the
	 * given file, whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608104154_6031455467_PlaylistManager.class);
	    loadIntent.putExtra(EXTRA_FILENAME, filename);
	    // Must be a long literal so getLongExtra reads it back; 0 turns the age check in
	    // loadPlaylist off.
	    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
    }

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and passes the age
	 * check; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or left at
	 * LOADING when the loader reports cancel or failure without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			PlaylistStatus status = null;
			try {

				// Taken before load() so the age is measured from when the load started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					long age = (now - loader.timestamp);
					
					// Example: max age 86,400,000 and a file stamped 25 hours before now gives age
					// 90,000,000, so STALE and null; a timestamp in the future gives a negative
					// age and is also STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here; currentPlaylist is only set
						// later, when onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				// Returning inside try means setStatus below is reached only through the catch
				// blocks.
				return playlist;
			}
			catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
        		status = PlaylistStatus.ERROR_LOADING;
			}
        	setStatus(status);
		}
    	return playlist;
	}

	/**
	 * Falls back to UNKNOWN when the key is absent; the stored string comes from saveStatus as a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_PREFIX, Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(PREF_KEY_STATUS)) {
				result = PlaylistStatus.valueOf(pref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	public static String getPrefix() {
		return "com.ixlerel.dev14624.app1071807.Audioplayer_1608104154_6031455467.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Requires a non-null playlist and a non-empty filename; success ends in SAVED plus a saved
	 * broadcast, while any failure ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		PlaylistStatus status = null;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is replaced by one wrapping this playlist, so a cancel or onDestroy
			// arriving during the save reaches this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
        		status = PlaylistStatus.SAVED;
            	setStatus(status);
            	broadcastPlaylistSaved(filename);	
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Still null when the preconditions failed or save() threw.
		if (status == null) {	        		
    		status = PlaylistStatus.ERROR_SAVING;
    		setStatus(status);
    		broadcastError(filename, null);
		}

	}	

	@Override 
    public void onCreate() {
    	super.onCreate();

		// Created before any intent is handled; every broadcast helper sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
        
	}
    
	@Override 
	public void onDestroy() {
		
		// A loader still working is marked cancelled, except while the status is SAVING, so a save
		// under way is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.PlaylistSaveState.CANCELLED;
		}
		
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		
   		super.onDestroy();	    	
   }

	/**
	 * Runs on the IntentService worker thread; the status set first in each branch is what the
	 * static helpers see while it runs.
	 */
	@Override
  	protected void onHandleIntent(Intent intent) {
       
		if (intent != null) {

		    final String action = intent.getAction();

		    if (ACTION_LOAD.equals(action)) {
	        	// Persisted before the filename is checked, so isLoadingOrExpanding reports the
	        	// load at once.
	        	setStatus(PlaylistStatus.LOADING);
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
		        if (filename == null || "".equals(filename)) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		        	return;
		        }

		        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		        
	        	// loading cancelled: report an error instead of the result
	        	if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	        	
	        	// Stale, missing or unreadable files all end here, and receivers tell them apart
	        	// by the status name sent with the broadcast.
	        	if (playlist == null) {
	        		Intent bcast = new Intent();
	        		bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        		bcast.addCategory(Intent.CATEGORY_DEFAULT);
	        		bcast.putExtra(EXTRA_STATUS, status.name());
	        		bcast.putExtra(EXTRA_FILENAME, filename);
	        		broadcastManager.sendBroadcast(bcast);
	        	}
	        	else {
	        		broadcastPlaylistLoaded(filename, playlist);
	        	}
		    } 
		    else if (ACTION_EXPAND.equals(action)) {
	        	// Persisted first so isExpanding and the other helpers report the expansion while
	        	// it runs.
	        	setStatus(PlaylistStatus.EXPANDING);
		        Playlist original = currentPlaylist;
		        
		        if (original == null) {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
		        	return;
		        }
		        
		        String originalId = original.id;
		        
		        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        int titlesResId    = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

		        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        int trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // A null filename passes this test because "".equals(null) is false; savePlaylist
		        // then rejects it with ERROR_SAVING.
		        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        
		        Playlist playlist = null;

	        	// expansion cancelled before it started: report it once
	        	if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, original.id);
	        			return;
	        	}
	        	else {
			        Resources resources = getResources();
			        if (resources != null) {

						// The expanded playlist keeps the original's id and name, and the lines
						// below copy its other metadata.
						builder = new Playlist.PlaylistBuilder(original.id, original.name);
						if (builder != null) {

							String[] files 	= resources.getStringArray(filesResId);
						    String[] titles 		= resources.getStringArray(titlesResId);
						    String[] descriptions	= resources.getStringArray(descriptionsResId);
						    String[] types 		= resources.getStringArray(trackTypesResId);

							builder.title = original.title;
							builder.artist = original.artist;
							builder.year = original.year;
							builder.album = original.album;
							builder.genre = original.genre;
						 
						    // The four string arrays are handed over side by side to describe the
						    // tracks.
						    playlist = builder
									.addTracks(files, titles, descriptions, types)
									.build();
						}
			        }
	        	}

	        	// expansion cancelled while building: report an error instead of the result
	        	if (builder != null && builder.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, originalId);
	        			return;
	        	}
	      	     
		        // On success the status becomes EXPANDED, AudioService is told, the broadcast
		        // makes the result currentPlaylist, and only then is it saved if requested.
		        if (playlist != null) {
		        	setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
		        	broadcastPlaylistExpanded(playlist);	        
		        	if (saveAfterExpanding) {
				        savePlaylist(playlist, filename); 
		        	}
		        }
		        else {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, originalId);
		        }
		    }
		    else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
	        	Playlist playlist = currentPlaylist;
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(playlist, filename);
	        }	
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
		
	}


    /**
     * Every status change goes through here so the field and the persisted copy agree.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(PREF_KEY_STATUS, status);
    }

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

		if (playlist != null) {
			Intent bcast = new Intent();
			bcast.setAction(BROADCAST_PLAYLIST_LOADED);
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Published before sending, so receivers can read it through getCurrentPlaylist.
			setCurrentPlaylist(playlist);
			bcast.putExtra(EXTRA_FILENAME, filename);
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(bcast);
		}		
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcast);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		
		if (playlist != null) {
			Intent bcast = new Intent();
			bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(bcast);	 		
		}
		
	}
	
    /**
     * Filename and playlist id are added only when non-null; callers pass null for whichever does
     * not apply.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcast);
    }
    	
    private void saveStatus(String key, final PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(PREFERENCES_PREFIX, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				// commit() writes synchronously, so a later loadStatus call sees this value.
				editor.putString(key, value.name());
				editor.commit();
			}
		}
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they work from any context without binding to
	 * the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = loadStatus(context) == PlaylistStatus.EXPANDING;
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		boolean result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return result;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		boolean result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return result;
	}

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {

	if (intent != null) {
	    final String action = intent.getAction();
	    
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
		
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.PlaylistSaveState.CANCELLED;
			}
			
			if (builder != null) {
				builder.cancel();
			}

			stopSelf();
		}
	}
	
    return super.onStartCommand(intent, flags, startId);
}	
	
}

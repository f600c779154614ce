/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a saved playlist
 * file, adding tracks from string-array resources to the current playlist, and saving a playlist
 * to a file. Each outcome is reported through local broadcasts. Status is kept in an instance
 * field and also committed to shared preferences, so the static isExpanding-style checks can read
 * it from any context without a service instance. The static currentPlaylist carries results
 * between jobs: a successful load or expand sets it, and expand and save read it, so expand and
 * save have nothing to work on until a load has succeeded. Cancel requests arrive on the main
 * thread through onStartCommand and flag the loader and expander that the worker is using.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio376383_PlaylistManager extends IntentService {
	
	// Most recently loaded or expanded playlist, shared across the app
	private static Playlist currentPlaylist;
	
	/**
	 * Commands and outgoing broadcasts both build on ACTION_PREFIX, while intent extras build on
	 * the separate EXTRA_PREFIX, so receivers must match these exact strings.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio376383.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Status is persisted in this private preferences file as the enum's name under
	 * PREFS_KEY_STATUS.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio376383.PlaylistManager"; 
	private static final String PREFS_KEY_STATUS = "STATUS";
	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * These are written on the worker thread and read or cancelled from onStartCommand and
	 * onDestroy on the main thread, so volatile keeps the latest reference visible to both. loader
	 * is replaced by both loadPlaylist and savePlaylist, so it holds whichever of them ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander Expander;
	/**
	 * Only a cancel request sets this, and nothing in this class clears it, so any load that
	 * finishes later in the same service instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The broadcast action constants are private, so receivers need this prefix to rebuild names
	 * such as "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }

	
	public Audio376383_PlaylistManager() {
		super(Audio376383_PlaylistManager.class.getSimpleName());
	}

	/**
	 * These static checks read the persisted status rather than the instance field, so they work
	 * from any ContextWrapper even when the service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = null;
		status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = null;
		status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist current) {
		Audio376383_PlaylistManager.currentPlaylist = current;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
	 * its timestamp; without this extra, onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = null;
		
		intent = new Intent(ACTION_LOAD, null, context, Audio376383_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Returns the playlist only when the file opened and passed the age check; otherwise it
	 * returns null and leaves the reason in status. For example, if loading starts at 100000 and
	 * the file timestamp is 40000, the age is 60000, which is within one day, so the file is read.
	 * A timestamp later than the start gives a negative age, which counts as STALE. If the loader
	 * reports cancelled but not failed, status stays LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long whenLoadingStarted = System.currentTimeMillis();
				loader.open(this, fileName);
				if (!(loader.isCancelled() || loader.isFailed())) {
					long fileAgeMillis = whenLoadingStarted - loader.timestamp;
					if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the new playlist before onHandleIntent sends
						// its broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException noFile) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioX) {
				ioX.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws if the stored string is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the caller goes on to
	 * broadcast or to the next step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(Audio376383_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Audio376383_PlaylistManager.PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		
		}
	
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every broadcast in onHandleIntent goes
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (Expander != null) {
					Expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles load, expand and save requests on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
		        // Setting LOADING first makes isLoadingOrExpanding true for the whole load.
		        setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName != null && !"".equals(fileName)) {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// A cancel can come from the flag, the loader or an expander left from an
					// earlier expand in the same instance; any one of them turns the result into
					// CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (Expander == null || !Expander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Audio376383_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
								broadcast.putExtra(EXTRA_FILENAME, fileName);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// This carries whatever loadPlaylist left behind, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					// A missing or empty file name is reported as a load error without opening
					// anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
	        	// Expanding builds a new playlist from currentPlaylist's metadata plus the four
	        	// resource arrays, then replaces currentPlaylist with it.
	        	setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {
					final String loadedPlaylistID = loadedPlaylist.id;
					int mp3ResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving requires the flag and a non-empty name. A null name still passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean save = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));


					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						if (loadedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {

								// Initialise expander
								Expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
								if (Expander != null) {

									String[] files = resources.getStringArray(mp3ResID);
									String[] titles = resources.getStringArray(titlesResID);
									String[] descriptions = resources.getStringArray(descriptionsResID);
									String[] trackTypes = resources.getStringArray(trackTypesResID);

									// Set up expander
									Expander.artist = loadedPlaylist.artist;
									Expander.artwork = loadedPlaylist.artwork;
									Expander.album = loadedPlaylist.album;
									Expander.genre = loadedPlaylist.genre;

									// Expand loaded playlist
									newPlaylist = Expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked after build because a cancel from the main thread can arrive while
					// addTracks is running.
					if (Expander != null && Expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistID);
					} else if (newPlaylist != null) {
			            setStatus(PlaylistStatus.EXPANDED);
			            // AudioService is given the playlist as it was before expanding, while
			            // currentPlaylist becomes newPlaylist.
			            AudioService.onPlaylistExpanded(loadedPlaylist);
			            if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio376383_PlaylistManager.setCurrentPlaylist(newPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
			            }
			            if (save) {
			            	// Saving runs after the EXPANDED broadcast, so receivers see that
			            	// broadcast before SAVED or the save error.
			            	savePlaylist(newPlaylist, fileName);
			            }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistID);
					}
				} else {
					// There is no current playlist to expand, so the error carries neither a file
					// name nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// If currentPlaylist is null, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
		}
	}

	/**
	 * Wraps the playlist in a fresh loader, which replaces the loader field, and counts the save
	 * as successful only when save returns without an IOException. Every other path ends in
	 * ERROR_SAVING plus an error broadcast that carries the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean savedOK = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
	        setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					savedOK = true;
			        setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);					
				} catch (IOException io) {
					io.printStackTrace();
				}
			}
		}
		if (!savedOK) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * The status extra comes from the field, so each caller sets the status before calling this.
	 */
	private void broadcastError(String fileName, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save in progress can finish;
        // an expander that is pending or running is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isPending() || loader.isRunning())) {
    			// Tell the loader to cancel
    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
        }
		if (Expander != null && (Expander.isPending() || Expander.isRunning())) {
			Expander.cancel();
		}
		
		super.onDestroy();
	}

}

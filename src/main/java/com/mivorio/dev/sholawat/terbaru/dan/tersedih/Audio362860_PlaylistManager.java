/*
 * Runs playlist loading, expansion and saving as queued background work and reports outcomes as
 * local broadcasts. onHandleIntent dispatches by action: LOAD goes through loadPlaylist and
 * broadcastPlaylistLoaded, EXPAND builds a new playlist from the current one plus string-array
 * resources and may then call savePlaylist, and SAVE writes currentPlaylist. Results are shared
 * through the static currentPlaylist and through a status string kept in private
 * SharedPreferences, so other components can check progress with the static helpers without
 * binding. A cancel request arrives on the main thread through onStartCommand and sets volatile
 * flags that the worker thread checks after loading or expanding.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio362860_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts use this prefix, which includes the Audio362860 segment. Extras use
	 * extraPrefix, which leaves that segment out, so the two sets of keys are not interchangeable.
	 */
	private static final String prefix = "com.mivorio.dev.sholawat.terbaru.dan.tersedih" + ".Audio362860.PlaylistManager.";
	private static final String extraPrefix = "com.mivorio.dev.sholawat.terbaru.dan.tersedih" + ".PlaylistManager.";
	private static final String preferencesName = "com.mivorio.dev.sholawat.terbaru.dan.tersedih" + ".Audio362860.PlaylistManager";
	private static final String ACTION_LOAD = prefix + "action.LOAD";
	private static final String ACTION_EXPAND = prefix + "action.EXPAND";
	private static final String ACTION_SAVE = prefix + "action.SAVE";
	private static final String ACTION_CANCEL = prefix + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	
	private static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";
	
	/**
	 * One day, which is 86,400,000 ms. It applies only when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long PLAYLIST_MAX_AGE = DateUtils.DAY_IN_MILLIS * 1;
	
	/**
	 * Static, so the playlist outlives any one service instance and can be read by other classes
	 * in the process through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio362860_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp, so loads
		// started this way never report STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Reads the persisted status rather than the instance field, so the answer stays correct after
	 * the service is destroyed or from another component. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = c.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return s;
	}
	

	static boolean isExpanding(ContextWrapper c) {
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}
	
	public Audio362860_PlaylistManager() {
		super("Audio362860_PlaylistManager");
	}

	public static String getActionPrefix() {
		return prefix;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel load/expand operations immediately and stop the service
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, where onHandleIntent simply ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel any background processing
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
	
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without this extra falls back to PLAYLIST_MAX_AGE. For example, with
				// that default, a file 2 hours old (age 7,200,000) is read, while one 25 hours old
				// is reported as STALE.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					// Try to load the requested playlist
					Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result is used, so a playlist that loaded
					// just as a cancel arrived is discarded and reported as CANCELLED_LOADING.
					if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (p != null) {
						// Broadcast the loaded playlist details
						broadcastPlaylistLoaded(filename, p);
					} else {
						// Broadcast the fact that we have no playlist
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the playlist last loaded, expanded or set through
				// setCurrentPlaylist. Without one, it ends at ERROR_EXPANDING with no id in the
				// broadcast.
				final Playlist source= currentPlaylist;
				final String sourceId = ((source != null) ? source.id : null);
				// All four ids must name string-array resources. A missing extra yields 0, which
				// getStringArray cannot resolve.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// True only when the flag is set and the filename is not empty. A null filename
				// still passes this test, but savePlaylist then reports ERROR_SAVING.
				final boolean doSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (source != null) {
					final Resources res = getResources();
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						if (res != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								final String[] protoFiles = res.getStringArray(filesResId);
								final String[] protoTitles = res.getStringArray(titlesResId);
								final String[] protoDescriptions = res.getStringArray(descriptionsResId);
								final String[] protoTrackTypes = res.getStringArray(trackTypesResId);
								// The shared metadata is copied from the source before the tracks
								// are added, so the built playlist keeps the source's artist,
								// genre, album and artwork.
								expander.artist = source.artist;
								expander.genre = source.genre;
								expander.album = source.album;
								expander.artwork = source.artwork;
								expanded = expander.addTracks(protoFiles, protoTitles, protoDescriptions, protoTrackTypes).build();
							}
						}
					}
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the source playlist, and this happens before
						// currentPlaylist is replaced by the expanded one.
						AudioService.onPlaylistExpanded(source);
						// Broadcast the fact that a playlist was expanded
						if (expanded != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is updated before sending, so receivers that call
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = expanded;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						if (doSave) {
							// Save to the given filename after expansion
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. A null playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled at onStartCommand so we can perform action immediately
			}
		}
	}

	/**
	 * Returns a playlist only when the file opens and is fresh enough. Age is measured as the
	 * current time minus the loader's timestamp. A negative age, from a timestamp in the future,
	 * counts as STALE unless maxAge is 0 or less. Every path sets a status; a cancelled open
	 * returns null without changing it from LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed()) return p;
				// The time is read before open, so time spent opening the file is not counted in
				// the age.
				long age = now - loader.timestamp;
				if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
					p = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private void savePlaylist(Playlist p, String filename) {
		if ((p != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by one wrapping the playlist, so onDestroy and
			// onStartCommand act on this saver from now on.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast the fact that a playlist was saved
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Success returns here. Any rejected input or IOException falls through to the
				// single error report below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist p) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before the broadcast goes out, so receivers reading it see the
		// playlist that was just loaded.
		currentPlaylist = p;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status carried here is the one set just before the call, which lets receivers tell
		// cancellations from failures.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void setStatus(PlaylistStatus s) {
		status = s;
		
		SharedPreferences prefs = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", s.name());
				// commit writes synchronously, so a getStatus call made right after this already
				// sees the new value. This runs on the worker thread, apart from onHandleIntent's
				// callers.
				e.commit();
			}
		}
	}
}

/*
 * Runs playlist work on a background worker: loading a saved playlist, expanding the current one
 * with tracks from resources, and saving it to a file. Each outcome is announced through a local
 * broadcast. Each status is also written to private shared preferences, so other components can
 * poll progress through the static helpers without binding to the service. The last loaded or
 * expanded playlist sits in a static field that outlives any one service instance. A cancel
 * request is caught in onStartCommand on the main thread, so it can reach work that is already
 * running.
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

/**
 * IntentService handles queued intents one at a time on a single worker thread, so only one load,
 * expand or save runs at once.
 */
public class Audio297247_PlaylistManager extends IntentService {
	private static final String PREFS_FILENAME = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297247.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_PREFIX = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297247.PlaylistManager.";
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String PLAYLIST_EXTRA_PREFIX = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = PLAYLIST_EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PLAYLIST_EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = PLAYLIST_EXTRA_PREFIX + "STATUS";

	public static final String EXTRA_MAX_AGE_MILLI = PLAYLIST_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Default age limit, used only when a load intent carries no max-age extra.
	 */
	private final static long ONE_DAY_MILLI = 86400000; // 24 hours

	public static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILES_RES_ID = PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Static, so it survives the service being destroyed between intents. It is replaced only
	 * after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent, on the worker, replaces them.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader store;
	private LocalBroadcastManager broadcaster;

	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio297247_PlaylistManager() {
		super("Audio297247_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because the test there needs
	 * maxAgeMillis > 0. A file opened through this intent is therefore accepted whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio297247_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		long maxAgeMillis = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLI, maxAgeMillis);
		return intent;
	}

	/**
	 * Returns null when the read is cancelled or fails, the data is stale, or the file is missing.
	 * Cancellation leaves the status unchanged; the other cases set STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before open, so time spent opening the file does not count
				// toward the age of the data.
				long now = System.currentTimeMillis();
				store.open(this, filename);
				// A cancelled open returns null without setting a status; onHandleIntent then sees
				// store.isCancelled() and reports CANCELLED_LOADING.
				if (store.isCancelled() || store.isFailed()) {
					if (store.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					playlist = null;
					return playlist;
				}
				long ageOfData = (now - store.timestamp);
				// For example, with a limit of 86,400,000 and a timestamp 90,000,000 ms old, the
				// age exceeds the limit and the result is STALE. A timestamp in the future gives a
				// negative age, which is also treated as stale.
				if (maxAgeMillis > 0 && (ageOfData < 0 || ageOfData > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
					return playlist;
				}
				playlist = store.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is handed the playlist here, before onHandleIntent broadcasts
				// BROADCAST_PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet. Enum.valueOf throws if the stored string
	 * does not name a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Both failure paths end in ERROR_SAVING plus BROADCAST_ERROR: bad arguments (a null playlist,
	 * or a null or empty filename) and an IOException from the loader. Success ends in SAVED plus
	 * BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);

					// Notify the listeners that the playlist is saved
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_SAVED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(bcast);
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		if (!saved) {
			// If there was an error then tell the listeners
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously on the worker thread, so a readStatus call that follows sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Remember the status in the preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status field, so every caller sets the error status before
	 * calling this.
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

		// Notify the listeners that an error has occurred
		broadcaster.sendBroadcast(bcast);
	}

	/**
	 * Returns whatever playlist is currently stored
	 * 
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not an instance field, so they work while no
	 * service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Cancel the loader unless a save is in progress
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status, even during a save.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			Playlist playlist = null;

			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day only when the extra is absent; createLoadIntent always
				// supplies 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLI, ONE_DAY_MILLI);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation takes priority over a result. A playlist read just before the
					// cancel is discarded and never becomes current.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							// Notify the listeners that the new playlist has been loaded
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcast.putExtra(EXTRA_FILENAME, filename);
							bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(bcast);
						}
					}
					else {
						// Error
						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						bcast.putExtra(EXTRA_STATUS, status.name());
						bcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(bcast);
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static field, so a concurrent setCurrentPlaylist cannot
				// change which playlist is expanded partway through.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;

					// Callers must supply all four ids. A missing extra yields 0, which
					// getStringArray rejects by throwing Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename still passes this test when the
					// flag is set. savePlaylist then rejects the null name and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null) {
						// Expand the current playlist
						Resources res = getResources();
						if (res != null) {
							// Only id and title go to the constructor; artist, genre, album and
							// artwork are copied onto the expander before the tracks are added.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								// Get the playlist arrays from the resources
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.artist = playlistToExpand.artist;
								expander.genre = playlistToExpand.genre;
								expander.album = playlistToExpand.album;
								expander.artwork = playlistToExpand.artwork;

								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, while
						// currentPlaylist is set to the new one just below.
						AudioService.onPlaylistExpanded(playlistToExpand);

						if (playlist != null) {
							// Notify the listeners that the playlist has been expanded
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(bcast);
						}

						// Saves the expanded playlist, which has just become current, moving the
						// status through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						// Error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again itself. A null current playlist leads to
				// ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect on work in progress instead of waiting behind it. The cancel intent is
			// still passed to super and queued, and onHandleIntent does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which repeats the cancellation of any
				// pending or running loader and expander.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}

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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio297251_PlaylistManager extends IntentService {
	/** Loads and saves playing lists. */
	private volatile Playlist.PlaylistLoader loader;
	/** Expands playing lists into a {@code Playlist} structure. */
	@SuppressWarnings("FieldCanBeLocal")
	private volatile Playlist.PlaylistExpander expander;
	/** The current playing list. */
	private static Playlist currentPlaylist;
	/** Status of the Service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Indicates that the service was informed that it was to be cancelled. */
	private volatile boolean cancelled;
	/** Used for sending local broadcasts. */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Creates an Intent directed to the Playing list service that will load a saved playing list. When
	 * this Intent is sent to the PlaylistManager a PLAYLIST_LOADED broadcast is sent over the
	 * LocalBroadcastManager if loading is successful, otherwise PLAYLIST_NOT_LOADED or ERROR is
	 * broadcast.
	 *
	 * @param context  context to use
	 * @param filename path to the saved playing list
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297251.PlaylistManager.action.LOAD", null, context, Audio297251_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved list loads
		// however old it is. The one-day default applies only when this extra is absent.
		loadIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Returns the current status of the PlaylistManager.
	 *
	 * @param context the context to use
	 * @return the current status of the PlaylistManager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297251.PlaylistManager", Context.MODE_PRIVATE);
		// setStatus only ever stores enum names, so valueOf gets a valid constant. When nothing
		// has been stored yet, the result is UNKNOWN.
		if (preferences != null && preferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * Returns the prefix of the actions sent to the PlaylistManager and of the broadcasts
	 * it sends using the {@link LocalBroadcastManager}.
	 *
	 * @return the prefix used
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297251.PlaylistManager.";
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value. The isLoading/isSaving helpers rely on that.
	 */
	private void setStatus (PlaylistStatus status){
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297251.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString ("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers call setStatus before this method.
	 */
	private void broadcastError(String filename,  String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297251.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Loads the specified playing list file.
	 *
	 * @param filename     the name of the file to use
	 * @param maxAgeMillis the maximum age in milliseconds that the PlaylistManager should attempt load
	 * @return the loaded playing list, or null on error
	 */
	@SuppressWarnings("ConstantConditions")
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// A fresh loader is made for each load, so the CANCEL action and onDestroy act on the one
		// that is running now.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// its age. Example: with maxAge 86400000 and a file timestamp 90000000 ms before
				// now, the age exceeds the limit and the list is STALE.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// On cancel or failure, result stays null; a failure sets ERROR_LOADING.
				// onHandleIntent then decides what to broadcast.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long loaderFileDate = loader.timestamp;
					long fileAgeMillis = now - loaderFileDate;
					// A negative age means the timestamp is later than now, and that also counts
					// as stale.
					if (maxAgeMillis > 0L && (fileAgeMillis < 0L || fileAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// This must be caught before IOException, because it is a subclass of it and would
				// otherwise never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	/**
	 * Sets the current playing list as the specified playing list.
	 *
	 * @param p the playing list to set
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	/** Saves the specified playing list to the specified file. */
	private void savePlaylist(Playlist p, String filename) {
		// Nothing is written in this case; only ERROR_SAVING and an error broadcast result.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Send the intent.
					Intent saveIntent = new Intent();
					saveIntent.setAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297251.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(saveIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Determines whether a playing list is currently being expanded. */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/** Determines whether a playing list is currently being loaded or expanded. */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/** Determines whether a playing list is currently being saved or expanded. */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This is set before any intent is handled, so every broadcast in onHandleIntent has a
		// manager.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a load or a save in a non-SAVING status is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * The name is given to the worker thread that runs onHandleIntent.
	 */
	public Audio297251_PlaylistManager() {
		super("Audio297251_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297251.PlaylistManager.action.LOAD".equals(action)) {
				// Load the playing list synchronously in this thread.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long maxAge = intent.getLongExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancel wins even when a list
					// was loaded. The expander field is kept from earlier EXPAND requests, so its
					// cancelled state also counts here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadIntent = new Intent();
							loadIntent.setAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297251.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME", filename);
							loadIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(loadIntent);
						}
					} else {
						// The loader did not load the playing list. This may be due to:
						//	Non-existant file.
						//	Old file.
						//	Corrupt file.
						Intent loadFailedIntent = new Intent();
						loadFailedIntent.setAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status says why: NOT_FOUND, STALE or ERROR_LOADING.
						loadFailedIntent.putExtra ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.STATUS", status.name());
						loadFailedIntent.putExtra ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(loadFailedIntent);
					}
				}
			} else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297251.PlaylistManager.action.EXPAND".equals(action)) {
				// Grab the intent extras specifying arrays of file URLs, titles and descriptions,
				// and pass them to the expander to create a new, expanded playing list.
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the list set by an earlier LOAD or by setCurrentPlaylist. With
				// none, ERROR_EXPANDING is broadcast without an id.
				Playlist toExpand = currentPlaylist;
				if (toExpand != null) {
					String playlist_id = toExpand.id;
					// All four resource ids must be supplied, because getStringArray throws
					// Resources.NotFoundException for id 0.
					int filesResId = intent.getIntExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist p = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					} else {
						if (toExpand != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.artist = toExpand.artist;
									expander.year = toExpand.year;
									expander.album = toExpand.album;
									expander.artwork = toExpand.artwork;
									p = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is given the list as it was before expansion; the expanded
						// list replaces currentPlaylist below.
						AudioService.onPlaylistExpanded(toExpand);
						if (p != null) {
							// Send the intent.
							Intent expandIntent = new Intent();
							expandIntent.setAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is set before sending, so receivers calling getCurrentPlaylist
							// see the expanded list.
							currentPlaylist = p;
							expandIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.PLAYLIST_ID", p.id);
							localBroadcastManager.sendBroadcast(expandIntent);
						}
						// Saving follows the EXPANDED broadcast, so the status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(p, filename);
					} else {
						// The expander did not produce a playing list.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297251.PlaylistManager.action.SAVE".equals(action)) {
				// Save the playing list synchronously in this thread.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME");
				// If no list is current, savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297251.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * If an intent with the CANCEL action is received the PlaylistManager
	 * cancels the playing list loading or expanding that is in progress.
	 *
	 * @param intent the intent sent to the PlaylistManager
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker thread.
		// IntentService queues intents, so a CANCEL handled in onHandleIntent would only run after
		// the current work ended. Setting these flags here lets the running task see them.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297251.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}

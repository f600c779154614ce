/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * and reports each outcome as a local broadcast. The current PlaylistStatus is also written to
 * private shared preferences, so the static checks can read it through any ContextWrapper. The
 * last playlist loaded or expanded is kept in a static field shared by all instances. Loading
 * opens a file with a Playlist.PlaylistLoader, checks the file's timestamp against a maximum age
 * and then reads it. Expanding copies metadata from the current playlist into a
 * Playlist.PlaylistExpander, adds tracks from string-array resources and can save the result. A
 * cancel request is handled in onStartCommand, before it is queued.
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

public class Audio360898_PlaylistManager extends IntentService {

	/**
	 * Namespace for the actions and broadcasts, also returned by getPrefix; the extras use their
	 * own literal keys instead.
	 */
	private static final String PREFIX = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio360898.PlaylistManager.";

	/**
	 * Name of the preferences file that holds the single "STATUS" key, written by setStatus and
	 * read by getStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio360898.PlaylistManager";

	public static final String EXTRA_FILENAME = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.STATUS";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. Broadcasts read this instance copy of the status,
	 * not the stored one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives any single service instance in the process; EXPAND and SAVE
	 * both start from it.
	 */
	private static Playlist current;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns UNKNOWN when no status has ever been stored. The stored string always comes from
	 * setStatus via name(), so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return current;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent(Audio360898_PlaylistManager.ACTION_LOAD, null, context, Audio360898_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // A max age of 0 loads the file
		// regardless of how old it is
		return i;
	}

	/**
	 * IntentService needs a name for its worker thread; the class's simple name is used.
	 */
	public Audio360898_PlaylistManager() {
		super(Audio360898_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {	// Don't attempt to cancel saving
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled even while a save is in progress.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			Playlist playlist = null;
			// With the extra absent, the default is 24*60*60*1000 = 86,400,000 ms, one day.
			// buildLoadIntent always passes 0, so its loads skip the age check.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (filename != null && !"".equals(filename)) {
				playlist = loadFromFile(filename, maxAge);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Checked after loading finishes, so a cancel that arrives during the read still
			// reports CANCELLED_LOADING rather than success.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				Intent resultBroadcast = new Intent();
				resultBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// current is replaced only on success, so a failed or stale load keeps the
				// previous playlist.
				current = playlist;
				resultBroadcast.putExtra(EXTRA_FILENAME, filename);
				resultBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(resultBroadcast);
			} else {
				// There was an error loading the file. Possibly doesn't exist
				// or too old.
				Intent resultBroadcast = new Intent();
				resultBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// This is whatever loadFromFile left: STALE, NOT_FOUND or ERROR_LOADING.
				resultBroadcast.putExtra(EXTRA_STATUS, status.name());
				resultBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(resultBroadcast);
			}
		}

		else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// The static is read once, so every later step uses the same snapshot even if
			// setCurrentPlaylist runs meanwhile.
			Playlist source = current;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String sourcePlaylistId = source.id;

			// Each of these extras must name a real string-array resource. getStringArray throws
			// Resources.NotFoundException for an id such as the default 0, and that exception is
			// not caught here.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean save = false;
			// A null filename passes this test, because "".equals(null) is false. If save is set,
			// savePlaylist then rejects the null and reports ERROR_SAVING.
			if (!"".equals(filename)) {
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else if (source != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(source.id, source.folder);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.artist = source.artist;
						expander.genre = source.genre;
						expander.album = source.album;
						expander.artwork = source.artwork;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked after build, so a cancel from onStartCommand during addTracks turns the
			// result into CANCELLED_EXPANDING.
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the source playlist, before the expanded one replaces
				// current.
				AudioService.onPlaylistExpanded(source);

				if (playlist != null) {
					Intent resultBroadcast = new Intent();
					resultBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					current = playlist;
					resultBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(resultBroadcast);
				}

				// Saving runs only after current has been replaced and the expanded broadcast
				// sent. The status then moves on to SAVING, then SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			}
		}

		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// If no playlist has been loaded, this is null, and savePlaylist reports ERROR_SAVING.
			Playlist playlist = current;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}

		else if (ACTION_CANCEL.equals(action)) {
			// Actual work done in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here, on the main thread, so a cancel takes effect while an earlier intent
			// is still being processed. Queued, it would wait until that intent finished. The
			// intent is still passed to super and queued, and onHandleIntent does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	//
	// INTERNAL METHODS
	//

	/**
	 * Load from a file. If it's missing or stale, return null.
	 * 
	 * @param maxAge
	 *            maximum age, in milliseconds. If 0, age is ignored and the
	 *            playlist is loaded unconditionally.
	 */
	private Playlist loadFromFile(String filename, long maxAge) {

		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before open, so the time spent opening the file is not counted
				// in the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				long fileTime = 0;
				// open can mark the loader cancelled or failed without throwing. Null is then
				// returned, and a failure sets ERROR_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				fileTime = loader.timestamp;
				long age = now - fileTime;
				// Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms ago, the age
				// exceeds maxAge and the result is STALE and null. A negative age, from a
				// timestamp later than now, is also stale. A maxAge of 0 or less skips the check.
				if (maxAge > 0
						&& (age < 0 || age > maxAge)) {
					// File is too old, don't load it
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// FRESH is set and AudioService is notified here, yet onHandleIntent may still
				// report the load as cancelled.
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Replaces loader with one wrapping the playlist, so the cancel paths now point at the save.
	 * onDestroy leaves it alone while the status is SAVING. A null playlist, a null or empty
	 * filename, or an IOException all lead to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent saved = new Intent();
					saved.setAction(BROADCAST_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(saved);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// If we got here, some error occurred
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * commit writes synchronously, so once this returns, getStatus on another thread sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist the status so the static status checks can read it
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Takes EXTRA_STATUS from the instance field, so callers set the status first. A null filename
	 * or id is simply left out of the broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	/**
	 * Lets other code replace the shared playlist that the EXPAND and SAVE actions start from.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		current = playlist;
	}

}

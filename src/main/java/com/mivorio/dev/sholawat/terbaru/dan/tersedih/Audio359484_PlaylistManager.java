/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Each job records a PlaylistStatus
 * both in a volatile field and in a private SharedPreferences file, so the static helpers can
 * report progress to any component without holding the service. A successful load or expand stores
 * the playlist in a static field before broadcasting, so receivers can fetch it at once with
 * getLoadedPlaylist. Cancel intents are caught in onStartCommand on the main thread, which flags
 * and cancels the current loader or expander while the worker is still busy. Expansion works on
 * whatever playlist the static field holds, so a load or setPendingPlaylist must come first.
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
import java.util.concurrent.TimeUnit;

/**
 * IntentService that manages use of the Playlist and PlaylistLoader
 * classes. Specific operations can be requested by the sending of an
 * intent containing an action. An optional filename extra can be
 * provided for those intents that support this. The actions
 * that are currently supported are:
 * <ul>
 * 	<li>LOAD 	    Load playlist</li>
 * 	<li>EXPAND 	    Expand wildcards in playlist</li>
 *  <li>SAVE 	    Save playlist to file</li>
 * 	<li>CANCEL 	    Cancel a load operation</li>
 * </ul>
 * Note that each operation has parameters which can be in the form
 * of additional extras.
 */
public class Audio359484_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio359484.PlaylistManager";
    /**
     * Extras use this shorter prefix, unlike actions and broadcasts, so senders must use the
     * EXTRA_ constants rather than building keys from getPrefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager";
    public static final String PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String ERROR = PREFIX + ".broadcast.ERROR";
    public static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * Key of the persisted status inside the SharedPreferences file that is named by PREFIX.
     */
    private static final String STATUS = "STATUS";

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty.
     * getLoadedPlaylist reads it without needing the service.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Volatile because onStartCommand and onDestroy read or write these fields on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and not cleared in the shown code, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    public Audio359484_PlaylistManager() {
        super("Audio359484_PlaylistManager");
    }

    //region Utility Methods
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio359484_PlaylistManager.ACTION_LOAD, null, context, Audio359484_PlaylistManager.class);
        intent.putExtra(Audio359484_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies it when
        // maxAgeMillis is greater than 0.
        intent.putExtra(Audio359484_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return Audio359484_PlaylistManager.currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a service instance,
     * and it also reflects the state left by a service that has since stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio359484_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio359484_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio359484_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        // Returns PREFIX followed by a dot, such as the base that the action and broadcast names
        // share.
        return Audio359484_PlaylistManager.PREFIX + ".";
    }

    /**
     * A missing file or key gives UNKNOWN; otherwise the stored enum name is mapped back with
     * valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences sharedPrefs;
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        sharedPrefs = context.getSharedPreferences(Audio359484_PlaylistManager.PREFIX, MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(Audio359484_PlaylistManager.STATUS)) {
                String status = sharedPrefs.getString(Audio359484_PlaylistManager.STATUS,
                        PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(status);
            }
        }
        return playlistStatus;
    }

    /**
     * Note that it is not necessary to call this method after loading a playlist.
     * The Audio359484_PlaylistManager does this automatically.
     */
    static void setPendingPlaylist(Playlist playlist) {
        Audio359484_PlaylistManager.currentPlaylist = playlist;
    }
    //endregion

    //region Overridden Methods
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside this app's process and go only to receivers registered with the
        // same LocalBroadcastManager.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the one savePlaylist built to write the file, so it is not
        // marked cancelled here.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            boolean isRunning = this.loader.isRunning();
            boolean isPending = this.loader.isPending();
            if (isRunning || isPending) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, so each action blocks until done and later intents wait in the
     * queue.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio359484_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is stored first so that isLoadingOrExpanding is true while the file is
                // read.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio359484_PlaylistManager.EXTRA_FILENAME);
                // When the extra is absent the max age defaults to one day, which is 86,400,000
                // ms.
                final long maxAgeMillis = intent.getLongExtra(Audio359484_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        TimeUnit.DAYS.toMillis(1));

                // Filename is not provided then this is not a valid intent.
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist.
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

                    // If loading was cancelled then exit, otherwise broadcast the
                    // result either way.
                    boolean isCancelled = this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled());

                    // A cancel from the flag, the loader or an expander left from an earlier
                    // expand all end the load as CANCELLED_LOADING, whether or not a playlist came
                    // back.
                    if (!isCancelled) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set the static field, so that it is immediately available.
                                Audio359484_PlaylistManager.currentPlaylist = playlist;

                                // The receiver gets the filename and the playlist id; the playlist
                                // itself is read through getLoadedPlaylist.
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.localBroadcast.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            this.localBroadcast.sendBroadcast(broadcast);
                        }
                    } else {
                        // CANCELLED_LOADING is set before broadcastError, which copies the current
                        // status into EXTRA_STATUS.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename skips loading entirely and reports ERROR_LOADING
                    // with no filename extra.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (Audio359484_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion reads the shared static playlist, so it needs a prior load or
                // setPendingPlaylist; null leads to ERROR_EXPANDING with neither filename nor id.
                final Playlist original = Audio359484_PlaylistManager.currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                if (original != null) {
                    playlistId = original.id;

                    // Retrieve required extras, based on resource ids. Note that default
                    // values are based on requesting by 0 (no resource id).
                    final int filesResId = intent.getIntExtra(Audio359484_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    // Each id must name a string-array resource, since all four are passed to
                    // getStringArray below.
                    final int titlesResId = intent.getIntExtra(Audio359484_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio359484_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio359484_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Retrieve optional extras.
                    String filename = intent.getStringExtra(Audio359484_PlaylistManager.EXTRA_FILENAME);
                    boolean saveAfter = false;
                    // A null filename passes this test, so saveAfter can be true and savePlaylist
                    // then reports ERROR_SAVING for the missing name.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(Audio359484_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // If the expansion was cancelled then report it, otherwise expand.
                    if (this.cancelled) {
                        // A cancel received before expansion starts leaves the static playlist
                        // unchanged and sends the original id in the error broadcast.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, original.id);
                        return;
                    } else {
                        // If the playlist to operate on could not be retrieved then exit.
                        if (original != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // Create an expander for the original expanding playlist.
                                this.expander = new Playlist.PlaylistExpander(original.id, original.title);
                                if (this.expander != null) {
                                    // Retrieve resource arrays.
                                    String[] files = resources.getStringArray(filesResId);
                                    // The four arrays are passed together to addTracks, which
                                    // receives each track's file, title, description and type in
                                    // parallel.
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Copy artist, genre, album and year from the original playlist.
                                    this.expander.artist = original.artist;
                                    this.expander.genre = original.genre;
                                    this.expander.album = original.album;
                                    this.expander.year = original.year;

                                    // build produces the new playlist that replaces the original
                                    // in the static field on success.
                                    newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // If expansion was cancelled then exit. Note that this can apply
                    // even if expansion is now complete.
                    final boolean isCancelled = this.expander != null && this.expander.isCancelled();
                    // Checks only the expander, so a cancel landing after build still discards the
                    // result.
                    if (!isCancelled) {
                        if (newPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is notified with the original playlist, before the
                            // static field is replaced by the expanded one.
                            AudioService.onPlaylistExpanded(original);

                            if (newPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set the static field, so that it is immediately available.
                                Audio359484_PlaylistManager.currentPlaylist = newPlaylist;

                                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                this.localBroadcast.sendBroadcast(broadcast);
                            }

                            // Saving runs on this same worker thread, so status goes on to SAVING
                            // and then SAVED or ERROR_SAVING, and that becomes the final stored
                            // status.
                            if (saveAfter) {
                                this.savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            // A null result, for example when no Resources were available, is
                            // reported as ERROR_EXPANDING with the original id.
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (Audio359484_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever the static field holds at the time this intent is handled, which
                // may be the result of an earlier load or expand.
                this.setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = Audio359484_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(Audio359484_PlaylistManager.EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            } else if (Audio359484_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so cancellation
            // reaches a job that onHandleIntent is still running.
            if (Audio359484_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf is called here, and the cancel intent is still passed on below, where
                // onHandleIntent ignores it.
                this.stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent and returns the service's restart
        // mode.
        return super.onStartCommand(intent, flags, startId);
    }
    //endregion

    //region Private Methods
    // This method blocks until it is complete.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Replacing the loader field lets onStartCommand and onDestroy cancel this load from the
        // main thread.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before open, so the age covers the file's timestamp against
                // the start of the request.
                final long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                // If open already marked the loader cancelled or failed, nothing is read and null
                // is returned; a failure sets ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    final long last = this.loader.timestamp;
                    // For example, now 10,000,000 and timestamp 9,000,000 give age 1,000,000,
                    // which is under one day and so fresh; a timestamp later than now gives a
                    // negative age and counts as stale.
                    final long age = now - last;
                    // Discard any playlist older than maxAgeMillis.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // A stale file is not read and null is returned; the STALE status then
                        // goes out with the PLAYLIST_NOT_LOADED broadcast.
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set after read returns and before AudioService hears of the
                        // playlist, which is also returned to onHandleIntent.
                        playlist = this.loader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.isFailed()) {
                    // When open marked the loader cancelled, no status is set here and LOADING
                    // remains until onHandleIntent sees the cancel.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // is reported as NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error
        // broadcast and no file written.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            // Setting SAVING again matters after expansion, where the status is EXPANDED, so that
            // onDestroy leaves this loader alone.
            this.setStatus(PlaylistStatus.SAVING);
            // Create a loader just to write to file.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    // Status turns to SAVED and PLAYLIST_SAVED is sent only after save returns
                    // without an IOException.
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.localBroadcast.sendBroadcast(broadcast);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field and the persisted value are always updated together, so the in-process status
        // and readStatus agree.
        SharedPreferences sharedPrefs = getSharedPreferences(Audio359484_PlaylistManager.PREFIX, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(Audio359484_PlaylistManager.STATUS, status.name());
                // commit writes synchronously, so a readStatus call made right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is read from the field, so callers set the failure status before calling
        // this.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        // The filename and playlist id extras are added only when non-null, so receivers must
        // allow for either to be missing.
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcast.sendBroadcast(broadcast);
    }
    //endregion
}

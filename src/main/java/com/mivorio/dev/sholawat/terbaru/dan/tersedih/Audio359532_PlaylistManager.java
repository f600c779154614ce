/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a playlist file
 * and checks its age, expands the current playlist with tracks from string-array resources, or
 * saves the current playlist to a file. Each step records a PlaylistStatus in the volatile field
 * and in a private SharedPreferences file, which the static helpers read back from any context,
 * even when the service isn't running. Each result goes out as a local broadcast whose action
 * starts with actionPrefix. The static lastPlaylist links the jobs: a successful load or expansion
 * replaces it, and expand and save act on it, so they need an earlier load or setLastPlaylist
 * call. A cancel intent is handled in onStartCommand on the main thread, which flags the loader,
 * the expander and the cancelled field for the worker to see.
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

/**
 * IntentService that loads, expands and saves one playlist at a time on its worker thread, and
 * reports each outcome through LocalBroadcastManager with actions under actionPrefix.
 */
public class Audio359532_PlaylistManager extends IntentService {
    // Intent actions passed to this service
    static final String actionPrefix = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio359532.PlaylistManager.";
    /**
     * onHandleIntent dispatches on these actions; CANCEL takes effect in onStartCommand instead.
     */
    private static final String actionLoad = actionPrefix + "action.LOAD";
    private static final String actionExpand = actionPrefix + "action.EXPAND";
    private static final String actionSave = actionPrefix + "action.SAVE";
    private static final String actionCancel = actionPrefix + "action.CANCEL";

    // Name of the preferences file holding the last status
    private static final String preferencesName = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio359532.PlaylistManager";

    // Intent extras
    private static final String extraFilename = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME";
    /**
     * Keys used both on incoming intents and on outgoing broadcasts; extraStatus carries a
     * PlaylistStatus name, and the filename and playlist id extras tell receivers which playlist a
     * broadcast concerns.
     */
    private static final String extraPlaylistId = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.PLAYLIST_ID";
    private static final String extraMaxAgeMs = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String extraFilesResId = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILES_RES_ID";
    private static final String extraTitlesResId = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extraDescriptionsResId = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extraTrackTypesResId = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String extraSaveAfterExpanding = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String extraStatus = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.STATUS";

    // Fields
    private static Playlist lastPlaylist = null;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread to cancel a running loader or expander.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set to true by a cancel intent; the load job checks it after reading, and the expand job
     * checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, so every broadcast below relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio359532_PlaylistManager() {
        super("Audio359532_PlaylistManager");
    }

    /**
     * Reads the persisted value instead of the field, so callers outside the service get the last
     * recorded status; a missing key gives UNKNOWN, and valueOf throws IllegalArgumentException if
     * the stored string isn't a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                preferencesName, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Lets other code seed the playlist that later EXPAND and SAVE jobs act on.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Writes under the same "STATUS" key that getStatus reads; commit writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                preferencesName, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist (it needs maxAgeMillis > 0), so
     * an existing file is read whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(actionLoad, null, context, Audio359532_PlaylistManager.class);
        intent.putExtra(extraFilename, filename);
        intent.putExtra(extraMaxAgeMs, 0L);
        return intent;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get a broadcast manager for this context
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is marked cancelled here only while the status is not SAVING, so the loader that
     * savePlaylist is using is left alone during a save.
     */
    @Override
    public void onDestroy() {
        // Cancel loading/expanding
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoad.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extraFilename);
                // When the extra is missing, the default is one day.
                final long maxAgeMs = intent.getLongExtra(extraMaxAgeMs, DateUtils.DAY_IN_MILLIS);
                // Try to load the playlist
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets the status itself and returns null for a stale, missing,
                // failed or cancelled file.
                Playlist playlist = loadPlaylist(filename, maxAgeMs);
                // Broadcast messages
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // Cancellation wins even if a playlist was read: it is discarded and
                    // CANCELLED_LOADING is reported. A cancelled loader reaches this branch with
                    // the status still LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is replaced before sending, so a receiver that calls
                        // getLastPlaylist sees the playlist just loaded.
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra(extraFilename, filename);
                        broadcastIntent.putExtra(extraPlaylistId, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                    // Broadcast the most recent error message
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers learn why nothing loaded from the status name.
                    broadcastIntent.putExtra(extraStatus, status.name());
                    broadcastIntent.putExtra(extraFilename, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (actionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the shared lastPlaylist; the intent supplies only
                // resource ids, a filename and the save flag.
                final Playlist sourcePlaylist = lastPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = sourcePlaylist.id;
                Playlist newPlaylist = null;
                // Get the resource ids for expanding the playlist
                final int filesResId = intent.getIntExtra(extraFilesResId, 0);
                final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                final int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                final int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
                // Save the playlist as soon as it's expanded
                final String filename = intent.getStringExtra(extraFilename);
                // Example: a null filename with the flag set gives true here, because
                // "".equals(null) is false, and savePlaylist then reports ERROR_SAVING. An empty
                // filename skips saving.
                final boolean saveAfter = !"".equals(filename)
                        && intent.getBooleanExtra(
                        extraSaveAfterExpanding, false);
                // Expand the playlist
                if (cancelled) {
                    // A cancel that arrives before expansion starts ends the job at once,
                    // reporting the source playlist id.
                    newPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    // Make sure we have a Resources object
                    Resources resources = getResources();
                    if (resources != null) {
                        // Create an expander object
                        expander = new Playlist.PlaylistExpander(
                                sourcePlaylist.id,
                                sourcePlaylist.title);
                        if (expander != null) {
                            // Load raw resources
                            String[] files = resources
                                    .getStringArray(filesResId);
                            String[] titles = resources
                                    .getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);
                            // Set properties in expander
                            expander.artist = sourcePlaylist.artist;
                            expander.album = sourcePlaylist.album;
                            expander.artwork = sourcePlaylist.artwork;
                            expander.genre = sourcePlaylist.genre;
                            // Expand the playlist
                            newPlaylist = expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after building, so a cancel that arrives during expansion discards any
                // result.
                if (expander != null && expander.isCancelled()) {
                    newPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the source playlist, not the expanded one, before
                    // the broadcast goes out.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Later SAVE jobs and getLastPlaylist callers now get the expanded
                        // playlist.
                        lastPlaylist = newPlaylist;
                        broadcastIntent.putExtra(extraPlaylistId,
                                newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (actionSave.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds now, which is null if nothing has been loaded
                // or set; savePlaylist then reports ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(extraFilename));
            } else if (actionCancel.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued for the worker, so a cancel reaches a
     * job that is already running. Every intent, CANCEL included, is still passed to super for
     * queueing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionCancel.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping leads to onDestroy, which repeats the cancellation checks for the
                // loader and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or filename is reported as ERROR_SAVING without touching the loader
        // field.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so a cancel intent during the save reaches this
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // Save the playlist
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast message that we saved the playlist
                Intent broadcastIntent = new Intent();
                broadcastIntent
                        .setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(extraFilename, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns a playlist only when the file opened and is fresh enough; otherwise it returns null,
     * and the status it set (STALE, NOT_FOUND or ERROR_LOADING) tells why. A cancelled loader
     * leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the time spent opening the file doesn't count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with the one-day default (86,400,000 ms), a file stamped two days
                    // ago has an age of 172,800,000 and is STALE. A timestamp in the future gives
                    // a negative age, which also counts as stale.
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService sees the playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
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
     * Every error broadcast carries the current status name so receivers can tell loading,
     * expanding, saving and cancel failures apart; the filename and playlist id extras are added
     * only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(actionPrefix + "broadcast.ERROR");
        // Broadcast the most recent error message
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extraStatus, status.name());
        if (filename != null)
            broadcastIntent.putExtra(extraFilename, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(extraPlaylistId, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}

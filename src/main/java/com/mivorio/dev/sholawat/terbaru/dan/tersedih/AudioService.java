/*
 * Keeps one MediaPlayer for the playlist's current track and moves it through Stopped, Preparing,
 * Playing and Paused. Every change is announced as a local broadcast. Commands come either as
 * startService intents, sorted in onStartCommand, or as direct calls from bound screens, and all
 * of them end in play, togglePause or stop. A PLAY for a playlist the service does not hold is
 * parked in pendingPlaylistId until a playlist manager calls onPlaylistLoaded, which posts to the
 * main thread before playing. Each play releases the old player, picks an asset, a cached copy or
 * the uri itself, and prepares asynchronously; onPrepared starts it, and onCompletion asks the
 * playlist for the next index.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of a playlist with a MediaPlayer. Screens bind it to follow and drive
 * it, and send it the actions below with startService. What it does is told through local
 * broadcasts: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused have a usable
     * position and duration.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PACKAGE = "com.mivorio.dev.sholawat.terbaru.dan.tersedih";
    public static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    public static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    public static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    public static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PACKAGE + ".extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
    public static final String STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    public static final String NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    public static final String TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    public static final String ERROR = PACKAGE + ".broadcast.ERROR";

    /** The running service, for the playlist managers' statics. */
    private static volatile AudioService running;

    /**
     * How many tracks were started one after another at a track's end since a screen last handed
     * a playlist over; screens reset it to 0.
     */
    public int autoPlayCount;
    /**
     * Set through setAutoPlay and read only by setPlaylist.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Starts empty until a track, or the title of a pending PLAY, sets it.
     */
    private String nowPlayingText = "";
    /**
     * setState mirrors this into the playlist's playerState, so both always change together.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Null while nothing is prepared or preparing. releasePlayer nulls it after release, and every
     * play builds a fresh one, so a player is never reused across tracks.
     */
    private MediaPlayer player;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Runs work on the main looper, so the static callbacks from playlist managers touch fields on
     * the same thread as onStartCommand and the player callbacks.
     */
    private Handler mainHandler;
    /** A PLAY for a playlist the service did not hold waits here while that playlist loads. */
    private String pendingPlaylistId;
    /**
     * Holds -1 when there is none. It is read only when pendingPlaylistId matches a loaded
     * playlist, so a value left over after the id is cleared is never used.
     */
    private int pendingTrackIndex = -1;
    /** A remote file that the offline cache holds is played from its copy. */
    private AudioCacheService cacheService;
    /**
     * Reset on every play. isStreaming also checks the state, so a stopped service reports false
     * even while this stays true.
     */
    private boolean streaming;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef gives the cache service.
            // Until this runs, play skips the cache lookup and uses the uri directly.
            AudioService.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the cache gone, later plays fall back to the uri itself.
            AudioService.this.cacheService = null;
        }
    };

    //region Playlist managers
    /**
     * A playlist manager loaded a playlist. When the service waits to play a track of it, it takes
     * the playlist and plays that track.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Read once into a local, so the null check and the post act on the same instance even if
        // onDestroy clears the static in between.
        final AudioService service = AudioService.running;
        if (service != null && playlist != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The check is repeated on the main thread because a newer PLAY may have
                    // replaced or cleared pendingPlaylistId in the meantime. A playlist without an
                    // id never matches.
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        // The index is copied and the id cleared before setPlaylist. play(index)
                        // runs last, so the requested track is the one left playing even when
                        // auto-play has just started the playlist's current track.
                        int index = service.pendingTrackIndex;
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.play(index);
                    }
                }
            });
        }
    }

    /**
     * A playlist manager replaced the original playlist by its expansion. A play that waits for it
     * is dropped, since its track index counted the tracks of the original.
     */
    static void onPlaylistExpanded(final Playlist original) {
        final AudioService service = AudioService.running;
        if (service != null && original != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the id is cleared; the old pendingTrackIndex is not read again until a
                    // new PLAY sets both fields.
                    if (original.id != null && original.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                    }
                }
            });
        }
    }
    //endregion

    //region Service
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Published before binding, so onPlaylistLoaded can reach the service as soon as it
        // exists.
        AudioService.running = this;
        // BIND_AUTO_CREATE starts the cache service if it is not running; cacheService stays null
        // until onServiceConnected.
        this.bindService(new Intent(PACKAGE + ".AudioCache.action.START", null, this, AudioCacheService.class),
                this.cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a late playlist callback finds no service rather than one being torn
        // down.
        AudioService.running = null;
        this.unbindService(this.cacheConnection);
        this.releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder on every bind, wrapping this service for the screens that bind it.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            this.onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            this.togglePause();
        } else if (ACTION_STOP.equals(action)) {
            this.stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (this.playlist != null) {
                this.play(this.playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (this.playlist != null) {
                this.play(this.playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        // START_NOT_STICKY: if the process is killed the service is not recreated, so playback
        // does not resume on its own.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX, or without one the playlist's current track, else its first.
     */
    private void onPlayIntent(Intent intent) {
        // -1 marks a missing extra. Without one, a current index of -1 becomes 0 through Math.max
        // and plays the first track, and a current index of 3 replays track 3. With no playlist,
        // -1 stays and play stops the player.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index == -1 && this.playlist != null) {
            index = Math.max(this.playlist.getCurrentIndex(), 0);
        }
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Loading happens only with both an id and a load intent, and only for an id other than
        // the held playlist's. In every other case the index is played against the current
        // playlist.
        if (playlistId != null && loadIntent != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            // Another playlist: load it through its manager, then play the track.
            this.pendingPlaylistId = playlistId;
            this.pendingTrackIndex = index;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                // Shown at once, because until the playlist loads there is no item to name the
                // track.
                this.setNowPlayingText(title);
            }
            try {
                // The manager answers later through onPlaylistLoaded, or onPlaylistExpanded when
                // it replaces the playlist.
                loadIntent.send();
            } catch (PendingIntent.CanceledException ex) {
                // Dropping the pending id keeps a later load from starting this play.
                this.pendingPlaylistId = null;
                this.broadcastError(ex.toString());
            }
        } else {
            this.play(index);
        }
    }
    //endregion

    //region Actions
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    /** Pauses a playing track, resumes a paused one, and plays the current track otherwise. */
    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
    //endregion

    //region Playlist
    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Replaces the playlist without touching the player. An old track keeps playing unless
     * auto-play is on and the new playlist has a valid current index, in which case play releases
     * it.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (this.autoPlay && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            this.play(playlist.getCurrentIndex());
        }
    }

    /** With auto-play on, a playlist that is handed over starts playing its current track. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, getShuffleMode reports SEQUENTIAL and getRepeatMode reports OFF.
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Written into the playlist itself, so the next call to next in onCompletion uses it. With
        // no playlist the mode is dropped.
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public String getNowPlayingText() {
        return this.nowPlayingText;
    }
    //endregion

    //region State
    public PlaybackState getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    /** A track is prepared while it plays or is paused: it has a position and a duration. */
    public boolean isPrepared() {
        return this.state == PlaybackState.Playing || this.state == PlaybackState.Paused;
    }

    /** The track being played comes from the network. */
    public boolean isStreaming() {
        return this.state != PlaybackState.Stopped && this.streaming;
    }

    /** Milliseconds into the track, or -1 with no prepared track. */
    public int getPosition() {
        // Guarded because the player is null or unprepared in the Stopped and Preparing states.
        return this.isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 with no prepared track or for a stream. */
    public int getDuration() {
        int duration = this.isPrepared() ? this.player.getDuration() : -1;
        // Any length of 0 or less is reported as -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        // A seek before preparation is ignored. POSITION_CHANGED follows from onSeekComplete, not
        // from here.
        if (this.isPrepared()) {
            this.player.seekTo(position);
        }
    }
    //endregion

    //region Playback
    /**
     * Plays the playlist's track at index, which becomes its current index. An index outside the
     * playlist stops the player.
     */
    private void play(int index) {
        // Released first, so there is never more than one player and the old one's callbacks
        // cannot fire for the new track.
        this.releasePlayer();
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            this.currentItem = null;
            this.setState(PlaybackState.Stopped);
            return;
        }
        // Set before TRACK_CHANGED, so receivers that read the playlist see the new index.
        this.playlist.setCurrentIndex(index);
        this.currentItem = this.playlist.getItem(index);
        this.localBroadcastManager.sendBroadcast(this.broadcast(TRACK_CHANGED));
        // A null or empty title falls back to the uri.
        this.setNowPlayingText(this.currentItem.title != null && !this.currentItem.title.isEmpty() ?
                this.currentItem.title : this.currentItem.uri);

        this.player = new MediaPlayer();
        this.player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        this.player.setOnSeekCompleteListener(this);
        // Reset before the source is chosen; only the direct-uri branch below can set it.
        this.streaming = false;
        try {
            if (this.currentItem.isAsset()) {
                // Opened as folder/uri from the app's assets. The descriptor's offset and length
                // pick the track out of the package file, and try-with-resources closes the
                // descriptor once setDataSource has taken it.
                try (AssetFileDescriptor descriptor = this.getAssets().openFd(this.playlist.folder + "/" + this.currentItem.uri)) {
                    this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            } else if (this.cacheService != null && this.cacheService.isCached(this.currentItem.uri)) {
                this.player.setDataSource(this.cacheService.getPath(this.currentItem.uri));
            } else {
                this.player.setDataSource(this.currentItem.uri);
                // Only a remote uri counts as streaming; a local path given directly does not.
                this.streaming = this.currentItem.isRemote();
            }
            // Preparing is announced before prepareAsync, and onPrepared later moves the state to
            // Playing.
            this.setState(PlaybackState.Preparing);
            this.player.prepareAsync();
        } catch (IOException | RuntimeException ex) {
            this.releasePlayer();
            this.setState(PlaybackState.Stopped);
            this.broadcastError(ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }
    }

    private void togglePause() {
        // Preparing matches no branch, so a toggle during preparation does nothing.
        if (this.state == PlaybackState.Playing) {
            this.player.pause();
            this.setState(PlaybackState.Paused);
        } else if (this.state == PlaybackState.Paused) {
            this.player.start();
            this.setState(PlaybackState.Playing);
        } else if (this.state == PlaybackState.Stopped && this.playlist != null) {
            // From Stopped, replays the playlist's current index. play stops again if that index
            // is not valid.
            this.play(this.playlist.getCurrentIndex());
        }
    }

    private void stop() {
        this.releasePlayer();
        this.setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        this.setState(PlaybackState.Playing);
    }

    /** At a track's end the playlist names the next track by its repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // -1 from next, or no playlist at all, ends playback instead of advancing.
        int next = this.playlist != null ? this.playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (next == -1) {
            this.stop();
        } else {
            // Counts only these track-end advances; NEXT and PREVIOUS do not change it.
            this.autoPlayCount++;
            this.play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        this.releasePlayer();
        this.setState(PlaybackState.Stopped);
        this.broadcastError("MediaPlayer error " + what + " (" + extra + ")");
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Reports the position the player reached, which may differ from the position asked for in
        // seekTo.
        this.localBroadcastManager.sendBroadcast(this.broadcast(POSITION_CHANGED)
                .putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition()));
    }
    //endregion

    //region Broadcasts
    private void setState(PlaybackState state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.playerState = state;
        }
        // EXTRA_STATE carries the enum's name, which receivers can turn back into a state with
        // PlaybackState.valueOf.
        this.localBroadcastManager.sendBroadcast(this.broadcast(STATE_CHANGED).putExtra(EXTRA_STATE, state.name()));
    }

    private void setNowPlayingText(String text) {
        this.nowPlayingText = text;
        this.localBroadcastManager.sendBroadcast(this.broadcast(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcastError(String message) {
        this.localBroadcastManager.sendBroadcast(this.broadcast(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private Intent broadcast(String action) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }
    //endregion
}

/*
 * Holds an ordered list of AudioItem tracks, a current index and a permutation array for shuffled
 * playback, and moves the index forward or back under the shuffle and repeat modes.
 * PlaylistExpander builds a Playlist from four parallel string arrays, turns each wildcard asset
 * entry into one track per matching asset file, and tracks its build in a cancellable state.
 * PlaylistLoader writes the playlist, with its order array and current index, as JSON to an app
 * file and parses it back. The items list and the order array must always be the same length, and
 * add keeps them so by growing order on every append.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, played sequentially or in a shuffled order.
 * The title is the playlist's path, "folder/name", and folder is the asset folder its asset tracks
 * live in.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    private static final Random RANDOM = new Random();
    /**
     * Only the first asterisk splits a pattern in listAssets; everything after it, including
     * further asterisks, is matched literally as the suffix.
     */
    private static final String WILDCARD = "*";

    public String id;
    public String title;
    public String folder;
    public String artist;
    public String genre;
    public String album;
    public String year;
    public String artwork;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** order[position] is the index of the track played at that position while shuffled. */
    private int[] order = new int[0];
    /**
     * -1 means there is no current track; setCurrentIndex turns any out-of-range value into -1,
     * while next and previous assign it directly from indexAt.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so playlists are made only by the expander and the loader in this class or
     * by code in the same package.
     */
    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        // Takes everything before the last slash: "albums/sholawat" gives the folder "albums", and
        // a null title or one without a slash becomes the folder unchanged.
        this.folder = title == null || !title.contains("/") ? title : title.substring(0, title.lastIndexOf('/'));
    }

    /**
     * True when an entry of the resource lists names many files (an asset file name with a
     * wildcard), so the playlist has to be expanded before it can be played.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            // The types array may be shorter than the files array; a missing type is parsed from
            // null. Only ASSET entries count, so a wildcard in an entry of any other type does not
            // make the playlist expandable.
            if (files[i].contains(WILDCARD) && AudioItem.TrackType.parse(i < types.length ? types[i] : null) == AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before the content of two playlists is compared with matches. Content is compared
     * field by field each time, so there is nothing to prepare.
     */
    public static void verify() {
    }

    public int size() {
        return this.items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null for a negative or too-large index instead of throwing, so callers can pass
        // -1 straight through.
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = this.getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Every invalid index, including any index on an empty playlist, resets to -1 rather than
        // throwing.
        this.currentIndex = this.isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps a playlist with no current track from matching a caller's -1 "not
        // found" value.
        return index != -1 && index == this.currentIndex;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            // AudioItem.matches decides equality, so when tracks repeat, the index of the first
            // match is returned.
            if (this.items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            if (TextUtils.equals(this.items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same logical playlist: the same id, whatever its tracks.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id equals another null id under TextUtils.equals, so two playlists without ids
        // count as the same.
        return other != null && TextUtils.equals(this.id, other.id);
    }

    /**
     * The same content: the same playlist with the same tracks in the same order.
     */
    public boolean matches(Object object) {
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        if (other == this) {
            return true;
        }
        // The cheap id and size checks run before any per-track comparison; title, folder and the
        // other metadata fields are never compared.
        if (!this.isSamePlaylist(other) || other.items.size() != this.items.size()) {
            return false;
        }
        for (int i = 0; i < this.items.size(); i++) {
            if (!this.items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the other playlist would play its tracks in the same shuffled order.
     */
    public boolean hasSameOrder(Playlist other) {
        // Only the permutation arrays are compared; two unshuffled playlists of the same size
        // compare true, because add fills order with each track's own index.
        return other != null && Arrays.equals(this.order, other.order);
    }

    /**
     * Draws a new shuffled order that starts with the current track, if there is one.
     */
    public void shuffle() {
        // Every track except the current one is shuffled, and the current one is then put in
        // front, so play continues from it: with 4 tracks and current index 2, order might become
        // [2, 0, 3, 1].
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < this.items.size(); i++) {
            if (i != this.currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes, RANDOM);
        // With no current track nothing is put in front; all indexes were shuffled already, so the
        // list still holds size() entries.
        if (this.isValidIndex(this.currentIndex)) {
            indexes.add(0, this.currentIndex);
        }
        for (int i = 0; i < indexes.size(); i++) {
            // indexes always holds exactly size() values and order has size() slots because add
            // grows it, so every slot is overwritten.
            this.order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the track after the current one, in the shuffled order while shuffling. A track that
     * ended is played again under ONE_TRACK; past the last track the list starts again under
     * ALL_TRACKS or when the move is manual, and otherwise there is no next track.
     * @return the new current index, or -1 when there is no next track
     */
    public int next(AdvanceReason reason) {
        if (this.items.isEmpty()) {
            return -1;
        }
        // ONE_TRACK repeats only a track that ended on its own; a manual skip still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && this.repeatMode == RepeatMode.ONE_TRACK && this.isValidIndex(this.currentIndex)) {
            return this.currentIndex;
        }
        // positionOf gives the place in play order; with no current track it gives -1, so position
        // 0 is chosen.
        int position = this.positionOf(this.currentIndex) + 1;
        if (position >= this.items.size()) {
            // Running past the end stops only for an ended track without ALL_TRACKS, and
            // currentIndex is then left unchanged; for example, three tracks, index 2, TRACK_ENDED
            // and OFF return -1. A manual move always wraps to position 0.
            if (reason == AdvanceReason.TRACK_ENDED && this.repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        this.currentIndex = this.indexAt(position);
        return this.currentIndex;
    }

    /**
     * Moves to the track before the current one, from the first track round to the last.
     * @return the new current index, or -1 for an empty playlist
     */
    public int previous() {
        if (this.items.isEmpty()) {
            return -1;
        }
        // With no current track the position becomes -2 and wraps to the last place, the same as
        // stepping back from the first. The repeat mode plays no part here.
        int position = this.positionOf(this.currentIndex) - 1;
        if (position < 0) {
            position = this.items.size() - 1;
        }
        this.currentIndex = this.indexAt(position);
        return this.currentIndex;
    }

    private int positionOf(int index) {
        if (index < 0) {
            return -1;
        }
        // While shuffling, a linear search finds the index's place in order; if it is not found,
        // the loop falls through and the index itself is used as its place.
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            for (int position = 0; position < this.order.length; position++) {
                if (this.order[position] == index) {
                    return position;
                }
            }
        }
        return index;
    }

    private int indexAt(int position) {
        // position must lie between 0 and size()-1; next and previous wrap it before calling.
        return this.shuffleMode == ShuffleMode.SHUFFLE ? this.order[position] : position;
    }

    private void add(AudioItem item) {
        this.items.add(item);
        // copyOf keeps the existing entries and adds one zero slot, which is then set to the new
        // track's own index, so a new track plays last until shuffle is called again.
        this.order = Arrays.copyOf(this.order, this.items.size());
        this.order[this.items.size() - 1] = this.items.size() - 1;
    }

    /**
     * Builds a playlist from the four string-array resources a screen names (files, titles,
     * descriptions and track types), or from the same four arrays as a playlist manager reads them.
     * An asset entry whose file name holds a wildcard, such as "*.mp3", names every matching file
     * of the playlist's asset folder and expands into one track each.
     */
    public static class PlaylistExpander {
        /** The application context; asset folders are listed through it. */
        private static Context appContext;

        public String path;
        public String ownerClassName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String artist;
        public String genre;
        public String album;
        public String year;
        public String artwork;
        /**
         * Volatile so that a cancel called from another thread is seen by the build loop.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];

        public PlaylistExpander(Context context) {
            // The application context is kept rather than the given one, so the static field does
            // not hold an Activity.
            PlaylistExpander.appContext = context.getApplicationContext();
        }

        /**
         * The expander a playlist manager makes for a playlist it expands: the id and the title
         * (the path) are the playlist's own, and its entries are always expanded.
         */
        public PlaylistExpander(String id, String title) {
            // ownerClassName carries the id; build passes it as the new playlist's id.
            this.ownerClassName = id;
            this.path = title;
            this.expandMode = ExpandMode.AUTOMATIC;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return this.addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The given arrays are stored as they are and may differ in length; build reads a
            // missing title, description or type as null.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public Playlist build() {
            this.state = PlaylistLoader.LoadState.RUNNING;
            Playlist playlist = new Playlist(this.ownerClassName, this.path);
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.artist = this.artist;
            playlist.genre = this.genre;
            playlist.album = this.album;
            playlist.year = this.year;
            playlist.artwork = this.artwork;
            // The cancel flag is checked before each entry, so a cancel stops adding tracks but
            // still returns the partly filled playlist.
            for (int i = 0; i < this.files.length && !this.isCancelled(); i++) {
                String title = PlaylistExpander.at(this.titles, i);
                String description = PlaylistExpander.at(this.descriptions, i);
                AudioItem.TrackType type = AudioItem.TrackType.parse(PlaylistExpander.at(this.trackTypes, i));
                // Expansion happens only in AUTOMATIC mode and only for ASSET entries; every other
                // entry becomes one track whose uri is the file string.
                if (this.expandMode == ExpandMode.AUTOMATIC && type == AudioItem.TrackType.ASSET && this.files[i].contains(WILDCARD)) {
                    List<String> assets = this.listAssets(playlist.folder, this.files[i]);
                    for (int k = 0; k < assets.size(); k++) {
                        // Expanded tracks are numbered from 1 after the entry's title: "Track"
                        // with three matching assets gives "Track 1", "Track 2" and "Track 3".
                        // Without a title the asset's file name is used; the description and type
                        // are shared.
                        playlist.add(new AudioItem(assets.get(k), title != null ? title + " " + (k + 1) : assets.get(k), description, type));
                    }
                } else {
                    playlist.add(new AudioItem(this.files[i], title, description, type));
                }
            }
            // Shuffling waits until all tracks are added so the permutation covers every one; no
            // current index is set yet, so every place is random.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // A cancelled build keeps CANCELLED instead of being marked FINISHED.
            if (!this.isCancelled()) {
                this.state = PlaylistLoader.LoadState.FINISHED;
            }
            return playlist;
        }

        /** The files of the asset folder that match a pattern with one wildcard, by name. */
        private List<String> listAssets(String folder, String pattern) {
            List<String> matching = new ArrayList<>();
            // The pattern "intro*.mp3" gives the prefix "intro" and the suffix ".mp3".
            String prefix = pattern.substring(0, pattern.indexOf(WILDCARD));
            String suffix = pattern.substring(pattern.indexOf(WILDCARD) + 1);
            try {
                String[] names = PlaylistExpander.appContext.getAssets().list(folder);
                if (names != null) {
                    // Sorting by name gives the expanded tracks a stable, name-ordered sequence.
                    Arrays.sort(names);
                    for (String name : names) {
                        // The length check stops a name on which prefix and suffix overlap from
                        // matching: "ab*ba" rejects "aba", which starts with "ab" and ends with
                        // "ba" but is only three long.
                        if (name.startsWith(prefix) && name.endsWith(suffix) && name.length() >= prefix.length() + suffix.length()) {
                            matching.add(name);
                        }
                    }
                }
            } catch (IOException ex) {
                // A listing failure is printed and yields an empty list, so that entry adds no
                // tracks.
                ex.printStackTrace();
            }
            return matching;
        }

        private static String at(String[] values, int index) {
            // A null or short array gives null for the missing index instead of throwing.
            return values != null && index < values.length ? values[index] : null;
        }

        public void cancel() {
            this.state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return this.state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return this.state == PlaylistLoader.LoadState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON into the app's files, or opens such a file and reads the playlist
     * back. timestamp is the opened file's time, for the callers' age check.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile so another thread can set CANCELLED; open checks for it after
         * reading.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        /**
         * Only save reads it; the no-argument constructor leaves it null for loaders that only
         * open and read.
         */
        private final Playlist playlist;
        /**
         * Set only by a successful parse in open; read returns null until then.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A file that is not a playlist leaves the loader failed; a cancel while
         * reading leaves it cancelled.
         */
        public void open(Context context, String filename) throws IOException {
            this.state = LoadState.RUNNING;
            // getFileStreamPath resolves the name inside the app's private files directory.
            File file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                // A missing file is reported both by the FAILED state and by the thrown exception.
                this.state = LoadState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            // File.lastModified gives milliseconds since the epoch, or 0 when the time can't be
            // read.
            this.timestamp = file.lastModified();
            String text;
            try (InputStream in = new FileInputStream(file)) {
                text = new String(PlaylistLoader.readAll(in), StandardCharsets.UTF_8);
            } catch (IOException ex) {
                this.state = LoadState.FAILED;
                throw ex;
            }
            // A cancel that arrived during the read skips the parse and leaves the state
            // CANCELLED.
            if (this.state == LoadState.CANCELLED) {
                return;
            }
            try {
                this.json = new JSONObject(text);
                this.state = LoadState.FINISHED;
            } catch (JSONException ex) {
                // A parse error is not thrown; callers must check isFailed.
                this.state = LoadState.FAILED;
            }
        }

        /**
         * The playlist of the opened file, or null if none was read.
         */
        public Playlist read(Context context) {
            if (this.json == null) {
                return null;
            }
            Playlist playlist = new Playlist(this.json.optString("id", null), this.json.optString("title", null));
            playlist.artist = this.json.optString("artist", null);
            playlist.genre = this.json.optString("genre", null);
            playlist.album = this.json.optString("album", null);
            playlist.year = this.json.optString("year", null);
            playlist.artwork = this.json.optString("artwork", null);
            // The mode strings must be enum constant names as save writes them; a missing key
            // falls back to the default mode.
            playlist.shuffleMode = ShuffleMode.valueOf(this.json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(this.json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray tracks = this.json.optJSONArray("tracks");
            JSONArray order = this.json.optJSONArray("order");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.parse(track.optString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.add(item);
                // The saved order is used only when it has one entry per track, otherwise the
                // own-index order from add stays; a missing or non-integer entry defaults to the
                // track's own position.
                if (order != null && order.length() == tracks.length()) {
                    playlist.order[i] = order.optInt(i, i);
                }
            }
            // Set only after all tracks are added, because setCurrentIndex turns an index beyond
            // the current size into -1.
            playlist.setCurrentIndex(this.json.optInt("currentIndex", -1));
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            this.state = LoadState.RUNNING;
            JSONObject json = new JSONObject();
            try {
                json.put("id", this.playlist.id);
                json.put("title", this.playlist.title);
                json.put("artist", this.playlist.artist);
                json.put("genre", this.playlist.genre);
                json.put("album", this.playlist.album);
                json.put("year", this.playlist.year);
                json.put("artwork", this.playlist.artwork);
                json.put("shuffleMode", this.playlist.shuffleMode.name());
                json.put("repeatMode", this.playlist.repeatMode.name());
                // The index is written as it is; read checks it against the track count when
                // loading.
                json.put("currentIndex", this.playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                JSONArray order = new JSONArray();
                for (int i = 0; i < this.playlist.items.size(); i++) {
                    AudioItem item = this.playlist.items.get(i);
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                    // order is written alongside tracks, so read finds the two arrays equal in
                    // length.
                    order.put(this.playlist.order[i]);
                }
                json.put("tracks", tracks);
                json.put("order", order);
            } catch (JSONException ex) {
                this.state = LoadState.FAILED;
                // JSON errors are wrapped as IOException, so callers handle a single failure type.
                throw new IOException(ex);
            }
            // FileOutputStream truncates any existing file of that name before writing.
            try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            this.state = LoadState.FINISHED;
        }

        static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8192-byte chunks until end of stream; the whole file is held in memory.
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        }

        public boolean isCancelled() {
            return this.state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return this.state == LoadState.FAILED;
        }

        public boolean isPending() {
            return this.state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return this.state == LoadState.RUNNING;
        }
    }
}

/*
 * Keeps per-url download records for the offline audio cache and turns them into paths in the
 * external storage folder and into a JSON file. Setters create an entry on first use through
 * itemFor, while readers such as getItem, isCached and getPath leave the map unchanged when a url
 * is unknown. generatePath and setPath work as a pair: the first picks an unused file name, and
 * the second stores it and removes the copy it replaces. save and load round-trip all entries as
 * one JSON object keyed by url.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The offline cache of one cache file: a CacheItem per url. The saver, loader and updater services
 * read and write maps off the main thread, so the entries are kept in a concurrent map.
 */
public class AudioCacheMap {
    public interface DeletionListener {
        void onFileDeleted(String url, String path, boolean deleted);
    }

    /** Stands for "no map"; AudioCacheService replaces it with a map of its own. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** In the app's external cache folder (Context.getExternalCacheDir()); a map has no Context. */
    private static final String DIRECTORY = "Android/data/com.mivorio.dev.sholawat.terbaru.dan.tersedih/cache/audio";

    /** Told when setPath deletes a copy that a new path replaces. */
    DeletionListener deletionListener;
    /**
     * setStatus tells it only when a state actually changes; null means nobody listens.
     */
    PlaybackListener.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeletionListener deletionListener) {
        this.deletionListener = deletionListener;
    }

    /**
     * Takes in the other map's entries; where both have a url, the other map's entry wins.
     */
    public void merge(AudioCacheMap other) {
        // putAll copies references, so afterwards both maps hold the same CacheItem objects, and a
        // setter on either map changes the shared entry.
        this.items.putAll(other.items);
    }

    public boolean contains(String url) {
        return this.find(url) != null;
    }

    public CacheItem getItem(String url) {
        CacheItem item = this.find(url);
        // Unlike the setters, an unknown url falls back to CacheItem.empty() rather than gaining a
        // new entry, so reading never grows the map.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String url) {
        return this.getItem(url).state;
    }

    /**
     * Tells the status listener when the state changes.
     */
    public void setStatus(String url, CacheItem.CacheState state) {
        CacheItem item = this.itemFor(url);
        // Setting the state an entry already has does nothing, so the listener hears each change
        // once; an unknown url still gets an entry.
        if (item.state != state) {
            item.state = state;
            if (this.statusListener != null) {
                this.statusListener.onStatusChanged(url, state);
            }
        }
    }

    public void setDownloaded(String url, boolean downloaded) {
        this.itemFor(url).downloaded = downloaded;
    }

    public void setProgress(String url, int percent) {
        this.itemFor(url).progress = percent;
    }

    public void setPlaybackPosition(String url, int position) {
        this.itemFor(url).playbackPosition = position;
    }

    /**
     * Whether the url's copy is marked complete; whether the file is still there is for the
     * caller to check.
     */
    public boolean isCached(String url) {
        CacheItem item = this.find(url);
        return item != null && item.downloaded;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), AudioCacheMap.DIRECTORY).getPath();
    }

    /**
     * The path of a url's copy, "" when it has none. A name that is no url of this map is taken
     * for a file name in the cache directory, such as CacheItem.fileName.
     */
    public String getPath(String name) {
        CacheItem item = this.find(name);
        String fileName = item != null ? item.fileName : name;
        // Example: an entry with fileName "track.mp3" gives the directory path followed by
        // "/track.mp3". An entry with no file name gives "", and setPath relies on that.
        return fileName == null || fileName.length() == 0 ? "" : new File(this.getDirectory(), fileName).getPath();
    }

    /**
     * Records where the url's copy goes: a path in the cache directory, as generatePath gives. A
     * copy left at the url's earlier path is deleted, and the deletion listener told.
     */
    public void setPath(String url, String path) {
        CacheItem item = this.itemFor(url);
        // The old path must be read before fileName is overwritten below, because getPath takes it
        // from the entry. With no earlier name the path is "", and nothing is deleted.
        File oldFile = new File(this.getPath(url));
        // Only the last name segment is kept, so getPath always resolves it inside the cache
        // directory, whatever folder the given path named.
        item.fileName = new File(path).getName();
        // A path that has not changed keeps its file. The copy is deleted only when the path
        // differs and a regular file is there, and the listener is also told when delete returned
        // false.
        if (!oldFile.getPath().equals(path) && oldFile.isFile()) {
            boolean deleted = oldFile.delete();
            if (this.deletionListener != null) {
                this.deletionListener.onFileDeleted(url, oldFile.getPath(), deleted);
            }
        }
    }

    /**
     * A path in the cache directory named after the url's file that neither a file nor an entry
     * uses yet, so a new download never lands on a copy in use.
     */
    public String generatePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // A dot at index 0 is not taken as an extension start, so ".mp3" stays whole as the base
        // and gets no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(this.getDirectory(), name);
        // Example: for a url ending in "track.mp3", when track.mp3 exists or an entry names it,
        // track-1.mp3 is tried next, then track-2.mp3 and so on. Entries count even when their
        // file is gone, and that includes the url's own current copy.
        for (int i = 1; file.exists() || this.isInUse(file.getName()); i++) {
            file = new File(this.getDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    /**
     * Writes the entries to a file as JSON, keyed by url.
     */
    void save(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                // Android's JSONObject.put drops a key whose value is null, so an entry without a
                // file name is written without "fileName", and load reads it back as null.
                json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName)
                        .put("downloaded", item.downloaded).put("state", item.state.name())
                        .put("progress", item.progress).put("playbackPosition", item.playbackPosition));
            }
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a file that save wrote. The map has no listeners yet.
     */
    static AudioCacheMap load(File file) throws IOException {
        // The whole file is read at once; readFully throws EOFException, an IOException, if the
        // file holds fewer bytes than length reported.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
                String url = urls.next();
                JSONObject entry = json.getJSONObject(url);
                CacheItem item = new CacheItem();
                item.fileName = entry.optString("fileName", null);
                item.downloaded = entry.optBoolean("downloaded");
                // state is the only required field. A missing one makes getString throw
                // JSONException, and an unknown name makes valueOf throw IllegalArgumentException;
                // both are turned into IOException, so callers handle one failure type.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.progress = entry.optInt("progress");
                item.playbackPosition = entry.optInt("playbackPosition");
                map.items.put(url, item);
            }
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IOException(ex);
        }
        return map;
    }

    private CacheItem find(String url) {
        // The lookup is guarded because ConcurrentHashMap rejects null keys; a null url simply has
        // no entry.
        return url != null ? this.items.get(url) : null;
    }

    private CacheItem itemFor(String url) {
        // A null url throws NullPointerException here, since ConcurrentHashMap takes no null keys,
        // so callers of the setters must pass a url.
        CacheItem item = this.items.get(url);
        if (item == null) {
            item = new CacheItem();
            this.items.put(url, item);
        }
        return item;
    }

    private boolean isInUse(String fileName) {
        for (CacheItem item : this.items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }
}

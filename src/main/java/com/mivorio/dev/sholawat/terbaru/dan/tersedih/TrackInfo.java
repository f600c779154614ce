/*
 * Holds a track's title, artist, album and year, read once from a MediaMetadataRetriever whose
 * data source the caller has already set. The fields are final, so a TrackInfo never changes after
 * from builds it.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track's audio. A tag the audio does not carry is null.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The tags of the retriever's data source. Ogg files carry the year as their DATE tag.
     */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        // The year tag is asked for first; the DATE tag fills in only when the year is absent.
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                year != null ? year : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
    }
}

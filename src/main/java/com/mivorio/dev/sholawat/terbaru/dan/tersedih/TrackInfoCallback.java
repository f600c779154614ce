/*
 * A single method receives a tag lookup's outcome, so a lookup needs no separate error callback.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

/**
 * What a tag lookup (AssetInfoTask, FileInfoTask) reports: the tags, or null when the audio could
 * not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}

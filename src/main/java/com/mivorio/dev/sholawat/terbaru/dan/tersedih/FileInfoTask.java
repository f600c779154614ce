/*
 * Reads the tags of the first uri in doInBackground and hands the result, or null when the audio
 * cannot be read, to the callback in onPostExecute.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track by its uri: a file's path, or the http url of a remote file.
 */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only uris[0] is read; any further uris are ignored.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The path form takes files only; a url goes through the form with request headers.
            if (URLUtil.isNetworkUrl(uris[0])) {
                // The empty header map only selects the url form of setDataSource; no extra
                // headers are sent.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // Audio the retriever cannot read or reach has no tags.
            return null;
        } finally {
            try {
                // Released in every case, including a failed read, so the retriever's resources
                // are freed.
                retriever.release();
            } catch (IOException e) {
                // Nothing more is read from it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        this.callback.onTrackInfo(trackInfo);
    }
}

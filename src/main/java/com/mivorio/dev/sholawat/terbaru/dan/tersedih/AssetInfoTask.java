package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through the file descriptor the screen opened, and closes it.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // Audio the retriever cannot read has no tags.
            return null;
        } finally {
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                // Nothing more is read from them.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        this.callback.onTrackInfo(trackInfo);
    }
}

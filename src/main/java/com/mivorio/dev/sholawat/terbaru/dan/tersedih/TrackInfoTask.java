/*
 * One AsyncTask base, with no progress type, serves the stream status lookup and the tag lookups.
 * It also declares the listener through which a stream lookup reports.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.os.AsyncTask;

/**
 * A track-info lookup, run while a screen's progress dialog shows and cancelled with it: the
 * status of a stream's server (StreamInfoTask), or the tags of an asset or a file (AssetInfoTask,
 * FileInfoTask). A task reports on the main thread, and not at all once cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * What a stream's status lookup reports; StreamInfoTask.Listener names it too.
     */
    public interface Listener {
        /**
         * StreamInfoTask calls this only with a non-null result.
         */
        void onResult(AudioItemResult result);

        /**
         * The status of streamUri could not be had: -1 the server's reply is not a status reply,
         * -3 the server refused the status page, -2 the server did not answer.
         */
        void onError(String streamUri, int code);
    }
}

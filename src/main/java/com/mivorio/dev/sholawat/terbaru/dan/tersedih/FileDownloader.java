/*
 * Runs download requests one at a time on an IntentService worker, streaming the HTTP body into a
 * .part file and renaming it onto the target once complete. Cancels take a separate path:
 * onStartCommand records them on the main thread ahead of the queue, so the worker sees them
 * between reads. Every broadcast copies the request's extras, so a receiver can tell by uri and
 * path which request it is about.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after another, sending ACCEPT_HEADER and
 * refusing a reply typed one of UNACCEPTABLE_MIME_TYPES. Each step is a local broadcast that
 * echoes the request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then
 * DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). The copy is written beside TO_PATH and moved
 * there only when complete.
 */
public class FileDownloader extends IntentService {
    private static final String PACKAGE = "com.mivorio.dev.sholawat.terbaru.dan.tersedih";
    public static final String ACTION_CANCEL = PACKAGE + ".FileDownloader.action.CANCEL";
    public static final String DOWNLOADING = PACKAGE + ".FileDownloader.broadcast.DOWNLOADING";
    public static final String PROGRESS = PACKAGE + ".FileDownloader.broadcast.PROGRESS";
    public static final String DOWNLOADED = PACKAGE + ".FileDownloader.broadcast.DOWNLOADED";
    public static final String CANCELLED = PACKAGE + ".FileDownloader.broadcast.CANCELLED";
    public static final String ERROR = PACKAGE + ".FileDownloader.broadcast.ERROR";
    public static final String EXTRA_FROM_URI = PACKAGE + ".extra.FROM_URI";
    public static final String EXTRA_TO_PATH = PACKAGE + ".extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = PACKAGE + ".extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE = PACKAGE + ".extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE + ".extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TIMESTAMP = PACKAGE + ".extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = PACKAGE + ".extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = PACKAGE + ".extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
    /**
     * PROGRESS is sent at most once per 500 ms, which limits broadcasts on fast links.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The TIMESTAMP of the latest CANCEL per uri. onStartCommand writes it on the main thread, so a
     * cancel reaches a download that is waiting or running on the worker thread; it stops every
     * request for that uri made up to then.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent, which would see the cancel only after every
        // download queued ahead of it.
        if (intent != null && FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
            if (uri != null) {
                // A cancel without a TIMESTAMP uses the current time, so it stops every request
                // for that uri whose own TIMESTAMP is not later.
                this.cancelTimes.put(uri, intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The CANCEL still enters the queue; onHandleIntent drops it there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || FileDownloader.ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String uri = request.getStringExtra(FileDownloader.EXTRA_FROM_URI);
        // TO_PATH is required, since new File with a null path throws NullPointerException.
        File target = new File(request.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // The .part file sits beside the target, so the final rename stays within one directory.
        File part = new File(target.getPath() + ".part");
        // A request cancelled while it waited in the queue ends without connecting.
        if (this.isCancelled(request)) {
            this.broadcast(request, FileDownloader.CANCELLED);
            return;
        }
        // An existing target is kept, and reported as an ERROR, unless OVERWRITE is set.
        if (target.exists() && !request.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, false)) {
            this.broadcastError(request, target.getPath() + " exists");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Only a 2xx code continues; a 404, for example,
            // ends in an ERROR whose message begins HTTP 404.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                this.broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Parameters are cut off, so audio/mpeg; charset=x is compared as audio/mpeg.
            type = type == null ? "" : type.split(";")[0].trim();
            ArrayList<String> refused = request.getStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
            for (int i = 0; refused != null && i < refused.size(); i++) {
                // The comparison ignores case, so AUDIO/MPEG in the refused list also refuses
                // audio/mpeg.
                if (refused.get(i).equalsIgnoreCase(type)) {
                    this.broadcastError(request, uri + " is " + type);
                    return;
                }
            }
            // This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLength();
            this.broadcast(request, FileDownloader.DOWNLOADING);
            long done = 0;
            long lastProgress = SystemClock.elapsedRealtime();
            // try-with-resources closes both streams before the rename or delete below.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked once per read of up to 8192 bytes, so a cancel takes effect within
                    // one chunk.
                    if (this.isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // For example, with a chunk every 100 ms, a PROGRESS goes out on about every
                    // fifth chunk.
                    if (SystemClock.elapsedRealtime() - lastProgress >= FileDownloader.PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = SystemClock.elapsedRealtime();
                        this.send(new Intent(FileDownloader.PROGRESS).putExtras(request)
                                .putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, done)
                                .putExtra(FileDownloader.EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            // Checked again because the loop ends both on a cancel, by break, and at the end of
            // the stream, and a cancel may arrive after the last read.
            if (this.isCancelled(request)) {
                part.delete();
                this.broadcast(request, FileDownloader.CANCELLED);
            } else if (part.renameTo(target)) {
                this.broadcast(request, FileDownloader.DOWNLOADED);
            } else {
                // A failed rename deletes the partial copy and reports the target path.
                part.delete();
                this.broadcastError(request, "Unable to write " + target.getPath());
            }
        } catch (IOException ex) {
            // Covers connect, read and write failures, and deletes the partial copy.
            part.delete();
            this.broadcastError(request, ex.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = this.cancelTimes.get(request.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // A cancel applies to requests made at or before it. A cancel at 1000 stops a request
        // stamped 900 but not one stamped 1100. A request without a TIMESTAMP counts as 0, so any
        // cancel for its uri stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
    }

    private void broadcast(Intent request, String action) {
        this.send(new Intent(action).putExtras(request));
    }

    private void broadcastError(Intent request, String message) {
        this.send(new Intent(FileDownloader.ERROR).putExtras(request).putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent broadcast) {
        // CATEGORY_DEFAULT is added, so receivers' filters must list that category to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT));
    }
}

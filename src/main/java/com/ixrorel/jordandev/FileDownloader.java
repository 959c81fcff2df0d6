/*
 * Runs one HTTP download per intent. It checks the response code and content type, streams the
 * body into a .part file beside the target, renames that file into place on success, and reports
 * each stage by local broadcast. Requests queue on the single worker thread, so downloads never
 * overlap. The cancel flag is the only state shared with the main thread; once set, the running
 * copy loop stops at its next chunk.
 */
package com.ixrorel.jordandev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one intent at a time on the IntentService worker
 * thread. onDestroy runs on the main thread, which is why the cancel flag is volatile.
 * Every broadcast carries the extras of the request it is about.
 */
public class FileDownloader extends IntentService
{
    // Context and service management
    private volatile boolean cancelled;
    /**
     * This is set in onCreate, so it is ready before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    // Broadcasts
    private static final String BROADCAST_PREFIX = "com.ixrorel.jordandev.FileDownloader.broadcast";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX+".DOWNLOADING";
    private static final String BROADCAST_PROGRESS = BROADCAST_PREFIX+".PROGRESS";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX+".DOWNLOADED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX+".CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX+".ERROR";

    // Extras
    private static final String EXTRA_PREFIX = "com.ixrorel.jordandev.extra";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX+".FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX+".TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX+".ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX+".OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX+".UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX+".PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX+".TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX+".ERROR_MESSAGE";

    // Least time between two progress broadcasts
    private static final long PROGRESS_INTERVAL_MILLISECS = 250L;

    public FileDownloader()
    {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Override to cancel a running download
    @Override
    public void onDestroy()
    {
        // The flag is set before the superclass tears down, so a copy loop still reading sees it
        // at its next chunk.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Broadcasts an action with the request's extras
     *
     * @param request the intent that asked for the download
     * @param action the broadcast action
     * @return the broadcast intent, for adding extras before sending
     */
    private Intent createBroadcast(Intent request, String action)
    {
        Intent broadCastIntent = new Intent(action);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell requests apart only by these copied extras, such as FROM_URI and TO_PATH.
        broadCastIntent.putExtras(request.getExtras());
        return broadCastIntent;
    }

    /**
     * Handle a download request
     * <p/>
     * Delivers DOWNLOADING, then PROGRESS as bytes arrive, then DOWNLOADED, ERROR with
     * EXTRA_ERROR_MESSAGE, or CANCELLED. No partial file is left behind.
     *
     * @param intent intent
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Without extras there is no URI or path to work with, so nothing is broadcast.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File toFile = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Bytes go to a part file first, so a failed download leaves TO_PATH as it was
        File partFile = new File(toFile.getPath()+".part");
        // DOWNLOADING is sent even when the existing file is then kept. A receiver always sees
        // DOWNLOADING before the final broadcast.
        broadcastManager.sendBroadcast(createBroadcast(intent, BROADCAST_DOWNLOADING));

        // Keep an existing file unless asked to overwrite it
        if (toFile.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcastManager.sendBroadcast(createBroadcast(intent, BROADCAST_DOWNLOADED));
            return;
        }

        String result = BROADCAST_DOWNLOADED;
        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept!=null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request and waits for the headers. The Accept header must
            // therefore be set before this call.
            int responseCode = connection.getResponseCode();
            String mimeType = connection.getContentType();
            if (mimeType!=null) {
                // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes
                // "audio/mpeg".
                mimeType = mimeType.split(";")[0].trim().toLowerCase();
            }
            // contains compares exact strings, so listed types must be lowercase without
            // parameters to ever match.
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Any status outside 200–299 that reaches this point is reported as an error, and no
            // body is read.
            if (responseCode < 200 || responseCode >= 300) {
                result = BROADCAST_ERROR;
                errorMessage = "HTTP " + responseCode + " " + fromUri;
            } else if (unacceptableTypes!=null && unacceptableTypes.contains(mimeType)) {
                result = BROADCAST_ERROR;
                errorMessage = "Unacceptable type " + mimeType + " " + fromUri;
            } else {
                // This is -1 when the server sends no length. Then doneBytes never equals it, and
                // progress is only sent on the timer.
                long totalBytes = connection.getContentLengthLong();
                long doneBytes = 0;
                // Starting at 0 makes the first chunk always send a progress broadcast.
                long lastProgressMillis = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // The flag is only checked after a read returns, so a read that blocks
                        // delays cancellation. The chunk just read is thrown away.
                        if (cancelled) {
                            result = BROADCAST_CANCELLED;
                            break;
                        }
                        out.write(buffer, 0, count);
                        doneBytes += count;
                        long nowMillis = System.currentTimeMillis();
                        // For example, a 1000-byte body read in two 500-byte chunks within 250 ms
                        // sends progress for the first chunk, because of the timer, and for the
                        // second, because it completes the total.
                        if (nowMillis-lastProgressMillis >= PROGRESS_INTERVAL_MILLISECS || doneBytes == totalBytes) {
                            lastProgressMillis = nowMillis;
                            Intent progressIntent = createBroadcast(intent, BROADCAST_PROGRESS);
                            progressIntent.putExtra(EXTRA_PROGRESS_BYTES, doneBytes);
                            progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                            broadcastManager.sendBroadcast(progressIntent);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // Rename happens only on success, so TO_PATH never holds a partial body. A failed
                // rename turns the result into ERROR.
                if (BROADCAST_DOWNLOADED.equals(result) && !partFile.renameTo(toFile)) {
                    result = BROADCAST_ERROR;
                    errorMessage = "Unable to write " + toFile.getPath();
                }
            }
        } catch (IOException exc) {
            exc.printStackTrace();
            result = BROADCAST_ERROR;
            // This covers a bad URI, a connection failure and a read or write failure alike. The
            // part file is cleaned up below.
            errorMessage = exc.toString();
        } finally {
            if (connection!=null) {
                connection.disconnect();
            }
        }

        // Leave no partial file
        partFile.delete();
        Intent broadCastIntent = createBroadcast(intent, result);
        if (errorMessage!=null) {
            broadCastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        broadcastManager.sendBroadcast(broadCastIntent);
    }
}

/*
 * Requests arrive as start intents on the main thread. Each is recorded in activeUris and queued
 * to a single-thread executor, so downloads run one after another in request order. The worker
 * runs download, which reports by local broadcast, then posts back to the main thread to drop the
 * URI from activeUris, forget its cancel time once no request for it remains, and stop the service
 * when nothing is left. Cancelling works through shared state: onStartCommand writes cancelTimes
 * on the main thread, and the worker reads it before each read of the stream.
 */
package com.mivorio.dev391844.app598321;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on a worker thread, through a
 * ".part" file that is renamed when complete. Each step goes out as a local broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carrying the request's extras. The action
 * CANCEL stops the downloads of FROM_URI requested before its TIMESTAMP, even while one runs.
 */
public class FileDownloader extends Service {
    /**
     * Prefix of the name of every extra read from a request or added to a broadcast, e.g. EXTRA +
     * "FROM_URI".
     */
    private static final String EXTRA = "com.mivorio.dev391844.app598321.extra.";
    private static final String BROADCAST = "com.mivorio.dev391844.app598321.FileDownloader.broadcast.";

    /**
     * One worker thread, so a second request waits until the download before it returns.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Source URIs of the downloads not yet finished, touched on the main thread only. */
    private final ArrayList<String> activeUris = new ArrayList<String>();
    /** Time of the last CANCEL of each active source URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound: null refuses any binding.
        return null;
    }

    /**
     * A CANCEL for a URI with no download here is answered with CANCELLED at once.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if ("com.mivorio.dev391844.app598321.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                if (activeUris.contains(fromUri)) {
                    // Without TIMESTAMP the cancel time is Long.MAX_VALUE, which is at least any
                    // request time, so every queued and running download of the URI stops.
                    cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
                } else {
                    send(broadcast("CANCELLED", intent));
                }
            } else if (fromUri != null) {
                // Added on the main thread before queuing, so a CANCEL that arrives while the
                // request still waits in the queue finds it.
                activeUris.add(fromUri);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        download(intent);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // remove drops one occurrence only; if the same URI was requested
                                // twice, the other request still needs its cancel time, so that is
                                // kept until none is left.
                                activeUris.remove(fromUri);
                                if (!activeUris.contains(fromUri)) {
                                    cancelTimes.remove(fromUri);
                                }
                                if (activeUris.isEmpty()) {
                                    stopSelf();
                                }
                            }
                        });
                    }
                });
            }
        }
        // Also reached for a null intent, an intent without FROM_URI, or a CANCEL with nothing
        // running, so the service does not stay started while idle.
        if (activeUris.isEmpty()) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the worker and drops queued downloads that have not started.
        executor.shutdownNow();
        super.onDestroy();
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a request with TIMESTAMP 1000 is stopped by a CANCEL with TIMESTAMP 1500, but a
        // later request with TIMESTAMP 2000 is not. With no entry the download goes on.
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * Without OVERWRITE an existing file is taken as the download. A response other than 200, or of
     * a type in UNACCEPTABLE_MIME_TYPES, is an error. PROGRESS goes out at most twice a second, and
     * once at the end.
     */
    private void download(Intent job) {
        String fromUri = job.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = job.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File target = new File(job.getStringExtra(EXTRA + "TO_PATH"));
        // Data goes to the .part file, so an interrupted download leaves no file at TO_PATH for
        // the exists() check to take as done.
        File part = new File(target.getPath() + ".part");
        if (!job.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            send(broadcast("DOWNLOADED", job));
            return;
        }
        HttpURLConnection connection = null;
        try {
            send(broadcast("DOWNLOADING", job));
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = job.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(job, getString(R.string.download_http_error, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = job.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(job, getString(R.string.download_unacceptable_type, type));
                return;
            }
            // -1 when the server sends no length; TOTAL_BYTES then carries -1.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk report at once, since uptime is normally well
            // past 500 ms.
            long lastReport = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check comes before each read, so a cancel takes effect within one 8
                // KiB buffer; reaching the end of the stream leaves cancelled false.
                while (!(cancelled = isCancelled(fromUri, timestamp)) && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (SystemClock.uptimeMillis() - lastReport >= 500) {
                        lastReport = SystemClock.uptimeMillis();
                        send(broadcast("PROGRESS", job).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            if (cancelled) {
                part.delete();
                send(broadcast("CANCELLED", job));
                return;
            }
            // This last PROGRESS is sent even if the throttled one went out under 500 ms ago, so
            // listeners see the full byte count.
            send(broadcast("PROGRESS", job).putExtra(EXTRA + "PROGRESS_BYTES", done)
                    .putExtra(EXTRA + "TOTAL_BYTES", total));
            // renameTo returns false instead of throwing; turning that into an IOException sends
            // it to the catch that removes the .part file and sends ERROR.
            if (!part.renameTo(target)) {
                throw new IOException(getString(R.string.unable_to_write_file, target.getPath()));
            }
            send(broadcast("DOWNLOADED", job));
        } catch (IOException e) {
            part.delete();
            // Some IOExceptions carry no message; toString then gives at least the exception
            // class.
            sendError(job, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcast(String name, Intent job) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so a receiver can tell which download a broadcast
        // is about by FROM_URI, TIMESTAMP or TO_PATH.
        intent.putExtras(job);
        return intent;
    }

    private void sendError(Intent job, String message) {
        send(broadcast("ERROR", job).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

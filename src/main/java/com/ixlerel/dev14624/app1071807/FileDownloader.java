/*
 * Downloads files one request at a time on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the request's own extras. onHandleIntent reads the URI,
 * target path and options, and downloadFile holds a Wi-Fi lock around Downloader.download. A
 * ProgressCallback broadcasts progress and carries cancellation. Cancel intents are checked in
 * onStartCommand on the main thread before they are queued: one that matches the running download
 * sets the shared volatile cancelled flags and stops the service, while any other is remembered in
 * queuedCancels so that download is skipped when its turn comes.
 */
package com.ixlerel.dev14624.app1071807;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate; every broadcast from the service and from the callback goes through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced at each download start; volatile because main-thread cancels and onDestroy set its
     * flag while the worker thread uses it.
     */
    volatile ProgressCallback progressListener;

    /**
     * URI and timestamp of the download most recently started by onHandleIntent, which
     * onStartCommand compares against incoming cancels.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * URIs whose download should be skipped; synchronized because the main thread adds to it and
     * the worker thread removes from it.
     */
    private final Set<String> queuedCancels = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Zero on either side counts as unknown and passes; otherwise a cancel stamped 100
                // will not stop a running request stamped 200.
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean timeTest = true;
                if (timestamp != 0 && this.timestamp != 0)
                    timeTest = timestamp >= this.timestamp;
                // A cancel without a URI stops whatever is running, and an empty URI matches
                // nothing and is dropped.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timeTest)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // broadcast cancelled
                    sendCancelled(this.fromUri, intent);
                    // The cancel intent still goes through super below, so it also reaches the
                    // work queue.
                    stopSelf();
                } else if (fromUri.length() > 0) {
                    // The download is still queued: it is skipped when its turn comes.
                    queuedCancels.add(fromUri);
                }
            }
        }
        // Every intent, cancels included, is queued in arrival order behind earlier downloads.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The worker thread may still be inside Downloader.download, so the callback's flag is set
        // as well.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has had its turn.
            queuedCancels.remove(intent.getStringExtra(EXTRA_FROM_URI));
            return;
        }
        // The set holds one entry per URI however many cancels arrived, so only the first matching
        // request dequeued is skipped.
        if (queuedCancels.remove(intent.getStringExtra(EXTRA_FROM_URI))) {
            sendCancelled(intent.getStringExtra(EXTRA_FROM_URI), intent);
            return;
        }
        // Stored before downloading so cancels arriving from now on can be matched to this
        // request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptContentType = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeType = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // If the request does not say, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        File downloaded = null;
        if (fromUri != null && toPath != null) {
            // A null result after an IOException sends no second broadcast here, because
            // downloadFile has already sent the error.
            downloaded = downloadFile(fromUri, toPath, acceptContentType, unacceptableMimeType, overwrite, intent);

            // broadcast result
            if (cancelled)
                sendCancelled(fromUri, intent);
            else if (downloaded != null)
                sendDownloaded(fromUri, downloaded.getAbsolutePath(), intent);

        } else {
            // broadcast error
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Returns the target file when the download finishes, or at once if the file exists and
     * overwrite is false. Returns null after broadcasting an IOException, and throws out of
     * onHandleIntent if no filename can be found.
     */
    private File downloadFile(String fromUri, String toPath, String acceptContentType, Collection<String> unacceptableMimeType, boolean overwrite, Intent triggerIntent) {
        // validate
        if (fromUri == null || toPath == null) return null;

        // make sure the target path includes a filename
        File path = new File(toPath);
        // A directory target gets a name guessed from the URI, so a URI ending in song.mp3 is
        // saved as dir/song.mp3.
        if (path.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                path = new File(path, filename);
            }
        }

        // don't download if already there
        if (!overwrite && path.exists()) {
            // No downloading broadcast is sent here; onHandleIntent reports the existing file as
            // downloaded unless a cancel was flagged.
            return path;
        }

        File downloaded = null;

        WifiManager.WifiLock wifiLock = null;

        try {
            // WiFi-Lock
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally undoes this acquire.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String fileName = path.getAbsolutePath();

            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(BROADCAST_DOWNLOADING);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Trigger extras come first, so the resolved absolute path replaces the request's
            // EXTRA_TO_PATH.
            if (triggerIntent != null)
                downloadingIntent.putExtras(triggerIntent.getExtras());
            downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadingIntent.putExtra(EXTRA_TO_PATH, fileName);
            broadcastManager.sendBroadcast(downloadingIntent);

            // A new callback for each download, so later cancels reach the current one; the
            // trigger intent is copied.
            progressListener = new ProgressCallback(fromUri, new Intent(triggerIntent));
            Downloader.download(fromUri, path, acceptContentType, unacceptableMimeType, progressListener);
            // Reached only when download returns normally; an IOException leaves this null.
            downloaded = path;

        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), triggerIntent);

        } finally {
            // isHeld guards against the case where acquire failed or was never reached.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return downloaded;
    }

    /**
     * Like the other senders, it copies the trigger extras first and then writes its own keys over
     * them, so receivers can still recognise their request.
     */
    private void sendDownloaded(String fromUri, String toPath, Intent triggerIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (triggerIntent != null)
            intent.putExtras(triggerIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * The message may be null when the IOException carried none.
     */
    private void sendError(String fromUri, String errorMessage, Intent triggerIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (triggerIntent != null)
            intent.putExtras(triggerIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);

    }

    private void sendCancelled(String fromUri, Intent triggerIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (triggerIntent != null)
            intent.putExtras(triggerIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The only action that is checked; any other intent is handled as a download request.
     */
    public static final String ACTION_CANCEL = "com.ixlerel.dev14624.app1071807.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.ixlerel.dev14624.app1071807.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.ixlerel.dev14624.app1071807.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev14624.app1071807.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.ixlerel.dev14624.app1071807.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.ixlerel.dev14624.app1071807.FileDownloader.broadcast.CANCELLED";

    /**
     * These keys are read from request intents and written into the broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.ixlerel.dev14624.app1071807.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ixlerel.dev14624.app1071807.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.ixlerel.dev14624.app1071807.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.ixlerel.dev14624.app1071807.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev14624.app1071807.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev14624.app1071807.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev14624.app1071807.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev14624.app1071807.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev14624.app1071807.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Has its own cancelled flag, separate from the service's, set by main-thread cancels and by
     * onDestroy.
     */
    final class ProgressCallback implements Downloader.Callback {
        private String fromUri;
        private Intent triggerIntent;
        private long totalBytes;

        volatile boolean cancelled;

        ProgressCallback(String fromUri, Intent extraIntent) {
            this.fromUri = fromUri;
            this.triggerIntent = extraIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * For 100 MiB (104857600 bytes), 5% is 5242880, so the buffer is 5 MiB. For 10 MiB, 524288
         * is raised to 2097152. If no total was set, the size stays at 2 MiB.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int) (totalBytes * 0.05d), 2097152);
        }

        /**
         * Broadcasts only while not cancelled and returns the flag, so it returns true once a
         * cancel has arrived.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(FileDownloader.BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (triggerIntent != null)
                    intent.putExtras(triggerIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }

            return cancelled;
        }

    }

}

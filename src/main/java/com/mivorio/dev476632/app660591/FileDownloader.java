/*
 * Downloads URLs to files one at a time on the IntentService worker thread, and reports each stage
 * as a local broadcast: downloading, progress, done, cancelled or error. Each broadcast carries
 * the request intent's extras. Download requests wait in the worker's queue, but cancel requests
 * are acted on at once in onStartCommand on the main thread. There they set the cancelled flags
 * that the worker and the progress listener read. The current URI and timestamp are shared between
 * the two threads so that a cancel can be matched to the running download. A Wi-Fi lock is held
 * during each transfer, and the HTTP work goes to HttpDownloader, which calls back into the nested
 * listener.
 */
package com.mivorio.dev476632.app660591;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads a file and reports its progress through local broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * These fields are written by the worker thread in onHandleIntent and read by the main thread
     * in onStartCommand, so they are volatile to make each thread see the other's latest value.
     */
    private volatile String downloadUri;
    private volatile long lastTimestamp;
    /**
     * Set by a matching cancel request or by onDestroy; the worker checks it after downloadFile
     * returns and sends CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled = false;

    /**
     * Replaced for each download in downloadFile and null until the first one starts;
     * onStartCommand and onDestroy reach through it to the transfer in flight.
     */
    DownloadProgressListener progressListener;

    /**
     * Obtained in onCreate, which the system runs before any start command, so every broadcast
     * method can rely on it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread for each startService call, before the intent is queued; cancels are
     * handled here because a queued cancel would only run after the download it targets had
     * finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if this is a cancellation request.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev476632.app660591.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app660591.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.mivorio.dev476632.app660591.extra.TIMESTAMP", 0);

                // A cancellation request that is older than the current download is ignored.
                boolean timestampMatches = true;
                // A zero timestamp on either side counts as a match. Example: with the running
                // download stamped 200, a cancel stamped 150 is ignored, while one stamped 200,
                // 250 or 0 passes.
                if (timestamp != 0 && lastTimestamp != 0 && timestamp < lastTimestamp) {
                    timestampMatches = false;
                }

                // A null URI cancels whatever is running; otherwise the URI must be non-empty,
                // equal the current download's URI and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUri) && timestampMatches)) {
                    cancelled = true;
                    if (progressListener != null) {
                        // The listener's own flag stops its progress broadcasts at once and
                        // becomes the true value onProgress hands back to the downloader.
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(downloadUri, intent);
                    stopSelf();
                }
            }
        }

        // The cancel intent is still queued; onHandleIntent skips it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks any running transfer as cancelled so that progress reports stop once the service is
     * torn down.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, so only one download is in progress at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.mivorio.dev476632.app660591.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return; // handled in onStartCommand
        }
        downloadUri = intent.getStringExtra("com.mivorio.dev476632.app660591.extra.FROM_URI");
        // Remember the timestamp of the current download so that cancellation requests
        // for older downloads can be told apart in onStartCommand.
        lastTimestamp = intent.getLongExtra("com.mivorio.dev476632.app660591.extra.TIMESTAMP", 0);

        final String toPath = intent.getStringExtra("com.mivorio.dev476632.app660591.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev476632.app660591.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev476632.app660591.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the OVERWRITE extra, an existing file is replaced.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev476632.app660591.extra.OVERWRITE", true);

        // A missing source or target gives an ERROR broadcast, whose URI may itself be null.
        if (downloadUri != null && toPath != null) {
            final File file = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Don't send any notifications if the download was cancelled.
            if (cancelled) {
                broadcastCancelled(downloadUri, intent);
                return;
            }

            // Given the check above, null here means downloadFile hit an I/O failure and already
            // broadcast ERROR.
            if (file != null) {
                broadcastDownloaded(downloadUri, file.getAbsolutePath(), intent);
            }
        } else {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Resolves the target file, then either returns an existing file untouched or downloads into
     * it under a Wi-Fi lock; returns the file, or null after an I/O failure that it reports.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File destinationFile = new File(toPath);
        if (destinationFile.isDirectory()) {
            // No filename was given; guess one from the path.
            final String contentDisposition = null;
            final String mimeType = null;
            // With no Content-Disposition header or MIME type, the name comes from the URL alone.
            final String filename = URLUtil.guessFileName(fromUri, contentDisposition, mimeType);
            if (filename == null) {
                // This is not an IOException, so it escapes the catch below and no ERROR broadcast
                // is sent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destinationFile = new File(destinationFile, filename);
        }

        // With overwrite off, an existing file is returned with no network work and no DOWNLOADING
        // broadcast, and the caller still reports it as DOWNLOADED.
        if (!overwrite && destinationFile.exists()) {
            return destinationFile;
        }

        // Hold a WifiLock for as long as the download takes.
        final WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in the finally block frees the
                // lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // Log and continue without the lock.
                    e.printStackTrace();
                }
            }

            broadcastDownloading(fromUri, destinationFile.getAbsolutePath(), originalIntent);

            // Download from the source, reporting progress through the listener.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            final DownloadProgressListener listener = progressListener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            final HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, 30000, 60000);
            // With no connection nothing is fetched, yet the file is still returned and later
            // reported as DOWNLOADED.
            if (connection != null) {
                if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    // FileNotFoundException is an IOException, so this lands in the catch below
                    // and reaches listeners as an ERROR with this message.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.downloadToFile(connection, destinationFile, listener);
            }

            return destinationFile;
        } catch (IOException e) {
            e.printStackTrace();

            // Broadcast an error notice.
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Released only if held, since acquire may have failed above.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    final class DownloadProgressListener implements HttpDownloader.DownloadCallback {
        private String fromUri;
        boolean cancelled;
        private long totalBytes;
        private Intent requestIntent;

        DownloadProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        /**
         * Until this is called, totalBytes stays 0, so progress reports a total of 0 and the
         * buffer uses its minimum.
         */
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            if (!cancelled) {
                broadcastDownloadProgress(fromUri, bytesRead, totalBytes, requestIntent);
            }
            return cancelled;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, at least 2 MiB. Example: 100 MiB gives 5 MiB, while 10
            // MiB gives 512 KiB, so 2 MiB is used. The int cast caps huge totals at
            // Integer.MAX_VALUE.
            final double bufferSize = totalBytes * 0.05;
            return Math.max((int)bufferSize, 2 * 1024 * 1024);
        }
    }
    //region Broadcast methods
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev476632.app660591.FileDownloader.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Store the original extras so that the callback can assess what triggered the download.
        if (originalIntent != null) {
            // Request extras go in first, so FROM_URI and TO_PATH put afterwards replace any
            // same-named keys; the other broadcast methods follow the same order.
            i.putExtras(originalIntent.getExtras());
        }

        i.putExtra("com.mivorio.dev476632.app660591.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev476632.app660591.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev476632.app660591.FileDownloader.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Store the original extras so that the callback can assess what triggered the download.
        if (originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        }

        i.putExtra("com.mivorio.dev476632.app660591.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The message can be null when the caught exception has none.
     */
    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev476632.app660591.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Store the original extras so that the callback can assess what triggered the download.
        if (originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        }

        i.putExtra("com.mivorio.dev476632.app660591.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev476632.app660591.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev476632.app660591.FileDownloader.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Store the original extras so that the callback can assess what triggered the download.
        if (originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        }

        i.putExtra("com.mivorio.dev476632.app660591.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev476632.app660591.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastDownloadProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        // Sent for each onProgress call made before a cancel, with the bytes read so far and the
        // expected total.
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev476632.app660591.FileDownloader.broadcast.PROGRESS");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Store the original extras so that the callback can assess what triggered the download.
        if (originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        }

        i.putExtra("com.mivorio.dev476632.app660591.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev476632.app660591.extra.PROGRESS_BYTES", progressBytes);
        i.putExtra("com.mivorio.dev476632.app660591.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(i);
    }
    //endregion
}

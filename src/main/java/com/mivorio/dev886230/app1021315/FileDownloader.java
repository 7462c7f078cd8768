/*
 * Downloads one URI to a file for each queued intent on the IntentService worker thread, and
 * reports each stage as a local broadcast: DOWNLOADING, then PROGRESS, then DOWNLOADED, CANCELLED
 * or ERROR. onStartCommand runs on the main thread before an intent is queued, so a CANCEL intent
 * can set the shared volatile cancelled flags while a download is running. The worker reads those
 * flags through DownloadProgressListener, whose onProgress hands the flag back to DownloadUtils.
 * Every broadcast carries a copy of the request's extras, so receivers can tell which request it
 * belongs to.
 */
package com.mivorio.dev886230.app1021315;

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

public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    /**
     * Identify the running download so onStartCommand can match cancel requests against it; they
     * are written on the worker thread and read on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching CANCEL or by onDestroy, and cleared at the start of each download.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download; onStartCommand and onDestroy push a cancel into it, because the
     * transfer only checks the listener's own flag.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any transfer still running on the worker as cancelled when the service is
        // destroyed.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev886230.app1021315.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev886230.app1021315.extra.TIMESTAMP", 0);
                // a cancel request older than the current download is ignored
                boolean current = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running, an empty URI never matches, and any
                // other URI must equal the current one and not be older; with a current timestamp
                // of 500, a cancel stamped 400 is ignored, while one stamped 500 or 0 cancels.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && current)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                }
            }
        }

        // The cancel intent is still queued, and onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; the worker reports CANCELLED for the download.
        if ("com.mivorio.dev886230.app1021315.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // A cancel handled before this point, such as a null-URI cancel sent while this intent
        // waited in the queue, is discarded here.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev886230.app1021315.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev886230.app1021315.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev886230.app1021315.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            // fromUri may be null in this error broadcast.
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancel wins: even if downloadFile returned a file, a set flag yields CANCELLED rather
        // than DOWNLOADED. A null result without a cancel means downloadFile has already sent
        // ERROR.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
        }
        else if (result != null) {
            sendDownloadedBroadcast(fromUri, result.getAbsolutePath(), intent);
        }
    }

    /**
     * Each broadcast helper starts from the request's extras and then puts FROM_URI and its status
     * keys, so these values replace any copied ones with the same key.
     */
    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent intent) {
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev886230.app1021315.FileDownloader.broadcast.DOWNLOADING");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) bcast.putExtras(intent.getExtras());
        bcast.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", fromUri);
        bcast.putExtra("com.mivorio.dev886230.app1021315.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(bcast);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent intent) {
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev886230.app1021315.FileDownloader.broadcast.DOWNLOADED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) bcast.putExtras(intent.getExtras());
        bcast.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", fromUri);
        bcast.putExtra("com.mivorio.dev886230.app1021315.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(bcast);
    }

    private void sendCancelledBroadcast(String fromUri, Intent intent) {
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev886230.app1021315.FileDownloader.broadcast.CANCELLED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) bcast.putExtras(intent.getExtras());
        bcast.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(bcast);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent intent) {
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev886230.app1021315.FileDownloader.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) bcast.putExtras(intent.getExtras());
        bcast.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", fromUri);
        bcast.putExtra("com.mivorio.dev886230.app1021315.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(bcast);
    }

    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev886230.app1021315.FileDownloader.broadcast.PROGRESS");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) bcast.putExtras(intent.getExtras());
        bcast.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", fromUri);
        bcast.putExtra("com.mivorio.dev886230.app1021315.extra.PROGRESS_BYTES", progressBytes);
        bcast.putExtra("com.mivorio.dev886230.app1021315.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Resolves the target file and returns it at once, without a DOWNLOADING broadcast, when
     * overwriting is off and it already exists; onHandleIntent then reports it as DOWNLOADED.
     * Otherwise it downloads under a Wi-Fi lock and returns the file, or returns null after an
     * ERROR broadcast on IOException.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) return null;
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        if (!overwrite && toFile.exists()) return toFile;
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so a single release undoes the acquire.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }
            String toPathAbs = toFile.getAbsolutePath();
            sendDownloadingBroadcast(fromUri, toPathAbs, intent);
            // The listener gets its own copy of the request intent for its progress broadcasts.
            progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
            // A cancel that came before the listener existed carries over to it.
            progressListener.cancelled = cancelled;
            DownloadUtils.downloadFile(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            sendErrorBroadcast(fromUri, ex.getMessage(), intent);
            return null;
        }
        finally {
            // Runs on every exit path, including the IOException path; isHeld covers the case
            // where the acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }


    /**
     * Relays DownloadUtils progress as PROGRESS broadcasts while its cancelled flag is clear, and
     * returns that flag on each callback.
     */
    private final class DownloadProgressListener implements DownloadUtils.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent intent;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        // report progress every 5% of the total, but at least every 2 MB
        @Override
        public final int getProgressInterval() {
            // Five percent of the total, but never below 2 MB: 100 MB gives 5 MB, 20 MB gives 1 MB
            // and is raised to 2 MB, and an unknown total of 0 gives 2 MB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress is broadcast, and true is returned to
            // DownloadUtils.
            if (!cancelled) {
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}

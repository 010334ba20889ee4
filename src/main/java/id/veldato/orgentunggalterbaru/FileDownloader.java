/*
 * Downloads one URL to one file per start intent, on the IntentService's single worker thread, and
 * reports each stage as a local broadcast that carries the start intent's extras. A CANCEL start
 * is recorded in onStartCommand, on the main thread before it is queued, so a running download
 * sees it between chunks; onHandleIntent then drops the CANCEL intent itself. The cancel-time map
 * is the only state the two threads share.
 */
package id.veldato.orgentunggalterbaru;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, broadcasting DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR with the extras it was started with. CANCEL is
 * handled in onStartCommand, so it reaches a download that is queued or running.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "id.veldato.orgentunggalterbaru.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    /** The time of the last CANCEL by URL: it stops downloads of that URL asked for before it. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A start with no TIMESTAMP extra counts as 0 in isCancelled, so any recorded cancel
            // of its URL stops it; a CANCEL without TIMESTAMP takes the current time and so stops
            // every download of that URL asked for up to now.
            cancelTimes.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"),
                    intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // Passing CANCEL to super queues it as well; onHandleIntent returns on it at once.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        // Checked before connecting, so a download cancelled while it waited in the queue sends no
        // request.
        if (isCancelled(intent, url)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 200 and 206 give 2 and pass, while 304
            // gives 3 and 404 gives 4, and both end in an ERROR broadcast.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off before matching, so "text/html; charset=utf-8" is compared as
            // "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable type " + type + " for " + url);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            broadcast(intent, "DOWNLOADING");
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                long bytes = 0;
                // read returns -1 at the end of the stream, which ends the loop; each pass sends
                // one PROGRESS with the running count, so a 40000-byte body gives at least three,
                // the last carrying 40000.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(intent, url)) {
                        // The stream is closed before the delete so no open stream is left on the
                        // partial file; the enclosing try closes it again on return.
                        out.close();
                        file.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    broadcast(new Intent(intent).putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes)
                            .putExtra(PREFIX + "extra.TOTAL_BYTES", total), "PROGRESS");
                }
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // A failed download leaves no partial file, and String.valueOf turns a null message
            // into the text "null".
            file.delete();
            broadcast(new Intent(intent).putExtra(PREFIX + "extra.ERROR_MESSAGE", String.valueOf(e.getMessage())), "ERROR");
        } finally {
            // This runs on every exit, including the cancel return inside the loop.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent intent, String url) {
        Long cancelled = cancelTimes.get(url);
        return cancelled != null && cancelled >= intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
    }

    /** Sends the start intent's extras under the broadcast's name. */
    private void broadcast(Intent extras, String name) {
        // The extras are copied so receivers get FROM_URI and TO_PATH and can tell downloads
        // apart.
        Intent intent = new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

/*
 * Runs an Android service, both bound and started, that owns the audio cache map for one current
 * cache file and turns the local broadcasts of the downloader, loader, saver and updater services
 * into its own AudioCache broadcasts. Callers use the AudioCacheManager methods or start commands.
 * Downloads go out to FileDownloader, and their results come back through FileDownloaderReceiver,
 * which updates item states and the pending set. Saving and loading are kept in order through
 * savingFileName, loadingFileName and queuedFileName, so a load asked for during a save starts
 * only when that save's result arrives. A counter of started downloads keeps the service in the
 * foreground; when it falls to zero, the map is saved if lastChangeTime is newer than lastSaveTime
 * and the notification is removed.
 */
package id.veldato.orgentunggalterbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
    implements AudioCacheManager
{
    /**
     * Capacity passed to every AudioCacheMap this service creates, in the field initializer, in
     * onCreate and in switchCurrentFile.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Registry of maps by cache file name. It is static, so it outlives any one service instance,
     * and it is created on the first put. It is a ConcurrentHashMap, which rejects null keys and
     * values, so putCacheMap filters out empty names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;
    /**
     * Time in milliseconds of the last SAVED result for the save being awaited; hasChanges
     * compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped whenever an item status changes or a loaded or merged map is adopted, so a later
     * saveIfChanged knows there is unsaved work.
     */
    private long lastChangeTime;
    /**
     * Name of the file the current map belongs to, empty until a file is chosen. Download and
     * cancel intents carry it, so results can be matched back to this map.
     */
    private String currentFileName = "";
    /**
     * URLs whose downloads this service started or saw begin. It is set to null whenever its last
     * entry is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the save in flight, or empty. While it is non-empty, loadFile queues instead of
     * loading, and startSave refuses a second save of the same name.
     */
    private String savingFileName;
    /**
     * Name of the plain load in flight, or empty. Loader results for other names are ignored, and
     * loadFile does not start the same name twice.
     */
    private String loadingFileName;
    /**
     * Holds at most one load waiting for the running save to end; a later request overwrites an
     * earlier one.
     */
    private String queuedFileName = "";

    /**
     * Optional listener set through setStatusListener; it gets each status change after the
     * STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheManager.StatusListener clientListener;
    /**
     * Used both to receive results from the worker services and to publish this service's own
     * events; onCreate sets it before any receiver is registered.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Number of open foreground downloads. Each showForegroundNotification call adds one and each
     * closing download result removes one. It is clamped at zero, and reaching zero saves changes
     * and leaves the foreground.
     */
    private int activeTaskCount;
    private NotificationManager notificationManager;
    /**
     * Created once and reused, so progress updates change the same builder that the foreground
     * notification came from.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Registers a map for a file name, or unregisters the name when the map is null. A null or
     * empty name is ignored, so calls made while there is no current file do nothing.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if(filename == null || filename.length() <= 0)
            return;
        if(sCacheMaps == null)
            sCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if(cacheMap != null)
            sCacheMaps.put(filename, cacheMap);
        else
            sCacheMaps.remove(filename);
    }

    /**
     * Handles AudioCacheLoader results of two kinds. A plain load is matched against
     * currentFileName and loadingFileName; a load flagged MERGE_AND_DELETE, which requestMerge
     * starts, is folded into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("id.veldato.orgentunggalterbaru.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.FILENAME");
                if(filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                        "id.veldato.orgentunggalterbaru.extra.MERGE_AND_DELETE", false);
                    // A merge load is handled whatever loadingFileName holds. It is reported as
                    // loaded only when mergeCache found a registered map and adopted it.
                    if(mergeAndDelete)
                    {
                        boolean doDelete = mergeCache(filename);
                        if(doDelete)
                        {
                            // Adopting a merged map counts as a change, so the next saveIfChanged
                            // writes the combined map under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if(filename.equals(currentFileName))
                    {
                        // Only a load for the file that is still current is adopted. A late result
                        // for a file switched away from is ignored, though it ends that load.
                        switchCurrentFile(filename, true);
                        // Clearing the queue here keeps a queued load of the same name from
                        // running again after a save ends.
                        if(filename.equals(queuedFileName)) queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFileName is cleared only after switchCurrentFile. If no map was
                        // registered for the name, switchCurrentFile calls loadFile, which still
                        // sees the same name loading and so starts no second load.
                        loadingFileName = "";
                    }
                    else if(filename.equals(loadingFileName))
                        loadingFileName = "";
                }
            }
            else if("id.veldato.orgentunggalterbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName))
                {
                    // A cancelled load is reported only when it is the load being awaited; the
                    // current map stays as it was.
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if("id.veldato.orgentunggalterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "id.veldato.orgentunggalterbaru.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is remembered in shared preferences, so
                // requestMerge never asks for that name again.
                if(mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else if(filename != null && filename.equals(loadingFileName))
                {
                    // A missing file for the awaited plain load is reported as the generic error,
                    // which carries no file name.
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if("id.veldato.orgentunggalterbaru.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "id.veldato.orgentunggalterbaru.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently; only the awaited plain load is
                // reported and cleared.
                if(!mergeAndDelete && filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save named in savingFileName. Each of the three
     * outcomes clears savingFileName before starting any queued load, because loadFile would queue
     * the name again while a save still looked active.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("id.veldato.orgentunggalterbaru.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName))
                {
                    // Only a successful save moves lastSaveTime. After a cancelled or failed save,
                    // hasChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("id.veldato.orgentunggalterbaru.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("id.veldato.orgentunggalterbaru.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0)
                    {
                        // Example: while "a" is being saved, loadFile("b") queued "b". This SAVED
                        // result clears savingFileName, loadFile("b") then starts the loader, and
                        // the queue is emptied.
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if("id.veldato.orgentunggalterbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName))
                {
                    // The cancellation is republished with the file name, and the waiting load
                    // still runs.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if("id.veldato.orgentunggalterbaru.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName))
                {
                    // A failed save is reported without a name, and the waiting load still runs.
                    broadcastError();
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which record downloads that belonged to a cache file
     * other than the current one. If the URL is still pending, the result also closes that
     * download's foreground count; otherwise it only republishes DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("id.veldato.orgentunggalterbaru.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String url = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.KEY");
                if(url != null && url.length() > 0)
                {
                    String path = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("id.veldato.orgentunggalterbaru.extra.AUTOPLAY",
                                                              false);
                    // The autoplay PendingIntent travels in the result's extras; one that was
                    // already cancelled is ignored.
                    if(autoplay)
                    {
                        PendingIntent pi = intent.getParcelableExtra(
                            "id.veldato.orgentunggalterbaru.extra.AUTOPLAY_INTENT");
                        if(pi != null)
                        {
                            try { pi.send(); }
                            catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // If FileDownloaderReceiver already closed this URL because the current map
                    // was busy with it, isPending is false here and the count is not reduced a
                    // second time.
                    if(isPending(url))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(url, path);

                        // The counter is clamped at zero. The last open download to close saves
                        // any changes and removes the foreground notification.
                        activeTaskCount--;
                        if(activeTaskCount <= 0)
                        {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(url, path);
                }
            }
            else if("id.veldato.orgentunggalterbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.KEY");
                if(url != null && url.length() > 0)
                {
                    // A cancelled update only closes the pending entry and the count; this
                    // receiver republishes nothing for it.
                    if(isPending(url))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeTaskCount--;
                        if(activeTaskCount <= 0)
                        {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("id.veldato.orgentunggalterbaru.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.KEY");
                if(url != null && url.length() > 0)
                {
                    // Same closing steps as CANCELLED; this receiver does not republish the error
                    // itself.
                    if(isPending(url))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeTaskCount--;
                        if(activeTaskCount <= 0)
                        {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result is taken when its AUDIO_CACHE_FILENAME equals
     * the current file, or when cacheMap.isBusy reports the URL, so a download started under
     * another file name can still update the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.AUDIO_CACHE_FILENAME");
            // A null or missing file name never counts as current.
            boolean forCurrentFile = filename != null && filename.equals(currentFileName);
            if("id.veldato.orgentunggalterbaru.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String url = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.FROM_URI");
                if(url != null && url.length() > 0
                    && (forCurrentFile || cacheMap.isBusy(url)))
                {
                    String path = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.TO_PATH");

                    cacheMap.setItemState(url, CacheItem.CacheState.DOWNLOADING);
                    // The URL may already be pending from downloadItem; the set keeps a single
                    // entry.
                    addPendingDownload(url);
                    Intent downloadingIntent = new Intent();
                    // Republished under the AudioCache action with the same URL and path extras.
                    downloadingIntent.setAction("id.veldato.orgentunggalterbaru.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("id.veldato.orgentunggalterbaru.extra.FROM_URI", url);
                    downloadingIntent.putExtra("id.veldato.orgentunggalterbaru.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }
            if("id.veldato.orgentunggalterbaru.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String url = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.FROM_URI");
                if(url != null && url.length() > 0)
                {
                    if(forCurrentFile || cacheMap.isBusy(url))
                    {
                        String path = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.TO_PATH");

                        // The flag is set true here, and deleteItem sets it back to false together
                        // with the state.
                        cacheMap.setItemFlag(url, true);
                        cacheMap.setItemState(url, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("id.veldato.orgentunggalterbaru.extra.AUTOPLAY",
                                                                  false);
                        // This is read before the URL is removed from pendingDownloads below. Read
                        // afterwards, isPending would always be false, and a download for another
                        // file would never release its count.
                        boolean doSubtract = forCurrentFile || isPending(url);
                        if(autoplay)
                        {
                            PendingIntent pi = intent.getParcelableExtra(
                                "id.veldato.orgentunggalterbaru.extra.AUTOPLAY_INTENT");
                            if(pi != null)
                            {
                                try { pi.send(); }
                                catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(url, path);
                        // Only downloads counted by this service reduce activeTaskCount; others
                        // just update state and broadcast.
                        if(doSubtract)
                        {
                            activeTaskCount--;
                            if(activeTaskCount <= 0)
                            {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above already handled the URL. A download for
                    // another file therefore updates the current map when the map is busy with it,
                    // and is also forwarded.
                    if(!forCurrentFile)
                    {
                        // the download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.TO_PATH");
                        // Forwarding needs a file name, a URL and a path; if any is missing, the
                        // result is not recorded for the other file.
                        if(filename != null && filename.length() > 0
                            && (url != null && url.length() > 0)
                            && (path != null && path.length() > 0))
                        {
                            Intent i = new Intent("id.veldato.orgentunggalterbaru.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                  null,
                                                  getApplicationContext(),
                                                  AudioCacheUpdater.class);
                            // All downloader extras are copied first, including any autoplay
                            // intent. The three puts after the copy then set the updater's keys,
                            // replacing any extras with the same names.
                            if(intent != null)
                                i.putExtras(intent.getExtras());
                            i.putExtra("id.veldato.orgentunggalterbaru.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("id.veldato.orgentunggalterbaru.extra.KEY", url);
                            i.putExtra("id.veldato.orgentunggalterbaru.extra.PATH", path);
                            // On Android O and later, ContextCompat uses startForegroundService,
                            // which requires the started service to call startForeground soon
                            // after; earlier versions use startService.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            else if("id.veldato.orgentunggalterbaru.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String url = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.FROM_URI");
                if(url != null && url.length() > 0
                    && (forCurrentFile || cacheMap.isBusy(url)))
                {
                    long bytes = intent.getLongExtra("id.veldato.orgentunggalterbaru.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("id.veldato.orgentunggalterbaru.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.TO_PATH");

                    // Only the last path segment is shown. For "dir/sub/track.mp3" the text is
                    // "track.mp3". A backslash is tried only when the path has no slash, and a
                    // path with neither is shown whole.
                    String shortened = "";
                    if(filePath != null)
                    {
                        int idx = filePath.lastIndexOf('/');
                        if(idx < 0)
                            idx = filePath.lastIndexOf('\\');
                        if(idx >= 0)
                            shortened = filePath.substring(idx+1);
                        else
                            shortened = filePath;
                    }
                    Notification n = getNotificationBuilder()
                        .setContentText(shortened)
                        .setProgress((int)total, (int)bytes, false)
                        .build();
                    // Posting under the id used by startForeground replaces the foreground
                    // notification's content instead of adding a second notification.
                    notificationManager.notify(R.id.audio_download_notification,
                                               n);
                }
            }
            else if("id.veldato.orgentunggalterbaru.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.FROM_URI");
                if(url != null && url.length() > 0
                    && (forCurrentFile || cacheMap.isBusy(url)))
                {
                    // A cancelled download releases its count only if it was for the current file
                    // or still pending; otherwise only its state changes.
                    cacheMap.setItemState(url, CacheItem.CacheState.CANCELLED);
                    if(forCurrentFile || isPending(url))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeTaskCount--;
                        if(activeTaskCount <= 0)
                        {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("id.veldato.orgentunggalterbaru.FileDownloader.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.FROM_URI");
                if(url != null && url.length() > 0
                    && (forCurrentFile || cacheMap.isBusy(url)))
                {
                    cacheMap.setItemState(url, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.ERROR_MESSAGE");
                    // A downloader message is sent in the FILE extra of the ERROR broadcast;
                    // without one, the generic error is sent.
                    if(message != null && message.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("id.veldato.orgentunggalterbaru.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("id.veldato.orgentunggalterbaru.extra.FILE", message);
                        broadcaster.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();

                    // The error is broadcast before the count is closed, so a save triggered by
                    // the last open download comes after the error event.
                    if(forCurrentFile || isPending(url))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeTaskCount--;
                        if(activeTaskCount <= 0)
                        {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns AudioCacheMap delete results into DELETED or ERROR broadcasts. It must stay above
     * cacheMap, because field initializers run in textual order and the map below is built with
     * this listener.
     */
    private AudioCacheMap.DeleteResultListener mapListener =
        new AudioCacheMap.DeleteResultListener() {
            @Override
            public final void onDeleteResult(String url, String filePath, boolean success)
            {
                if(success)
                    broadcastDeleted(url, filePath);
                else
                {
                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file,
                                                         filePath));
                }
            }
        };
    /**
     * Map used until a file is chosen; onCreate replaces it if it is null or the shared EMPTY
     * instance.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
    /**
     * Status listener attached to every map this service adopts. Along with broadcasting
     * STATUS_CHANGE with the state's enum name, it stamps lastChangeTime, and that stamp is what
     * makes saveIfChanged write the map.
     */
    private AudioCacheManager.StatusListener statusBroadcaster =
        new AudioCacheManager.StatusListener() {
            @Override public final void onStatusChanged(String filename, CacheItem.CacheState state)
            {
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("id.veldato.orgentunggalterbaru.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("id.veldato.orgentunggalterbaru.extra.STATUS", state.name());
                intent.putExtra("id.veldato.orgentunggalterbaru.extra.FILE", filename);
                broadcaster.sendBroadcast(intent);
                if(clientListener != null)
                    clientListener.onStatusChanged(filename, state);
            }
        };

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new LocalBinder built around this service instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The broadcaster must exist before the receivers below are registered and before any
        // broadcast helper runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
        NetworkChecker.context = getApplicationContext();

        notificationManager = (NotificationManager)
            getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // getNotificationBuilder passes to NotificationCompat.Builder. The channel has low
        // importance, is hidden on the lock screen, and has no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        // statusBroadcaster is initialized after cacheMap in field order, so the map is only
        // linked to it here.
        cacheMap.statusListener = statusBroadcaster;

        // Each receiver is registered only if not yet present; onDestroy unregisters and nulls
        // each one.
        if(downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("id.veldato.orgentunggalterbaru.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("id.veldato.orgentunggalterbaru.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("id.veldato.orgentunggalterbaru.FileDownloader.broadcast.PROGRESS");
            filter.addAction("id.veldato.orgentunggalterbaru.FileDownloader.broadcast.CANCELLED");
            filter.addAction("id.veldato.orgentunggalterbaru.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("id.veldato.orgentunggalterbaru.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("id.veldato.orgentunggalterbaru.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("id.veldato.orgentunggalterbaru.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Save and load markers start as null fields and are set to empty once their
                // receivers are registered.
                savingFileName = "";
            }
        }
        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("id.veldato.orgentunggalterbaru.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("id.veldato.orgentunggalterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("id.veldato.orgentunggalterbaru.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("id.veldato.orgentunggalterbaru.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("id.veldato.orgentunggalterbaru.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("id.veldato.orgentunggalterbaru.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("id.veldato.orgentunggalterbaru.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so no late worker result changes the map while it is being
        // released.
        if(downloaderReceiver != null)
        {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null)
        {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null)
        {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saving runs before cacheMap is nulled, since startSave needs the map. The listeners are
        // then detached, so a map left in the static registry no longer calls back into this
        // destroyed service.
        saveIfChanged();
        if(cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches start commands by action. START, SET_ITEM and unknown actions do nothing
        // beyond keeping the service started.
        final String action = intent.getAction();
        if("id.veldato.orgentunggalterbaru.AudioCache.action.START".equals(action))
        {
            // do nothing
        }
        else if("id.veldato.orgentunggalterbaru.AudioCache.action.SAVE_CACHE".equals(action))
        {
            String filename = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.FILENAME");
            // A missing file name falls back to the current file; if there is none, startSave
            // ignores the empty or null name.
            if(filename == null || filename.length() == 0)
            {
                if(currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("id.veldato.orgentunggalterbaru.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save runs only when a status change is newer than the last
            // successful save.
            if(!onlyIfChanged || hasChanges())
                saveFile(filename);
        }
        else if("id.veldato.orgentunggalterbaru.AudioCache.action.LOAD_CACHE".equals(action))
        {
            String filename = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.FILENAME");
            if(filename == null || filename.length() == 0)
            {
                if(currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            }
            // loadFile queues the name instead if a save is running.
            loadFile(filename);
        }
        else if("id.veldato.orgentunggalterbaru.AudioCache.action.SET_ITEM".equals(action))
        {
            // do nothing
        }
        else if("id.veldato.orgentunggalterbaru.AudioCache.action.DOWNLOAD".equals(action))
        {
            String url = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("id.veldato.orgentunggalterbaru.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("id.veldato.orgentunggalterbaru.extra.AUTOPLAY", false);
            PendingIntent pi =
                intent.getParcelableExtra("id.veldato.orgentunggalterbaru.extra.AUTOPLAY_INTENT");
            // The PendingIntent is added to the downloader intent only when present; the receivers
            // send it when a DOWNLOADED result carries it with AUTOPLAY set.
            downloadItem(url, overwrite, autoplay, pi);
        }
        else if("id.veldato.orgentunggalterbaru.AudioCache.action.DELETE".equals(action))
        {
            String url = intent.getStringExtra("id.veldato.orgentunggalterbaru.extra.FROM_URI");
            deleteItem(url);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start or bind.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    // AudioCacheManager interface
    @Override
    public final void setStatusListener(AudioCacheManager.StatusListener listener)
    {
        clientListener = listener;
    }

    @Override
    public final void setCurrentFile(String filename)
    {
        // A repeated name does nothing. Switching from a named file saves the old map under its
        // name and then switches without merging. Switching from no file merges the unnamed map:
        // for example, from "" into a registered map for "x", mergeFrom is called on x's map with
        // the old map.
        if(filename.length() <= 0)
            return;
        if(cacheMap != null)
        {
            if(filename.equals(currentFileName))
                return;
            else if(currentFileName != null && currentFileName.length() > 0)
            {
                // The old map is registered under its name before the save, so it stays reachable
                // after cacheMap moves on.
                putCacheMap(currentFileName, cacheMap);
                saveFile(currentFileName);
            }
            else
            {
                switchCurrentFile(filename, true);
                return;
            }
        }
        // Reached with merge off, either after saving the old map or when cacheMap is null.
        switchCurrentFile(filename, false);
    }

    @Override
    public final void setItemSize(String url, int size)
    {
        // The item setters delegate to the current map and do nothing once onDestroy has nulled
        // it.
        if(cacheMap != null)
            cacheMap.setItemSize(url, size);
    }

    @Override
    public final void setItemSizeAndState(String url, int size,
                                          CacheItem.CacheState state)
    {
        if(cacheMap != null)
            cacheMap.setItemSizeAndState(url, size, state);
    }

    @Override
    public final void setItemState(String url, CacheItem.CacheState state)
    {
        if(cacheMap != null)
            cacheMap.setItemState(url, state);
    }

    @Override
    public final void setItemFlag(String url, boolean value)
    {
        if(cacheMap != null)
            cacheMap.setItemFlag(url, value);
    }

    /**
     * A plain download: no overwrite, no autoplay and no PendingIntent.
     */
    @Override
    public final boolean downloadDefault(String url)
    { return downloadItem(url, false, false, null); }

    public final boolean downloadItem(String url, boolean overwrite, boolean autoplay,
                                      PendingIntent pi)
    {
        // An already pending URL returns at once. The foreground notification is shown, and
        // counted, only where a download is started.
        if(isPending(url))
            return true;
        // Returns false when the map is gone, the URL is empty, or the device is offline. True
        // means the URL was pending, was found on disk, or a download was started.
        if(cacheMap != null && url != null && url.length() > 0)
        {
            // A cached item whose file still exists is reported as already present. A cached item
            // whose file is missing falls through to a new download.
            if(!overwrite && cacheMap.isCached(url))
            {
                String filePath = cacheMap.getFilePath(url);
                if(new File(filePath).exists())
                {
                    cacheMap.setItemState(url, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(url, filePath);
                    return true;
                }
            }
            if(NetworkChecker.isOnline())
            {
                // The item is queued and pointed at a temporary path before the downloader starts,
                // so the TO_PATH sent below is that temporary path.
                cacheMap.setItemState(url, CacheItem.CacheState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();

                String tempFile = cacheMap.getTempFilePath(url);
                cacheMap.setFilePath(url, tempFile);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("id.veldato.orgentunggalterbaru.extra.FROM_URI", url);
                i.putExtra("id.veldato.orgentunggalterbaru.extra.TO_PATH", cacheMap.getFilePath(url));
                i.putExtra("id.veldato.orgentunggalterbaru.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("id.veldato.orgentunggalterbaru.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this name with currentFileName when the result
                // arrives, so a file switch in between routes the result to the updater.
                i.putExtra("id.veldato.orgentunggalterbaru.extra.AUDIO_CACHE_FILENAME", currentFileName);
                i.putExtra("id.veldato.orgentunggalterbaru.extra.TIMESTAMP", System.currentTimeMillis());
                if(pi != null)
                    i.putExtra("id.veldato.orgentunggalterbaru.extra.AUTOPLAY_INTENT", pi);
                i.putExtra("id.veldato.orgentunggalterbaru.extra.OVERWRITE", false);
                // HTML responses are listed as unacceptable, alongside the audio Accept header.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                i.putStringArrayListExtra("id.veldato.orgentunggalterbaru.extra.UNACCEPTABLE_MIME_TYPES",
                                          unacceptable);
                Notification n = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The notification is shown and counted before the downloader starts; a later
                // closing result for this URL releases the count.
                showForegroundNotification(n);
                startService(i);
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Asks AudioCacheLoader to load another cache file for merging, unless it is the current file
     * or was earlier marked not found in the "AudioCacheService" preferences. The result arrives
     * in AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
     */
    @Override
    public final void requestMerge(String filename)
    {
        if(filename.length() > 0)
        {
            boolean notFound = false;
            int len = filename != null ? filename.length() : 0;
            if(len > 0)
            {
                SharedPreferences sharedPrefs =
                    getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if(sharedPrefs != null)
                {
                    // Same key that markNotFound writes, for example "notfound_b" for the file
                    // "b".
                    String key = "notfound_" + String.valueOf(filename);
                    notFound = sharedPrefs.getBoolean(key, false);
                }
            }

            if(!notFound && !filename.equals(currentFileName))
            {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("id.veldato.orgentunggalterbaru.extra.FILENAME", filename);
                i.putExtra("id.veldato.orgentunggalterbaru.extra.MERGE_AND_DELETE", true);

                startService(i);
            }
        }
    }

    @Override
    public final void cancelDownload(String url)
    {
        // Only items in QUEUED or DOWNLOADING are cancelled. Their state and count change later,
        // when the downloader answers with CANCELLED.
        if(cacheMap != null && url != null && url.length() > 0)
        {
            CacheItem.CacheState state = cacheMap.getState(url);
            if(state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING)
            {
                Intent i = new Intent("id.veldato.orgentunggalterbaru.FileDownloader.action.CANCEL",
                                      null,
                                      getApplicationContext(),
                                      FileDownloader.class);
                i.putExtra("id.veldato.orgentunggalterbaru.extra.FROM_URI", url);
                i.putExtra("id.veldato.orgentunggalterbaru.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("id.veldato.orgentunggalterbaru.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(i);
            }
        }
    }

    @Override
    public final boolean deleteItem(String url)
    {
        // Returns true for any cached URL while online, even when no path is stored. Offline,
        // uncached or empty URLs return false. A file already gone from disk resets the item to
        // unflagged READY at once, without a DELETED broadcast.
        if(cacheMap != null && url != null && url.length() > 0)
        {
            if(NetworkChecker.isOnline())
            {
                if(cacheMap.isCached(url))
                {
                    String filePath = cacheMap.getFilePath(url);
                    if(filePath != null && filePath.length() > 0)
                    {
                        if(new File(filePath).exists())
                        {
                            // The file is deleted on a background task. On success, the flag is
                            // cleared and the state set to READY before DELETED is broadcast. On
                            // failure, the item stays as it was and an error naming the path is
                            // sent.
                            FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteComplete(boolean success)
                                    {
                                        if(success)
                                        {
                                            cacheMap.setItemFlag(url, false);
                                            cacheMap.setItemState(url, CacheItem.CacheState.READY);
                                            broadcastDeleted(url, filePath);
                                        }
                                        else
                                        {
                                            broadcastErrorMessage(url,
                                                                  getString(
                                                                      R.string.unable_to_delete_file,
                                                                      filePath));
                                        }
                                    }
                                }
                            );
                            task.execute(filePath);
                        }
                        else
                        {
                            cacheMap.setItemFlag(url, false);
                            cacheMap.setItemState(url, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final String getCacheDirectory()
    {
        // The getters return empty values once onDestroy has nulled cacheMap.
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    @Override
    public final boolean isCached(String url)
    {
        return cacheMap != null ? cacheMap.isCached(url) : false;
    }

    @Override
    public final boolean isBusy(String url)
    {
        return cacheMap != null ? cacheMap.isBusy(url) : false;
    }

    @Override
    public final CacheItem getItem(String url)
    {
        return cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty();
    }

    @Override
    public final String getFilePath(String url)
    {
        return cacheMap != null ? cacheMap.getFilePath(url) : "";
    }

    @Override
    public final String getFileUrl(String filePath)
    {
        return cacheMap != null ? cacheMap.getFileUrl(filePath) : "";
    }

    // non-interface methods
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Created on first use with the "audio_cache" channel made in onCreate. Because it is
        // ongoing and alerts only once, repeated progress updates stay silent.
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Persists a per-name flag with apply, which writes in the background; requestMerge reads the
     * same key. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename)
    {
        int len = filename != null ? filename.length() : 0;
        if(len <= 0)
            return;
        SharedPreferences sharedPrefs =
            context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(sharedPrefs != null)
        {
            String key = "notfound_" + String.valueOf(filename);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if(editor != null)
            {
                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns the registered map for a name, or null for an empty name or when nothing has been
     * registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        return filename != null && filename.length() > 0 && sCacheMaps != null
               ? sCacheMaps.get(filename) : null;
    }

    /**
     * Makes filename current. With no registered map, a fresh map is registered and a load is
     * started, and the old map is left unmerged. With a registered map, that map is adopted, and
     * when merge is set, mergeFrom is first called on it with the old map.
     */
    private void switchCurrentFile(String filename, boolean merge)
    {
        AudioCacheMap newMap = getCacheMap(filename);
        if(newMap == null)
        {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            cacheMap.statusListener = statusBroadcaster;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else
        {
            // Listeners are reattached because a registered map may have had them cleared by an
            // earlier onDestroy.
            newMap.deleteListener = mapListener;
            newMap.statusListener = statusBroadcaster;
            if(merge && cacheMap != null && newMap != cacheMap)
                newMap.mergeFrom(cacheMap);
            cacheMap = newMap;
        }
        currentFileName = filename;
    }

    // merges a loaded cache file into the current map, then deletes that file
    private boolean mergeCache(String filename)
    {
        // Adopts the map registered for a merge load, calling mergeFrom on it with the old current
        // map, and registers it under the current name. Returns false, so the loader receiver
        // sends nothing, when the name is empty, is the current file, or has no registered map.
        if(filename != null && filename.length() > 0 && !filename.equals(currentFileName))
        {
            AudioCacheMap loadedMap = getCacheMap(filename);
            if(loadedMap != null)
            {
                loadedMap.deleteListener = mapListener;
                loadedMap.statusListener = statusBroadcaster;
                if(loadedMap != cacheMap && cacheMap != null)
                    loadedMap.mergeFrom(cacheMap);
                cacheMap = loadedMap;
                // With no current file name, putCacheMap ignores this call, and the merged map is
                // then reachable only through cacheMap.
                putCacheMap(currentFileName, cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if(file.exists())
                {
                    // The delete result is not used. The not-found mark below keeps the name from
                    // being requested again whether or not the delete succeeds.
                    FileDeleteTask task = new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleteComplete(boolean success)
                            {
                            }
                        }
                    );
                    task.execute(path);
                }
                markNotFound(this, filename);
                // The merged source leaves the registry, so getCacheMap no longer finds it under
                // its own name.
                if(sCacheMaps != null)
                    sCacheMaps.remove(filename);
                return true;
            }
        }
        return false;
    }

    private void saveIfChanged()
    {
        // Example: a change at 5000 ms after a save at 4000 ms starts a save; equal times do not.
        boolean changed = hasChanges();
        if(changed)
        {
            startSave(currentFileName, cacheMap);
        }
    }

    private void startSave(String filename, AudioCacheMap map)
    {
        // Skips empty names, a null map, and a name already being saved. A save of a different
        // name while one runs replaces savingFileName, so only the newer save's result is then
        // matched.
        if(filename != null && filename.length() > 0 && map != null
            && !filename.equals(savingFileName))
        {
            Intent i = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before AudioCacheSaver is started with that
            // name.
            AudioCacheService.putCacheMap(filename, map);
            i.putExtra("id.veldato.orgentunggalterbaru.extra.FILENAME", filename);
            // Set before the saver starts, so any loadFile from here on queues until the result
            // arrives.
            savingFileName = filename;
            ContextCompat.startForegroundService(this, i);
        }
    }

    private void showForegroundNotification(Notification n)
    {
        // Each call counts one open download; startForeground with the same id keeps a single
        // notification.
        ++activeTaskCount;
        startForeground(R.id.audio_download_notification, n);
    }

    private void saveFile(String filename)
    {
        // Saves the current map under the given name, which may differ from currentFileName.
        startSave(filename, cacheMap);
    }

    /**
     * A load already running for the same name is not started again. Starting the load also clears
     * the queue entry for that name. A load asked for while a save runs is queued until it ends.
     */
    final void loadFile(String filename)
    {
        // Example: while "a" saves, loadFile("b") and then loadFile("c") leave only "c" queued,
        // and the saver receiver loads it when the save ends.
        if(savingFileName != null && savingFileName.length() > 0)
        {
            queuedFileName = filename;
            return;
        }
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFileName))
        {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("id.veldato.orgentunggalterbaru.extra.FILENAME", filename);
            // Marked as loading before the loader starts, so its results and repeated requests can
            // be matched against this name.
            loadingFileName = filename;
            startService(i);
            if(filename.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    final void broadcastLoaded(String filename)
    {
        // Each broadcast helper sends one local broadcast with CATEGORY_DEFAULT under an
        // AudioCache action.
        Intent intent = new Intent();
        intent.setAction("id.veldato.orgentunggalterbaru.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.veldato.orgentunggalterbaru.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("id.veldato.orgentunggalterbaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.veldato.orgentunggalterbaru.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        // Generic error that names no file, so receivers cannot tell which load, save or download
        // failed.
        Intent intent = new Intent();
        intent.setAction("id.veldato.orgentunggalterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.veldato.orgentunggalterbaru.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String url, String message)
    {
        // Error tied to a URL with a readable message, such as the unable-to-delete text with the
        // path.
        Intent intent = new Intent();
        intent.setAction("id.veldato.orgentunggalterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.veldato.orgentunggalterbaru.extra.ERROR_MESSAGE", message);
        intent.putExtra("id.veldato.orgentunggalterbaru.extra.FILE", url);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("id.veldato.orgentunggalterbaru.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.veldato.orgentunggalterbaru.extra.FROM_URI", url);
        intent.putExtra("id.veldato.orgentunggalterbaru.extra.TO_PATH", filePath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("id.veldato.orgentunggalterbaru.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.veldato.orgentunggalterbaru.extra.FROM_URI", url);
        intent.putExtra("id.veldato.orgentunggalterbaru.extra.TO_PATH", filePath);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String url, String filePath)
    {
        // Sent when downloadItem finds the file already on disk, in place of DOWNLOADED.
        Intent intent = new Intent();
        intent.setAction("id.veldato.orgentunggalterbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.veldato.orgentunggalterbaru.extra.FROM_URI", url);
        intent.putExtra("id.veldato.orgentunggalterbaru.extra.TO_PATH", filePath);
        broadcaster.sendBroadcast(intent);
    }

    private boolean hasChanges()
    { return lastChangeTime > lastSaveTime; }

    private void addPendingDownload(String url)
    {
        // The set is created when first needed; adding a URL twice keeps one entry.
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    final boolean isPending(String url)
    {
        // A null set or a null URL simply counts as not pending.
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }
}

/*
 * Loads a cache map from the app's private file named by the FILENAME extra, on the IntentService
 * worker thread. It registers the map with AudioCacheService under that name and reports the
 * outcome to local receivers by a broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package id.veldato.orgentunggalterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved under FILENAME into a new map, registers it with
 * AudioCacheService.putCacheMap, and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME
 * and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The same keys are read from the request and written back on the broadcast, so a receiver can
     * tell which file a result is for.
     */
    private static final String EXTRA_FILENAME = "id.veldato.orgentunggalterbaru.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "id.veldato.orgentunggalterbaru.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.putCacheMap(filename,
                    AudioCacheMap.load(this, filename, AudioCacheService.defaultCacheSize()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file is told apart from a
            // read or parse failure.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("id.veldato.orgentunggalterbaru.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, filename)
                        .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}

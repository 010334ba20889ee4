package id.veldato.orgentunggalterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache map of AUDIO_CACHE_FILENAME (the
 * one in memory, or else the one saved in its file), saves that map, and broadcasts SAVED or
 * ERROR with the extras it was given. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "id.veldato.orgentunggalterbaru.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename, AudioCacheService.defaultCacheSize());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setFilePath(url, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setItemFlag(url, true);
            map.setItemState(url, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

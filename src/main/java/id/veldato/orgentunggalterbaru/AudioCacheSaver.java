package id.veldato.orgentunggalterbaru;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "id.veldato.orgentunggalterbaru.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Shows the foreground notification, on AudioCacheService's channel, that a service started with startForegroundService owes. */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("id.veldato.orgentunggalterbaru.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, filename));
    }
}

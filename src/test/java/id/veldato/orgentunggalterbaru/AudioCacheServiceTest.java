/*
 * Exercises the audio cache service in Robolectric against a loopback HTTP server that serves
 * fixed audio bytes. The service is started by intent and then reached through its binder, and
 * tests drive it both by direct calls and by further start intents. Results are observed through
 * the local broadcasts Broadcasts records, with AppHost running the app until a broadcast or state
 * appears. Paths ending in .html are answered as text/html, and paths starting with /slow arrive
 * in timed chunks, which leaves a window to watch, cancel or interrupt a download. The listener is
 * registered before the service starts, so broadcasts sent while it starts are recorded too.
 */
package id.veldato.orgentunggalterbaru;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioCacheService driven by intents and its binder, with audio served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix in front of every action, extra and broadcast name the service uses, e.g. P +
     * "AudioCache.action.START".
     */
    private static final String P = "id.veldato.orgentunggalterbaru.";
    /**
     * 5000-byte payload, refilled with 7 in setup; a normal response is one copy and a slow
     * response twenty copies, so 100000 bytes.
     */
    private static final byte[] AUDIO = new byte[5000];
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private HttpServer server;
    /**
     * Server root URL with a trailing slash, built only once the bound port is known.
     */
    private String base;
    private Broadcasts broadcasts;
    private AudioCacheService service;

    @Before
    public void start() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the OS pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The content type is all that separates an HTML answer from audio, because the body
            // is the same bytes either way.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            // The declared length must equal what the loop writes: 20 × 5000 = 100000 for slow
            // paths and 5000 otherwise, which the download test checks against the file on disk.
            exchange.sendResponseHeaders(200, slow ? AUDIO.length * 20 : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Slow responses write twenty chunks 50 ms apart, about one second in all, long
                // enough for a test to see DOWNLOADING and then cancel or switch files
                // mid-transfer.
                for (int i = 0; i < (slow ? 20 : 1); i++) {
                    out.write(AUDIO);
                    out.flush();
                    if (slow) {
                        Thread.sleep(50);
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // All eight broadcast actions the tests wait on are recorded through one receiver.
        broadcasts = Broadcasts.listen(P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED",
                P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.ERROR",
                P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.SAVED",
                P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.STATUS_CHANGE");
        service = startService();
    }

    /**
     * The server is stopped with no grace period, so any slow response still being written is cut
     * off.
     */
    @After
    public void stop() {
        host.shutdown();
        server.stop(0);
    }

    /**
     * Starts the service with the START action and waits until the host reports a live instance.
     * It then returns the instance that the binder hands out rather than the host's reference, the
     * route a bound client takes.
     */
    private AudioCacheService startService() throws Exception {
        app.startService(new Intent(P + "AudioCache.action.START").setClass(app, AudioCacheService.class));
        host.runUntil(() -> host.service(AudioCacheService.class) != null);
        AudioCacheService started = host.service(AudioCacheService.class);
        // onBind is typed to return a plain binder, so the generic cast cannot be checked.
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) started.onBind(new Intent());
        return binder.getService();
    }

    /**
     * Starts an action intent carrying one string extra named P + "extra." + extra, and returns
     * that intent.
     */
    private Intent send(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action).setClass(app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value);
        app.startService(intent);
        return intent;
    }

    /**
     * The broadcast name serves as the failure message when runUntil gives up before such a
     * broadcast is recorded.
     */
    private void await(String broadcast) throws Exception {
        assertTrue(broadcast, host.runUntil(() -> broadcasts.last(P + "AudioCache.broadcast." + broadcast) != null));
    }

    @Test
    public void downloadsAnUrlOnceAndShowsTheNotificationOnlyWhileDownloading() throws Exception {
        String url = base + "slow.mp3";
        List<CacheItem.CacheState> heard = new ArrayList<>();
        // Every state change the service reports is collected in order, so the whole sequence can
        // be compared below.
        service.setStatusListener((file, state) -> heard.add(state));
        Intent play = new Intent("play");
        // AUTOPLAY with a PendingIntent that broadcasts "play" checks that the service fires the
        // caller's intent once the file is complete.
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD").setClass(app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
        await("DOWNLOADING");
        // While the transfer runs, the service is in the foreground with a notification.
        assertFalse(shadowOf(service).isForegroundStopped());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        await("DOWNLOADED");

        String path = service.getFilePath(url);
        assertTrue(path.endsWith(".mp3"));
        // The whole slow body, 20 × 5000 = 100000 bytes, reached the file.
        assertEquals(AUDIO.length * 20, new File(path).length());
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        // Exactly three states, QUEUED then DOWNLOADING then DOWNLOADED, with no repeats.
        assertEquals(Arrays.asList(CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADING,
                CacheItem.CacheState.DOWNLOADED), heard);
        // The first global broadcast is the autoplay intent; local broadcasts are not counted in
        // this list.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a cached URL only answers ALREADY_IN_CACHE and does not bring the
        // service back to the foreground.
        send("DOWNLOAD", "FROM_URI", url);
        await("ALREADY_IN_CACHE");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerOrNoNetworkDownloadsNothing() throws Exception {
        String url = base + "page.html";
        // The request is accepted, and it is refused only later, when the answer turns out to be
        // HTML.
        assertTrue(service.downloadDefault(url));
        await("ERROR");
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        // No partial or wrong file is left at the cache path.
        assertFalse(new File(service.getFilePath(url)).exists());

        // With no active network, downloadDefault refuses at once with false and leaves no service
        // start queued.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.downloadDefault(base + "other.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = base + "slow.mp3";
        service.downloadDefault(url);
        await("DOWNLOADING");

        service.cancelDownload(url);
        // Cancelling is asynchronous, so the state and the deleted partial file are both polled
        // for.
        assertTrue(host.runUntil(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED));
        assertTrue(host.runUntil(() -> !new File(service.getFilePath(url)).exists()));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        // A non-slow path, so the download completes in a single write.
        String url = base + "song.mp3";
        service.downloadDefault(url);
        await("DOWNLOADED");
        String path = service.getFilePath(url);

        send("DELETE", "FROM_URI", url);
        await("DELETED");

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // After a delete the entry stays in the map as READY rather than being removed.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    }

    @Test
    public void savesOnlyAfterAChangeAndAFreshServiceLoadsTheSavedEntries() throws Exception {
        service.setCurrentFile("saved-cache");
        // A state change marks the map as changed, so the first save goes ahead.
        service.setItemState("http://a/1.mp3", CacheItem.CacheState.CANCELLED);
        send("SAVE_CACHE", "FILENAME", "").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        await("SAVED");
        // Cleared so that any broadcast seen after this point comes from the second save request.
        broadcasts.received.clear();
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        // The condition holds from the start, so this call only gives the host a turn to process
        // the second request.
        host.runUntil(() -> true);
        // With nothing changed since the first save, the ONLY_IF_CHANGED request leaves no further
        // service start pending.
        assertNull(shadowOf(app).peekNextStartedService());

        app.stopService(new Intent(app, AudioCacheService.class));
        // The old instance has to be gone before a fresh one is started, or startService would
        // return the old one.
        host.runUntil(() -> host.service(AudioCacheService.class) == null);
        // Putting null under the name means the fresh service holds no map for it in memory, so
        // LOADED below must come from the saved file.
        AudioCacheService.putCacheMap("saved-cache", null);
        AudioCacheService fresh = startService();
        fresh.setCurrentFile("saved-cache");
        await("LOADED");
        assertEquals(CacheItem.CacheState.CANCELLED, fresh.getItem("http://a/1.mp3").state);
    }

    @Test
    public void switchingFilesSavesTheOldOneBeforeLoadingTheNewAndMergeFoldsAFileIn() throws Exception {
        // Files b and c are written straight through AudioCacheMap, each with one flagged URL; 10
        // matches the value passed to load below.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setItemFlag("http://b/1.mp3", true);
        saved.save(app, "b");
        saved = new AudioCacheMap(10, null);
        saved.setItemFlag("http://c/1.mp3", true);
        saved.save(app, "c");
        service.setCurrentFile("a");
        service.setItemFlag("http://a/1.mp3", true);
        // Lets the flag on file a be processed before the switch.
        host.runUntil(() -> true);

        service.setCurrentFile("b");
        // The switch starts exactly one service, the saver, which writes file a away before b is
        // read in.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());
        host.runUntil(() -> service.isCached("http://b/1.mp3"));
        // File a was persisted with its entry, as read back directly from storage.
        assertTrue(AudioCacheMap.load(app, "a", 10).isCached("http://a/1.mp3"));

        service.requestMerge("c");
        // Merging folds c's entry into the current map and deletes file c afterwards.
        assertTrue(host.runUntil(() -> service.isCached("http://c/1.mp3") && !app.getFileStreamPath("c").exists()));
        // Merging adds entries; b's existing entry survives.
        assertTrue(service.isCached("http://b/1.mp3"));
    }

    @Test
    public void aDownloadThatEndsAfterTheFileChangedIsRecordedInItsOwnFile() throws Exception {
        // Starts with /slow, so the transfer is still running when the file switches.
        String url = base + "slow-song.mp3";
        service.setCurrentFile("first");
        service.downloadDefault(url);
        await("DOWNLOADING");
        service.setCurrentFile("second");

        await("DOWNLOADED");
        // The finished download is written to file first, where it started, and not into second,
        // which is current by then.
        assertTrue(AudioCacheMap.load(app, "first", 10).isCached(url));
        assertFalse(service.isCached(url));
    }
}

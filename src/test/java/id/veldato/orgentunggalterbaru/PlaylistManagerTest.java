/*
 * Runs one suite against two playlist manager services. Each is given as its class name, its
 * action prefix and static hooks that build a load intent and set, read and report the status of
 * the playlist it holds. A test starts a manager with an intent, waits for a broadcast under that
 * manager's prefix, then checks the broadcast's extras, the held playlist, the stored load status
 * and the static fields of AudioService. The held playlist is static, so it is cleared before each
 * test and does not carry over.
 */
package id.veldato.orgentunggalterbaru;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static id.veldato.orgentunggalterbaru.Audioplayer_1600703832_d9e05cc348_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID;
import static id.veldato.orgentunggalterbaru.Audioplayer_1600703832_d9e05cc348_PlaylistManager.EXTRA_FILENAME;
import static id.veldato.orgentunggalterbaru.Audioplayer_1600703832_d9e05cc348_PlaylistManager.EXTRA_FILES_RES_ID;
import static id.veldato.orgentunggalterbaru.Audioplayer_1600703832_d9e05cc348_PlaylistManager.EXTRA_MAX_AGE_MILLISECS;
import static id.veldato.orgentunggalterbaru.Audioplayer_1600703832_d9e05cc348_PlaylistManager.EXTRA_PLAYLIST_ID;
import static id.veldato.orgentunggalterbaru.Audioplayer_1600703832_d9e05cc348_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING;
import static id.veldato.orgentunggalterbaru.Audioplayer_1600703832_d9e05cc348_PlaylistManager.EXTRA_STATUS;
import static id.veldato.orgentunggalterbaru.Audioplayer_1600703832_d9e05cc348_PlaylistManager.EXTRA_TITLES_RES_ID;
import static id.veldato.orgentunggalterbaru.Audioplayer_1600703832_d9e05cc348_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Both playlist managers, started with intents as Android starts them. The extras' names are the
 * same for both, so B's public constants serve A too.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Class names, because the services are addressed with setClassName.
     */
    private static final String A = Audioplayer_1600712458_ed059e5a44_PlaylistManager.class.getName();
    private static final String B = Audioplayer_1600703832_d9e05cc348_PlaylistManager.class.getName();

    /**
     * Each run is named after the manager's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row's order must match the constructor's parameters. A uses the cached-playlist
        // hooks and B the current-playlist hooks.
        return Arrays.asList(
                new Object[] {A, Audioplayer_1600712458_ed059e5a44_PlaylistManager.getActionPrefix(),
                        (BiFunction<Context, String, Intent>) Audioplayer_1600712458_ed059e5a44_PlaylistManager::createLoadIntent,
                        (Consumer<Playlist>) Audioplayer_1600712458_ed059e5a44_PlaylistManager::setCachedPlaylist,
                        (Supplier<Playlist>) Audioplayer_1600712458_ed059e5a44_PlaylistManager::getCachedPlaylist,
                        (Function<ContextWrapper, LoadStatus>) Audioplayer_1600712458_ed059e5a44_PlaylistManager::readStatus},
                new Object[] {B, Audioplayer_1600703832_d9e05cc348_PlaylistManager.getActionPrefix(),
                        (BiFunction<Context, String, Intent>) Audioplayer_1600703832_d9e05cc348_PlaylistManager::createLoadIntent,
                        (Consumer<Playlist>) Audioplayer_1600703832_d9e05cc348_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1600703832_d9e05cc348_PlaylistManager::getCurrentPlaylist,
                        (Function<ContextWrapper, LoadStatus>) Audioplayer_1600703832_d9e05cc348_PlaylistManager::readStatus});
    }

    private final String manager;
    private final String prefix;
    private final BiFunction<Context, String, Intent> loadIntent;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> playlist;
    private final Function<ContextWrapper, LoadStatus> status;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private Broadcasts broadcasts;

    public PlaylistManagerTest(String manager, String prefix, BiFunction<Context, String, Intent> loadIntent,
                               Consumer<Playlist> setPlaylist,
                               Supplier<Playlist> playlist, Function<ContextWrapper, LoadStatus> status) {
        this.manager = manager;
        this.prefix = prefix;
        this.loadIntent = loadIntent;
        this.setPlaylist = setPlaylist;
        this.playlist = playlist;
        this.status = status;
    }

    @Before
    public void listen() {
        // Clears the static playlist left by an earlier test, so that a test without a playlist
        // really has none.
        setPlaylist.accept(null);
        broadcasts = Broadcasts.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    private Intent intent(String action) {
        // Builds e.g. prefix + "action.EXPAND", addressed to this run's manager.
        return new Intent(prefix + "action." + action).setClassName(app, manager);
    }

    /** Starts the intent and runs the app until the manager has broadcast the result. */
    private Intent run(Intent intent, String broadcast) throws Exception {
        app.startService(intent);
        // Returns the newest broadcast of that name, so steps that expect the same name again
        // clear the list first.
        assertTrue(host.runUntil(() -> broadcasts.last(prefix + "broadcast." + broadcast) != null));
        return broadcasts.last(prefix + "broadcast." + broadcast);
    }

    /**
     * Sets every field and numbers tracks from 0, e.g. playlist(2) holds /music/0.mp3 and
     * /music/1.mp3.
     */
    private static Playlist playlist(int tracks) {
        Playlist playlist = new Playlist("pl-1", "Orgen");
        playlist.description = "desc";
        playlist.sourceUrl = "http://localhost:8080/pl";
        playlist.thumbnail = "thumb.png";
        playlist.extra = "x";
        playlist.author = "author";
        playlist.genre = "dangdut";
        for (int i = 0; i < tracks; i++) {
            playlist.tracks.add(new AudioItem("/music/" + i + ".mp3", "Song " + i, "About " + i, "audio/mpeg"));
        }
        return playlist;
    }

    @Test
    public void loadsASavedPlaylistWithEveryFieldAndTrack() throws Exception {
        new Playlist.PlaylistLoader(playlist(2)).save(app, "saved.json");

        // The loaded broadcast echoes the file name and the playlist id.
        Intent loaded = run(loadIntent.apply(app, "saved.json"), "PLAYLIST_LOADED");

        assertEquals("saved.json", loaded.getStringExtra(EXTRA_FILENAME));
        assertEquals("pl-1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist got = playlist.get();
        // All eight playlist fields come back exactly as saved.
        assertEquals(Arrays.asList("pl-1", "Orgen", "desc", "http://localhost:8080/pl", "thumb.png", "x", "author", "dangdut"),
                Arrays.asList(got.id, got.name, got.description, got.sourceUrl, got.thumbnail, got.extra, got.author, got.genre));
        assertEquals(2, got.tracks.size());
        AudioItem track = got.tracks.get(1);
        assertEquals(Arrays.asList("/music/1.mp3", "Song 1", "About 1", "audio/mpeg"),
                Arrays.asList(track.path, track.title, track.description, track.trackType));
        // A successful load sets the status to FRESH and also publishes the playlist to
        // AudioService.
        assertEquals(LoadStatus.FRESH, status.apply(app));
        assertEquals(got, AudioService.playlist);
    }

    @Test
    public void aStaleMissingBadOrUnnamedFileIsNotLoaded() throws Exception {
        new Playlist.PlaylistLoader(playlist(1)).save(app, "old.json");
        Thread.sleep(20);
        // The file is at least 20 ms old against a 10 ms limit, so the manager reports STALE and
        // does not load it.
        Intent stale = run(loadIntent.apply(app, "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA_STATUS));

        // Cleared so that this wait needs a new NOT_LOADED broadcast and does not return the STALE
        // one.
        broadcasts.received.clear();
        Intent missing = run(loadIntent.apply(app, "missing.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA_STATUS));

        // JSON cut off after the first key, so parsing fails and ERROR_LOADING is reported instead
        // of NOT_FOUND.
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("{\"savedAt\":".getBytes("UTF-8"));
        }
        broadcasts.received.clear();
        Intent bad = run(loadIntent.apply(app, "bad.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", bad.getStringExtra(EXTRA_STATUS));

        // No clear is needed here, because no ERROR broadcast has been seen before in this test.
        Intent unnamed = run(loadIntent.apply(app, ""), "ERROR");
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA_STATUS));
        // After every failed load the manager still holds no playlist.
        assertEquals(null, playlist.get());
    }

    @Test
    public void expandsTheCachedPlaylistFromTheAppsArraysSavesItAndLoadsItBack() throws Exception {
        // An empty playlist, so every track after expansion comes from the resource arrays.
        setPlaylist.accept(playlist(0));
        // The four array resources give the files, titles, descriptions and types of the tracks,
        // matched by index; the result is saved to expanded.json.
        Intent expand = intent("EXPAND")
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILENAME, "expanded.json");

        // PLAYLIST_SAVED comes after PLAYLIST_EXPANDED, so waiting on it covers both.
        run(expand, "PLAYLIST_SAVED");

        assertEquals("pl-1", broadcasts.last(prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(LoadStatus.SAVED, status.apply(app));
        assertEquals(3, playlist.get().tracks.size());
        // The expanded playlist is also published to AudioService.
        assertEquals(playlist.get(), AudioService.expandedPlaylist);
        // Clears the held playlist so the reload below must read expanded.json.
        setPlaylist.accept(null);
        run(loadIntent.apply(app, "expanded.json"), "PLAYLIST_LOADED");
        Playlist loaded = playlist.get();
        // Fields of the original playlist survive expansion and the save.
        assertEquals("desc", loaded.description);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)),
                Arrays.asList(loaded.tracks.get(0).title, loaded.tracks.get(1).title, loaded.tracks.get(2).title));
        // The third path comes from the playlist_files array.
        assertEquals("http://localhost:8080/audio/track3.mp3", loaded.tracks.get(2).path);
    }

    @Test
    public void expandingOrSavingWithoutAPlaylistFails() throws Exception {
        // Setup cleared the playlist, so EXPAND has nothing to work on and reports
        // ERROR_EXPANDING.
        Intent expand = run(intent("EXPAND"), "ERROR");
        assertEquals("ERROR_EXPANDING", expand.getStringExtra(EXTRA_STATUS));

        broadcasts.received.clear();
        // SAVE fails the same way and still echoes the requested file name.
        Intent save = run(intent("SAVE").putExtra(EXTRA_FILENAME, "none.json"), "ERROR");
        assertEquals("ERROR_SAVING", save.getStringExtra(EXTRA_STATUS));
        assertEquals("none.json", save.getStringExtra(EXTRA_FILENAME));
    }

    @Test
    public void cancelEndsARunningLoadAndTheExpansionBehindIt() throws Exception {
        // 100000 tracks make the load take long enough for LOADING to be seen.
        new Playlist.PlaylistLoader(playlist(100000)).save(app, "big.json");
        app.startService(loadIntent.apply(app, "big.json"));
        assertTrue(host.runUntil(() -> status.apply(app) == LoadStatus.LOADING));
        // An empty playlist is held so EXPAND has something queued to run behind the load.
        setPlaylist.accept(playlist(0));
        app.startService(intent("EXPAND"));
        // CANCEL is sent while the load runs and EXPAND waits behind it.
        app.startService(intent("CANCEL"));

        assertTrue(host.runUntil(() -> broadcasts.received.size() >= 2));

        // Broadcasts arrive in order: the load is cancelled first, then the queued expansion.
        assertEquals("CANCELLED_LOADING", broadcasts.received.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals("CANCELLED_EXPANDING", broadcasts.received.get(1).getStringExtra(EXTRA_STATUS));
        // Neither the big load nor the expansion changed the held playlist, which still has no
        // tracks.
        assertEquals(0, playlist.get().tracks.size());
    }
}
